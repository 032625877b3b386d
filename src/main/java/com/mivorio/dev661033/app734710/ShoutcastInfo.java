/*
 * A live stream's status as its server's status page (7.html) tells it: whether the stream is on
 * the air, its listener counts, its bitrate and the song playing.
 */
package com.mivorio.dev661033.app734710;

import java.util.Locale;

final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * 1 while the stream is on the air, 0 when it is not.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared "no stream info" result. The screens compare against it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty, never null, when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page, one line in the page's body, comma-separated:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
     * where the song title is the rest of the line and may hold commas. For example
     * "<html><body>3,1,5,100,2,128,Band - Song</body></html>". Null when the page is not one.
     */
    static ShoutcastInfo parse(String html) {
        String text = html;
        int start = html.toLowerCase(Locale.US).indexOf("<body>");
        int end = html.toLowerCase(Locale.US).indexOf("</body>");
        if (start >= 0 && end > start) {
            text = html.substring(start + "<body>".length(), end);
        }
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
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
