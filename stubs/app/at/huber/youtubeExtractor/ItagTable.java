// Stand-in for the YouTube extractor library's itag knowledge: the Meta of each itag the stand-in knows.
package at.huber.youtubeExtractor;

import java.util.HashMap;
import java.util.Map;

final class ItagTable {
    private static final Map<Integer, Meta> TABLE = new HashMap<Integer, Meta>();

    private static void add(int itag, String ext, int height, int fps, boolean dash, int audioBitrate) {
        TABLE.put(itag, new Meta(itag, ext, height, fps, dash, audioBitrate));
    }

    static {
        // muxed (audio + video)
        add(17, "3gp", 144, 30, false, 24);
        add(36, "3gp", 240, 30, false, 32);
        add(18, "mp4", 360, 30, false, 96);
        add(22, "mp4", 720, 30, false, 192);
        add(43, "webm", 360, 30, false, 128);
        // DASH video only
        add(135, "mp4", 480, 30, true, -1);
        add(136, "mp4", 720, 30, true, -1);
        add(137, "mp4", 1080, 30, true, -1);
        add(299, "mp4", 1080, 60, true, -1);
        // DASH audio only
        add(140, "m4a", -1, -1, true, 128);
        add(171, "webm", -1, -1, true, 128);
        add(251, "webm", -1, -1, true, 160);
    }

    private ItagTable() {}

    /** The Meta for itag, or null when the itag is unknown. */
    static Meta get(int itag) {
        return TABLE.get(itag);
    }
}
