package com.mivorio.dev130378.app230055;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader: opening the connection, checking its content type, and
 * copying the body to a file while reporting progress.
 */
public final class DownloadUtil {

    /** Told of a download's size and progress; its answer to onProgress stops the download. */
    public interface ProgressCallback {
        /** The number of bytes between two onProgress calls. */
        int getChunkSize();

        /** Called every chunk and at the end with the bytes so far; true stops the download. */
        boolean onProgress(long progressBytes);

        /** The download's size from its Content-Length, or -1 when the server gave none. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtil() {
    }

    /**
     * Opens a GET connection to url with the given Accept and User-Agent headers (each left out
     * when null) and timeouts in milliseconds, and waits for the response. An error status
     * (400 and up) is thrown as a FileNotFoundException naming it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of mimeTypes. */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String type = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to toFile. The body goes to a ".part" file beside it, renamed to
     * toFile once complete, so toFile never holds a partial download. When the callback stops the
     * download, the partial file is deleted and toFile is left as it was.
     */
    public static void downloadToFile(HttpURLConnection connection, File toFile, ProgressCallback callback) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = callback.getChunkSize();
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        stopped = callback.onProgress(bytes);
                        nextReport = bytes + callback.getChunkSize();
                    }
                }
                out.close();
                if (!stopped && !callback.onProgress(bytes)) {
                    if (!partFile.renameTo(toFile))
                        throw new IOException("Unable to rename " + partFile + " to " + toFile);
                    complete = true;
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            if (!complete)
                partFile.delete();
            connection.disconnect();
        }
    }
}
