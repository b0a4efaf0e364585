package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen with its play order and modes. Built from the group's four
 * resource arrays by PlaylistBuilder (which expands "playlist" entries from their M3U list) and
 * saved to / loaded from a JSON file in app-private storage by PlaylistLoader.
 */
public class Playlist {

    /** Track-type spelling of an entry that stands for the tracks of an M3U list at its URL. */
    public static final String TYPE_PLAYLIST = "playlist";
    /** Asset tracks live under assets/AUDIO_FOLDER/. */
    public static final String AUDIO_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: generated from the app's resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the step; AUTOMATIC: the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** Identity ("<Group>/playlist_N"); matches() compares it. */
    public String id;
    public String title;
    public String ownerClassName;
    public PlaylistSource source;
    public String folder = AUDIO_FOLDER;
    public String description;
    public String author;
    public String genre;
    public String artworkUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's playback state, copied by the screen that shares this playlist with it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: order[k] is the list position played k-th. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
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

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end it wraps in ALL_TRACKS mode; an
     * AUTOMATIC advance stays on the track in ONE_TRACK mode. Returns false when there is no next
     * track (the current index is then unchanged).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int pos = orderPosition(currentIndex);
        if (pos + 1 < items.size()) {
            currentIndex = orderAt(pos + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderAt(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track of the play order, wrapping in ALL_TRACKS mode. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int pos = orderPosition(currentIndex);
        if (pos == -1) {
            currentIndex = orderAt(0);
        } else if (pos > 0) {
            currentIndex = orderAt(pos - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderAt(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** A new random play order that starts with the current track; list positions are unchanged. */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = i;
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        for (int k = 0; k < newOrder.length; k++) {
            if (newOrder[k] == currentIndex) {
                newOrder[k] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        order = newOrder;
    }

    private int orderAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    private int orderPosition(int index) {
        if (!isValidIndex(index))
            return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index)
                return k;
        }
        return -1;
    }

    /** Same logical playlist: the same id. */
    public boolean matches(Object other) {
        return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same instance, or the same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /** True when some entry of the arrays is an M3U list to expand (see PlaylistBuilder). */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i]) && files[i] != null && !files[i].isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Builds a Playlist from parallel arrays of files, titles, descriptions and track types. An
     * entry of type "playlist" is replaced by the tracks of the M3U list at its URL, fetched on the
     * caller's thread; cancel() stops the fetch from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String ownerClassName;
        public String title;
        public String description;
        public String author;
        public String genre;
        public String artworkUrl;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                String description = i < descriptions.length ? descriptions[i] : null;
                String type = i < trackTypes.length ? trackTypes[i] : null;
                if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                    try {
                        fetchList(files[i], description);
                    } catch (IOException e) {
                        if (state != PlaylistLoader.LoaderState.CANCELLED) {
                            e.printStackTrace();
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                    }
                } else {
                    AudioItem.TrackType t = AudioItem.TrackType.fromTag(type);
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, description,
                            t != null ? t : AudioItem.TrackType.REMOTE));
                }
            }
            return this;
        }

        /** Adds the tracks of the M3U list at url as remote files, titled by their #EXTINF lines. */
        private void fetchList(String url, String description) throws IOException {
            URL listUrl = new URL(url);
            HttpURLConnection c = (HttpURLConnection) listUrl.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            connection = c;
            try {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                    return;
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                String title = null;
                while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = new URL(listUrl, line).toString();
                        items.add(new AudioItem(uri, title != null ? title : line, description,
                                AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** The playlist, or null when an expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.PENDING || state == PlaylistLoader.LoaderState.RUNNING)
                state = PlaylistLoader.LoaderState.FINISHED;
            if (state != PlaylistLoader.LoaderState.FINISHED)
                return null;
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artworkUrl = artworkUrl;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a Playlist to, and loads one from, a JSON file in app-private storage. The JSON holds
     * the save time (timestamp, ms) so the caller can judge its age before reading the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written from other threads (state = CANCELLED) to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. FileNotFoundException when there is none; bad content
         * leaves the state FAILED, a cancel leaves it CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            String text;
            try {
                InputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
                        bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED)
                return;
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist of the file read by load(). */
        public Playlist read(Context context) {
            if (playlist == null && json != null) {
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray array = json.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null)
                        continue;
                    AudioItem.TrackType type = AudioItem.TrackType.fromTag(o.optString("type"));
                    items.add(new AudioItem(optString(o, "uri"), optString(o, "title"),
                            optString(o, "description"), type != null ? type : AudioItem.TrackType.REMOTE));
                }
                Playlist p = new Playlist(optString(json, "id"), items);
                p.title = optString(json, "title");
                p.ownerClassName = optString(json, "ownerClassName");
                String source = optString(json, "source");
                p.source = source != null ? PlaylistSource.valueOf(source) : null;
                p.folder = optString(json, "folder");
                p.description = optString(json, "description");
                p.author = optString(json, "author");
                p.genre = optString(json, "genre");
                p.artworkUrl = optString(json, "artworkUrl");
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                if (p.shuffleMode == ShuffleMode.SHUFFLE)
                    p.shuffle();
                playlist = p;
            }
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // Written to a temporary file first, so a reader never sees half a playlist.
                File file = context.getFileStreamPath(fileName);
                File tmp = context.getFileStreamPath(fileName + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(data);
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(file))
                    throw new IOException("cannot replace " + file);
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("ownerClassName", p.ownerClassName);
            o.put("source", p.source != null ? p.source.name() : null);
            o.put("folder", p.folder);
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("genre", p.genre);
            o.put("artworkUrl", p.artworkUrl);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("type", item.type != null ? item.type.tag : null);
                array.put(i);
            }
            o.put("items", array);
            return o;
        }

        /** The string value of name, or null when it is absent (optString would give ""). */
        private static String optString(JSONObject o, String name) {
            return o.isNull(name) ? null : o.optString(name);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
