// Stand-in for the YouTube extractor library's YouTubeUriExtractor: an AsyncTask that turns a YouTube link
// into the video's title and its streams keyed by itag, then calls onUrisAvailable on the main thread.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

public abstract class YouTubeUriExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    private static final String TAG = "YouTubeUriExtractor";

    protected final Context context;
    private boolean includeWebM = true;
    private boolean parseDashManifest = false;
    private volatile String videoId;
    private volatile String videoTitle;

    public YouTubeUriExtractor(Context context) {
        this.context = context;
    }

    /**
     * Called on the main thread. No id in the link: all three are null. The host could not be asked
     * or gave no usable answer: videoId is set, videoTitle and ytFiles are null.
     */
    public abstract void onUrisAvailable(String videoId, String videoTitle, SparseArray<YtFile> ytFiles);

    /** With false, WebM streams are left out. Default true. */
    public void setIncludeWebM(boolean includeWebM) {
        this.includeWebM = includeWebM;
    }

    /** Kept for the callers; the stand-in host lists DASH streams in its one answer, so this changes nothing. */
    public void setParseDashManifest(boolean parseDashManifest) {
        this.parseDashManifest = parseDashManifest;
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... params) {
        videoId = null;
        videoTitle = null;
        String link = params != null && params.length > 0 ? params[0] : null;
        String id = VideoInfoFetcher.videoIdFromLink(link);
        if (id == null) {
            Log.w(TAG, "no video id in " + link);
            return null;
        }
        videoId = id;
        try {
            VideoInfoFetcher.VideoInfo info = VideoInfoFetcher.fetch(id, includeWebM);
            SparseArray<YtFile> files = new SparseArray<YtFile>();
            for (YtFile f : info.files) {
                files.put(f.getMeta().getItag(), f);
            }
            videoTitle = info.title;
            return files;
        } catch (Exception e) {
            Log.w(TAG, "could not get streams of " + id + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onUrisAvailable(videoId, ytFiles == null ? null : videoTitle, ytFiles);
    }
}
