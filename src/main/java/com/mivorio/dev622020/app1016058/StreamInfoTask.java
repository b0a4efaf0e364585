package com.mivorio.dev622020.app1016058;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file: execute(uri). The listener gets them on the UI
 * thread, or null when the file could not be read.
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo> {

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.year.length() == 0) {
                // A date such as "20080101T000000.000Z" starts with the year
                String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
                info.year = date.length() > 4 ? date.substring(0, 4) : date;
            }
            info.comment = "";
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    /** source is the file's URI. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
