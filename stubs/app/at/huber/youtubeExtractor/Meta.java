// Stand-in for the YouTube extractor library's Meta: what one itag means (container, size, fps, audio).
package at.huber.youtubeExtractor;

public class Meta {
    private final int itag;
    private final String ext;
    private final int height;
    private final int fps;
    private final boolean dashContainer;
    private final int audioBitrate;

    /** height -1 for audio-only, fps -1 without video, audioBitrate -1 without audio. */
    public Meta(int itag, String ext, int height, int fps, boolean dashContainer, int audioBitrate) {
        this.itag = itag;
        this.ext = ext;
        this.height = height;
        this.fps = fps;
        this.dashContainer = dashContainer;
        this.audioBitrate = audioBitrate;
    }

    public int getItag() { return itag; }

    /** File extension without dot, e.g. "mp4", "m4a", "webm". */
    public String getExt() { return ext; }

    /** Video height in pixels, -1 for audio-only streams. */
    public int getHeight() { return height; }

    /** Frames per second, -1 for audio-only streams. */
    public int getFps() { return fps; }

    /** True for DASH (adaptive) streams, which carry either audio or video but not both. */
    public boolean isDashContainer() { return dashContainer; }

    /** Audio bitrate in kbit/s, -1 when the stream has no audio. */
    public int getAudioBitrate() { return audioBitrate; }

    @Override
    public String toString() {
        return "Meta{itag=" + itag + ", ext=" + ext + ", height=" + height + ", fps=" + fps
                + ", dash=" + dashContainer + ", audioBitrate=" + audioBitrate + "}";
    }
}
