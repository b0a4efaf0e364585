package com.mivorio.dev622020.app1016058;

/** Tags of one audio file. A tag the file does not have is "". */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String comment;
}
