package com.mivorio.dev657132.app837305;

/** A live stream's status, as its server's status page reports it. */
final class DownloadResult {
    /**
     * This single object is shared by every failure, so its fields must not be changed; it is
     * returned by reference each time.
     */
    private static final DownloadResult NONE = new DownloadResult();

    int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    int online;
    int peakListeners;
    int maxListeners;
    /** The unique listeners. */
    int totalListeners;
    int bitrate;
    private String description = "";

    /** The result of a status page that could not be read. */
    static DownloadResult none() {
        return NONE;
    }

    /**
     * Parses the server's status line "currentListeners,streamStatus,peak,max,uniqueListeners,
     * bitrate,songTitle" (the song title may hold commas); none() when it is not one.
     */
    static DownloadResult parse(String statusLine) {
        // The limit of 7 keeps commas inside the title. For example, "5,1,9,100,42,128,Song, Part
        // 2" gives the title "Song, Part 2".
        final String[] fields = statusLine.trim().split(",", 7);
        // A line with fewer than 7 fields gives NONE.
        if (fields.length != 7) {
            return NONE;
        }
        final DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One field that is not a number turns the whole line into NONE.
            return NONE;
        }
        // The title is not trimmed apart from the line's own trailing space.
        result.description = fields[6];
        return result;
    }

    /** The song now playing. */
    String getDescription() {
        return description;
    }
}
