package com.mivorio.dev622020.app1016058;

/** Receives the tags read by StreamInfoTask or AssetMetadataTask, on the UI thread. */
public interface TrackInfoListener {

    /** trackInfo is null when the file could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
