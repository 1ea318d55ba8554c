package com.obmeren.lsdthunderclouds;

/**
 * Statistics of a Shoutcast stream, as its server's /7.html page reports them.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** STREAMSTATUS: not 0 while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps */
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared empty info; callers compare it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the stats line of a 7.html page:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title may hold commas. Returns null if the body holds no such line.
     */
    public static ShoutcastInfo parse(String body) {
        int start = body.indexOf("<body>");
        int end = body.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = body.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
