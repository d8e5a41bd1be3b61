package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of tracks with its current index and its shuffle and repeat modes.
 *
 * A station names its entries in four resource arrays (files, titles, descriptions, types). An
 * entry's type is "asset", "remote" or "stream" (see AudioItem.Type), or "podcast": then its file
 * is the http address of an RSS feed, and building the playlist (expanding it) fetches the feed and
 * puts in one remote track per episode. A station with a podcast entry is expandable: its screen
 * has the playlist manager expand it off the main thread and save it to the app's storage.
 */
public class Playlist {
    static final String TYPE_PODCAST = "podcast";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: MANUAL (the user asked; always moves) or AUTOMATIC (a track ended;
     * with RepeatMode.ONE_TRACK it stays on the track).
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Who made the playlist: the app itself from the station's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static Random random;

    /** The owner's (station screen's) class name; playlists with the same id are the same list. */
    public final String id;
    public final String title;
    /** Folder of the asset tracks in the app's assets ("" or null: the assets' root). */
    public final String folder;
    public final PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The AudioService's state while it holds this playlist (the rows show it on the current track). */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The entries the playlist was built from, before expansion. */
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    private int[] shuffleOrder;

    private Playlist(String id, String title, String folder, PlaylistSource source,
            ShuffleMode shuffleMode, RepeatMode repeatMode, String[] files, String[] titles,
            String[] descriptions, String[] trackTypes, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        this.items = items;
    }

    /**
     * Sets up the shared random source for shuffle orders, once. Screens call it before they hand a
     * new playlist to the service.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether a station's entries (its type and file arrays) hold a podcast feed to expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i].trim()) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an index outside the list means none (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same list: the same id (owner). */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Moves to the next track in play order (the list's order, or the shuffle order) and returns
     * its index. At the end it wraps with RepeatMode.ALL_TRACKS, else returns -1 and stays. An
     * AUTOMATIC advance with RepeatMode.ONE_TRACK stays on the current track.
     */
    public int advance(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, wrapping at the start only with ALL_TRACKS. */
    public int previous() {
        return step(-1);
    }

    private int step(int delta) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        int[] order = playOrder();
        int position = -1;
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        // With no current track, next goes to the first in play order and previous to the last.
        position = position == -1 ? (delta > 0 ? 0 : n - 1) : position + delta;
        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = (position + n) % n;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.length != n) {
            prepare();
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                list.add(i);
            }
            Collections.shuffle(list, random);
            shuffleOrder = new int[n];
            for (int i = 0; i < n; i++) {
                shuffleOrder[i] = list.get(i);
            }
        }
        return shuffleOrder;
    }

    /**
     * Makes a playlist from entries: from a station's arrays (withResources) on a screen, or, in a
     * playlist manager, from the current playlist's entries plus the station's (addTracks); build
     * then expands the podcast entries over HTTP. cancel() may be called from another thread.
     */
    public static class PlaylistBuilder {
        enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public String id;
        public String title;
        /** The asset folder, which becomes the playlist's folder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        private volatile BuilderState state = BuilderState.PENDING;

        /** The id starts as the owner's class name. */
        public PlaylistBuilder(Context owner) {
            this.id = owner.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Takes the entries from a station's four resource arrays. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(trackTypesResId);
            return this;
        }

        /** Appends entries after those the builder holds. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Builds the playlist, one track per entry and one per episode of each podcast entry's
         * feed. Returns null when cancelled or when a feed can't be fetched or read.
         */
        public Playlist build() {
            synchronized (this) {
                if (state == BuilderState.CANCELLED) {
                    return null;
                }
                state = BuilderState.RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (state == BuilderState.CANCELLED) {
                        return null;
                    }
                    if (TYPE_PODCAST.equals(trackTypes[i].trim())) {
                        items.addAll(readFeed(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Type.fromCode(trackTypes[i])));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (state != BuilderState.CANCELLED) {
                        state = BuilderState.FAILED;
                    }
                }
                return null;
            }
            synchronized (this) {
                if (state == BuilderState.CANCELLED) {
                    return null;
                }
                state = BuilderState.FINISHED;
            }
            return new Playlist(id, title, path, source, shuffleMode, repeatMode, files, titles,
                    descriptions, trackTypes, items);
        }

        public synchronized void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        private static String[] concat(String[] a, String[] b) {
            String[] all = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }

        /**
         * Reads an RSS feed: one remote track per item with an enclosure; the feed's author and
         * title become each track's artist and album, the year of its pubDate its year. An
         * episode without a description takes the entry's.
         */
        private static List<AudioItem> readFeed(String feedUrl, String entryDescription)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String feedTitle = null, feedAuthor = null;
                String title = null, description = null, url = null, date = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            title = description = url = date = null;
                        } else if ("enclosure".equals(name) && inItem) {
                            url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                title = text;
                            } else if (feedTitle == null) {
                                feedTitle = text;
                            }
                        } else if ("description".equals(name) && inItem) {
                            description = parser.nextText();
                        } else if ("pubDate".equals(name) && inItem) {
                            date = parser.nextText();
                        } else if (name.endsWith("author") && !inItem && feedAuthor == null) {
                            feedAuthor = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (url != null) {
                            AudioItem episode = new AudioItem(url, title,
                                    description != null ? description : entryDescription,
                                    AudioItem.Type.REMOTE);
                            episode.artist = feedAuthor;
                            episode.album = feedTitle;
                            Matcher year = date == null ? null : Pattern.compile("\\b(\\d{4})\\b").matcher(date);
                            episode.year = year != null && year.find() ? year.group(1) : null;
                            episodes.add(episode);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's storage, as JSON with the time
     * it was saved. The state may be set to CANCELLED from another thread; a load then ends early.
     * A file that is not a saved playlist leaves the loader FAILED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject data;
        private final boolean saving;

        public PlaylistLoader() {
            saving = false;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            saving = true;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                data = null;
                state = LoaderState.FAILED;
            }
        }

        /** The playlist a load read, or null. */
        public Playlist getPlaylist(Context context) {
            if (data == null) {
                return null;
            }
            try {
                JSONArray array = data.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(data.optString("id", null), data.optString("title", null),
                        data.optString("folder", null), PlaylistSource.valueOf(data.getString("source")),
                        ShuffleMode.valueOf(data.getString("shuffleMode")),
                        RepeatMode.valueOf(data.getString("repeatMode")), strings(data, "files"),
                        strings(data, "titles"), strings(data, "descriptions"),
                        strings(data, "trackTypes"), items);
                playlist.setCurrentIndex(data.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("files", new JSONArray(Arrays.asList(playlist.files)));
                o.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
                o.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
                o.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", items);
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isLoading() {
            return state == LoaderState.RUNNING && !saving;
        }

        public boolean isSaving() {
            return state == LoaderState.RUNNING && saving;
        }

        private static String[] strings(JSONObject o, String key) throws JSONException {
            JSONArray array = o.getJSONArray(key);
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
