// Stand-in for the YouTube extractor library's YtFile: one downloadable stream (its URL and its Meta).
package at.huber.youtubeExtractor;

public class YtFile {
    private final Meta meta;
    private final String url;

    public YtFile(Meta meta, String url) {
        this.meta = meta;
        this.url = url;
    }

    public String getUrl() { return url; }

    public Meta getMeta() { return meta; }

    @Override
    public String toString() {
        return "YtFile{" + meta + ", url=" + url + "}";
    }
}
