package com.mivorio.dev130378.app230055;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's listener stats from its server's Shoutcast v1 stats page: for the stream
 * http://host:port/path that is http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 *
 * On success the listener gets onResolved(stats). On failure it gets onError(streamUrl, code) and
 * then onResolved(ListenerStats.empty()), so the screen opens its dialog without stats. Codes -1
 * (the server's page is not a stats page) and -3 (the stream URL gives no stats page) will not
 * change on a retry, so the screens keep that stream URL in lastBadHtml and do not ask again; -2
 * (the server could not be reached or read) and -4 (it answered with an HTTP error) may.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ListenerStats> {

    private static final int ERROR_NOT_STATS_PAGE = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_BAD_URL = -3;
    private static final int ERROR_HTTP = -4;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface ResolveListener {

        void onResolved(ListenerStats stats);

        void onError(String streamUrl, int code);
    }

    private final ResolveListener listener;
    private String streamUrl;
    private int error;

    ShoutcastInfoTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statsUrl;
        try {
            URL stream = new URL(streamUrl);
            statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        }
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            try {
                // A Shoutcast v1 server sends the stream instead of its pages to non-browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        ListenerStats stats = parse(page);
        if (stats == null) {
            error = ERROR_NOT_STATS_PAGE;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(streamUrl, error);
            stats = ListenerStats.empty();
        }
        listener.onResolved(stats);
    }

    /** The stats in a 7.html page, or null when the page is not one. */
    private static ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
