// Stand-in for the video host's media files: makes each video's streams once with this machine's ffmpeg
// (lavfi test picture and a sine tone whose pitch comes from the video id) into a cache folder.
package com.garnerex.ytd2.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StubMedia {
    /** How one itag is made: container extension, video size (null for audio only), audio codec (null for none). */
    static final class Recipe {
        final String ext;
        final String contentType;
        final String size;
        final String audioCodec;

        Recipe(String ext, String contentType, String size, String audioCodec) {
            this.ext = ext;
            this.contentType = contentType;
            this.size = size;
            this.audioCodec = audioCodec;
        }
    }

    /**
     * Only these five itags exist here; the real host offers many more.
     */
    static final Map<Integer, Recipe> RECIPES = Map.of(
            140, new Recipe("m4a", "audio/mp4", null, "aac"),
            18, new Recipe("mp4", "video/mp4", "640x360", "aac"),
            22, new Recipe("mp4", "video/mp4", "1280x720", "aac"),
            137, new Recipe("mp4", "video/mp4", "1920x1080", null),
            251, new Recipe("webm", "audio/webm", null, "libopus"));

    /**
     * Every stream lasts three seconds, whatever the real video's length.
     */
    private static final int SECONDS = 3;

    private final File dir;
    private final String ffmpeg;

    StubMedia(File dir) {
        this.dir = dir;
        this.ffmpeg = System.getProperty("stubs.ffmpeg", "ffmpeg");
    }

    File file(String videoId, int itag) {
        return new File(dir, videoId + "-" + itag + "." + RECIPES.get(itag).ext);
    }

    /** The stream's file, made now if missing. */
    synchronized File ensure(String videoId, int itag) throws IOException {
        Recipe r = RECIPES.get(itag);
        if (r == null) throw new IOException("no media recipe for itag " + itag);
        File out = file(videoId, itag);
        if (out.isFile() && out.length() > 0) return out;
        dir.mkdirs();
        File tmp = new File(dir, "tmp-" + ProcessHandle.current().pid() + "-" + out.getName());
        // Real streams carry the video's own sound; here each id gets one tone from 220 to 879 Hz,
        // since floorMod keeps the hash in 0..659.
        int tone = 220 + Math.floorMod(videoId.hashCode(), 660);
        List<String> cmd = new ArrayList<>(List.of(ffmpeg, "-nostdin", "-hide_banner", "-loglevel", "error", "-y"));
        if (r.size != null) {
            cmd.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=" + r.size + ":rate=30:duration=" + SECONDS));
        }
        if (r.audioCodec != null) {
            cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=" + tone + ":sample_rate=44100:duration=" + SECONDS));
        }
        if (r.size != null) {
            cmd.addAll(List.of("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-b:v", "300k"));
        }
        if (r.audioCodec != null) {
            cmd.addAll(List.of("-c:a", r.audioCodec, "-b:a", "64k"));
        }
        if (!"webm".equals(r.ext)) cmd.addAll(List.of("-movflags", "+faststart"));
        cmd.addAll(List.of("-f", "webm".equals(r.ext) ? "webm" : "mp4", tmp.getAbsolutePath()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0 || !tmp.isFile()) {
                tmp.delete();
                throw new IOException("ffmpeg failed for " + out.getName() + ": " + log);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running ffmpeg", e);
        }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return out;
    }
}
