/*
 * Holds one parsed SHOUTcast status. parse turns a status page's comma-separated text into the
 * numeric fields and the song title, and empty returns a shared instance with an empty title and
 * every number at zero.
 */
package com.mivorio.dev614087.app989456;

import android.text.Html;

/** A SHOUTcast stream's status, as the server's status page (7.html) gives it. */
public class StreamMetadata {

    /**
     * Shared by every caller of empty(), so callers must not set its public fields.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status": compare by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * A status page's text is "current listeners,status,peak,max,unique listeners,bitrate,song
     * title", e.g. "3,1,9,100,2,128,Artist - Song"; anything else gives null.
     */
    static StreamMetadata parse(String page) {
        // Html.fromHtml strips the page's markup. The split limit of 7 keeps commas inside the
        // song title, e.g. "3,1,9,100,2,128,Artist, Song" keeps "Artist, Song" whole as the
        // seventh field.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means the text is not a status line.
        if (values.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata(values[6].trim());
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
