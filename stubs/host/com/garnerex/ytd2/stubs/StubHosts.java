// Stand-in for the outside hosts' web answers (chart/update host, song search host, artwork host, video host):
// every answer is computed from the request and the files in the data folder.
package com.garnerex.ytd2.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class StubHosts {
    static final List<String> CHART_HOSTS = List.of("www.musicapp.example", "musicapp.example");
    static final String SEARCH_HOST = "itunes.apple.com";
    static final String ART_HOST = "is1-ssl.mzstatic.example";
    static final List<String> VIDEO_HOSTS = List.of("www.youtube.com", "m.youtube.com", "youtube.com", "youtu.be");

    /** Every host this server plays (also the certificate's names). */
    static List<String> allHosts() {
        List<String> all = new ArrayList<>(CHART_HOSTS);
        all.add(SEARCH_HOST);
        all.add(ART_HOST);
        all.addAll(VIDEO_HOSTS);
        return all;
    }

    private static final Pattern CHART = Pattern.compile("/files/thisWeek-([a-z0-9-]+)\\.txt");
    private static final Pattern ART = Pattern.compile("/image/thumb/([A-Za-z0-9_-]+)/(\\d{1,4})x(\\d{1,4})[a-z]*\\.jpg");
    private static final Pattern STREAM = Pattern.compile("/stream/([A-Za-z0-9_-]+)/(\\d+)");
    private static final Pattern SHORT_LINK = Pattern.compile("/([A-Za-z0-9_-]{11})");

    private final File dataDir;
    private final StubMedia media;
    private volatile String latestVersion;
    private final Map<String, Boolean> brokenOverrides = new ConcurrentHashMap<>();
    private final Map<String, byte[]> artCache = new ConcurrentHashMap<>();

    StubHosts(File dataDir, StubMedia media) {
        this.dataDir = dataDir;
        this.media = media;
    }

    void setLatestVersion(String version) {
        latestVersion = version;
    }

    void setVideoBroken(String videoId, boolean broken) {
        brokenOverrides.put(videoId, broken);
    }

    /** A video of videos.json. */
    static final class Video {
        final String id;
        final String title;
        final List<Integer> itags;
        final boolean broken;

        Video(String id, String title, List<Integer> itags, boolean broken) {
            this.id = id;
            this.title = title;
            this.itags = itags;
            this.broken = broken;
        }
    }

    List<Video> videos() throws IOException {
        List<Video> list = new ArrayList<>();
        for (JsonElement e : readJson("videos.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            List<Integer> itags = new ArrayList<>();
            for (JsonElement i : o.getAsJsonArray("itags")) {
                // Unlike the real host, an itag without a StubMedia recipe is dropped from the
                // video, so it is never offered or served.
                if (StubMedia.RECIPES.containsKey(i.getAsInt())) itags.add(i.getAsInt());
            }
            String id = o.get("id").getAsString();
            boolean broken = o.has("broken") && o.get("broken").getAsBoolean();
            // A setVideoBroken override, once set for an id, wins over the broken flag in
            // videos.json.
            list.add(new Video(id, o.get("title").getAsString(), itags, brokenOverrides.getOrDefault(id, broken)));
        }
        return list;
    }

    private Video video(String id) throws IOException {
        for (Video v : videos()) if (v.id.equals(id)) return v;
        return null;
    }

    StubServer.Response handle(StubServer.Request r) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return StubServer.Response.text(405, "method not allowed: " + r.method);
        }
        if (CHART_HOSTS.contains(r.host)) return chartHost(r);
        if (SEARCH_HOST.equals(r.host)) return searchHost(r);
        if (ART_HOST.equals(r.host)) return artHost(r);
        if (VIDEO_HOSTS.contains(r.host)) return videoHost(r);
        // A host this server does not play gets 502, where a real request would reach that host.
        return StubServer.Response.text(502, "the stand-in server does not play host " + r.host);
    }

    // ---- chart & update host ----

    private StubServer.Response chartHost(StubServer.Request r) throws IOException {
        Matcher m = CHART.matcher(r.path);
        if (m.matches()) {
            File f = new File(new File(dataDir, "charts"), m.group(1) + ".json");
            if (!f.isFile()) return StubServer.Response.text(404, "Not Found");
            JsonArray out = new JsonArray();
            for (JsonElement e : readJson("charts/" + f.getName()).getAsJsonArray()) {
                JsonObject song = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("trackName", song.get("trackName").getAsString());
                o.addProperty("artistName", song.get("artistName").getAsString());
                o.addProperty("artworkUrl100", artUrl(song.get("artwork").getAsString()));
                out.add(o);
            }
            return StubServer.Response.text(200, out.toString());
        }
        if (r.path.equals("/files/latest/ver.txt")) {
            return StubServer.Response.text(200, currentVersion());
        }
        if (r.path.equals("/YTD2.php")) {
            StubServer.Response resp = new StubServer.Response(200, "application/vnd.android.package-archive", updatePackage());
            resp.headers.put("Content-Disposition", "attachment; filename=\"YTD2.apk\"");
            return resp;
        }
        return StubServer.Response.text(404, "Not Found");
    }

    String currentVersion() throws IOException {
        String v = latestVersion;
        if (v != null) return v;
        String last = "";
        for (String line : Files.readAllLines(new File(dataDir, "ver.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) last = line.trim();
        }
        return last;
    }

    /** A small zip named like the app's package; not a real APK. */
    private byte[] updatePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in update package for YTD2, version " + currentVersion() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---- song search host ----

    private StubServer.Response searchHost(StubServer.Request r) throws IOException {
        if (!r.path.equals("/search")) return StubServer.Response.text(404, "Not Found");
        String term = r.params.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
        int limit = 50;
        try {
            if (r.params.containsKey("limit")) limit = Integer.parseInt(r.params.get("limit").trim());
        } catch (NumberFormatException e) {
            return json(400, "{\"errorMessage\":\"Invalid value(s) for key(s): [limit]\"}");
        }
        limit = Math.max(0, Math.min(200, limit));
        String[] words = term.isEmpty() ? new String[0] : term.split("\\s+");
        JsonArray results = new JsonArray();
        for (JsonElement e : readJson("catalogue.json").getAsJsonArray()) {
            if (words.length == 0 || results.size() >= limit) break;
            JsonObject song = e.getAsJsonObject();
            String track = song.get("trackName").getAsString();
            String artist = song.get("artistName").getAsString();
            boolean all = true;
            for (String w : words) {
                all &= track.toLowerCase(Locale.ROOT).contains(w) || artist.toLowerCase(Locale.ROOT).contains(w);
            }
            if (!all) continue;
            // Each result carries only these few fields, far fewer than a real iTunes search
            // result.
            JsonObject o = new JsonObject();
            o.addProperty("wrapperType", "track");
            o.addProperty("kind", "song");
            o.addProperty("trackName", track);
            o.addProperty("artistName", artist);
            o.addProperty("collectionName", song.get("collectionName").getAsString());
            o.addProperty("artworkUrl100", artUrl(song.get("artwork").getAsString()));
            results.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        return json(200, answer.toString());
    }

    // ---- artwork host ----

    static String artUrl(String name) {
        return "http://" + ART_HOST + "/image/thumb/" + name + "/100x100bb.jpg";
    }

    private StubServer.Response artHost(StubServer.Request r) throws IOException {
        Matcher m = ART.matcher(r.path);
        if (!m.matches()) return StubServer.Response.text(404, "Not Found");
        int w = Math.max(1, Math.min(1000, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(1000, Integer.parseInt(m.group(3))));
        String key = m.group(1) + "/" + w + "x" + h;
        byte[] jpeg = artCache.get(key);
        if (jpeg == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            int hash = m.group(1).hashCode();
            // Real artwork is the cover image; here each name gets one flat colour whose hue is
            // its hash mod 360, made once per name and clamped size, then served from the cache.
            g.setColor(Color.getHSBColor(Math.floorMod(hash, 360) / 360f, 0.55f, 0.85f));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            jpeg = out.toByteArray();
            artCache.put(key, jpeg);
        }
        return new StubServer.Response(200, "image/jpeg", jpeg);
    }

    // ---- video host ----

    private StubServer.Response videoHost(StubServer.Request r) throws IOException {
        if (r.host.equals("youtu.be")) {
            Matcher m = SHORT_LINK.matcher(r.path);
            if (!m.matches()) return StubServer.Response.text(404, "Not Found");
            StubServer.Response resp = StubServer.Response.text(303, "See Other");
            resp.headers.put("Location", "https://www.youtube.com/watch?v=" + m.group(1));
            return resp;
        }
        if (r.path.equals("/get_video_info")) {
            String id = r.params.get("video_id");
            if (id == null || id.isEmpty()) return json(400, "{\"error\":\"video_id missing\"}");
            Video v = video(id);
            if (v == null) return json(404, "{\"error\":\"no such video\",\"video_id\":" + quote(id) + "}");
            JsonArray streams = new JsonArray();
            for (int itag : v.itags) {
                JsonObject s = new JsonObject();
                s.addProperty("itag", itag);
                // Stream URLs point back at this host's /stream path, whereas real YouTube streams
                // are served from googlevideo.com hosts.
                s.addProperty("url", r.scheme + "://" + r.host + "/stream/" + v.id + "/" + itag);
                streams.add(s);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("video_id", v.id);
            answer.addProperty("title", v.title);
            answer.add("streams", streams);
            return json(200, answer.toString());
        }
        Matcher m = STREAM.matcher(r.path);
        if (m.matches()) {
            Video v = video(m.group(1));
            int itag = Integer.parseInt(m.group(2));
            if (v == null || !v.itags.contains(itag)) return StubServer.Response.text(404, "Not Found");
            // The real host has no broken switch; here a broken video still lists its streams, yet
            // every stream request fails with 500.
            if (v.broken) return StubServer.Response.text(500, "stream of " + v.id + " failed (broken video)");
            File f;
            try {
                f = media.ensure(v.id, itag);
            } catch (IOException e) {
                return StubServer.Response.text(500, "media could not be made: " + e.getMessage());
            }
            return new StubServer.Response(200, StubMedia.RECIPES.get(itag).contentType, Files.readAllBytes(f.toPath()));
        }
        if (r.path.equals("/watch")) {
            Video v = video(r.params.getOrDefault("v", ""));
            if (v == null) return html(404, "Video unavailable - YouTube", "<p>Video unavailable</p>");
            // The watch page is a bare title and itag list, not YouTube's real page.
            return html(200, v.title + " - YouTube", "<h1>" + escape(v.title) + "</h1><p>Streams: " + v.itags + "</p>");
        }
        if (r.path.equals("/results")) {
            String q = r.params.getOrDefault("q", r.params.getOrDefault("search_query", "")).toLowerCase(Locale.ROOT);
            StringBuilder list = new StringBuilder("<ul>");
            for (Video v : videos()) {
                // Unlike YouTube's real results page, this is a plain list: a video appears once
                // when its title contains any query word of at least three letters or digits, so a
                // query of "ab c" lists nothing.
                for (String w : q.split("[^\\p{L}\\p{N}]+")) {
                    if (w.length() >= 3 && v.title.toLowerCase(Locale.ROOT).contains(w)) {
                        list.append("<li><a href=\"https://").append(r.host).append("/watch?v=").append(v.id).append("\">")
                                .append(escape(v.title)).append("</a></li>");
                        break;
                    }
                }
            }
            list.append("</ul>");
            return html(200, q + " - YouTube", list.toString());
        }
        return StubServer.Response.text(404, "Not Found");
    }

    // ---- helpers ----

    private JsonElement readJson(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseReader(new StringReader(text)); // lenient: the files start with a // comment
    }

    private static StubServer.Response json(int code, String body) {
        return new StubServer.Response(code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer.Response html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>";
        return new StubServer.Response(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return new com.google.gson.JsonPrimitive(s).toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
