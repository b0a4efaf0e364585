package com.mivorio.dev622020.app1016058;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Station status read from a Shoutcast v1 server's 7.html page. */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    /** 0 when the station is offline, any other value when it is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no info" result; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, whose body is
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * The song title is the rest of the body and may hold commas. Returns null for any other page.
     */
    static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
