// Stand-in for all the outside hosts the app talks to (chart/update host, song search host, artwork host,
// video host): one local HTTP proxy that answers for those hosts itself. Plain HTTP requests arrive in proxy
// form (GET http://host/path); HTTPS arrives as CONNECT host:443, which is answered 200 and then the TLS is
// ended here with a certificate naming the stand-in hosts. routeJvm() points this JVM's proxy settings and
// trust at it.
//
//   StubServer server = StubServer.start();   // work dir target/stub-server (certificate, media cache)
//   server.routeJvm();                        // http(s).proxyHost/Port -> here, trust the certificate
//   ... server.setLatestVersion("8.0"); server.setVideoBroken("Rt5NightRun", true); ...
//   server.stop();                            // also puts the proxy properties back
package com.garnerex.ytd2.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class StubServer {
    private static final String[] PROXY_PROPERTIES = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"};

    private final File workDir;
    private final File dataDir;
    private final ServerSocket serverSocket;
    private final StubTls tls;
    private final StubHosts hosts;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final Map<String, String> savedProperties = new HashMap<>();
    private volatile boolean running = true;

    /** Starts with work dir target/stub-server (relative to the working directory) and the default data dir. */
    public static StubServer start() throws IOException {
        return start(new File("target", "stub-server"));
    }

    /** Starts with the default data dir: system property stubs.data.dir, else stubs/data found from the working directory up. */
    public static StubServer start(File workDir) throws IOException {
        return start(workDir, defaultDataDir());
    }

    /**
     * Starts listening on a free loopback port. workDir keeps the certificate (workDir/tls) and the media cache
     * (workDir/media); both are made when missing and reused after, so a stable workDir keeps starts fast.
     */
    public static StubServer start(File workDir, File dataDir) throws IOException {
        try {
            return new StubServer(workDir, dataDir);
        } catch (GeneralSecurityException e) {
            throw new IOException("could not set up TLS for the stand-in hosts", e);
        }
    }

    private StubServer(File workDir, File dataDir) throws IOException, GeneralSecurityException {
        this.workDir = workDir.getAbsoluteFile();
        this.dataDir = dataDir.getAbsoluteFile();
        if (!new File(this.dataDir, "videos.json").isFile()) {
            throw new IOException("no stand-in data in " + this.dataDir);
        }
        tls = new StubTls(new File(this.workDir, "tls"), StubHosts.allHosts());
        StubMedia media = new StubMedia(new File(this.workDir, "media"));
        hosts = new StubHosts(this.dataDir, media);
        for (StubHosts.Video v : hosts.videos()) {
            if (v.broken) continue; // made on first request if the video is mended with setVideoBroken
            for (int itag : v.itags) {
                try {
                    media.ensure(v.id, itag);
                } catch (IOException e) {
                    log("media for " + v.id + "/" + itag + " not made: " + e.getMessage());
                }
            }
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on " + getHost() + ":" + getPort() + " (data " + this.dataDir + ", work " + this.workDir + ")");
    }

    /** The loopback address the server listens on, as text (for proxy settings). */
    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public File getWorkDir() {
        return workDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The trust store (PKCS12, password "changeit") holding the stand-in certificate, e.g. for a child process. */
    public File getTrustStore() {
        return tls.trustStoreFile;
    }

    /**
     * Points this JVM at the server: http.proxyHost/Port and https.proxyHost/Port (read by the default
     * ProxySelector, so by OkHttp and HttpURLConnection), clears http.nonProxyHosts, and makes the JVM trust the
     * stand-in certificate (javax.net.ssl.trustStore* properties, HttpsURLConnection's default socket factory).
     * Call it before the code under test builds its first client (an OkHttpClient keeps the trust it was built with).
     */
    public StubServer routeJvm() {
        synchronized (savedProperties) {
            // Saving only when the map is empty keeps a second routeJvm() call from recording this
            // server's own values as the originals.
            if (savedProperties.isEmpty()) {
                for (String p : PROXY_PROPERTIES) savedProperties.put(p, System.getProperty(p));
            }
        }
        System.setProperty("http.proxyHost", getHost());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", getHost());
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
        System.clearProperty("http.nonProxyHosts");
        tls.trustInThisJvm();
        return this;
    }

    /** Makes GET /files/latest/ver.txt answer version; null goes back to data/ver.txt. */
    public void setLatestVersion(String version) {
        hosts.setLatestVersion(version);
    }

    /** The version GET /files/latest/ver.txt answers now. */
    public String getLatestVersion() throws IOException {
        return hosts.currentVersion();
    }

    /** Makes the streams of videoId answer 500 (true) or their media (false), whatever videos.json says. */
    public void setVideoBroken(String videoId, boolean broken) {
        hosts.setVideoBroken(videoId, broken);
    }

    /** Stops listening, closes open connections and puts back the proxy properties routeJvm changed. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : openSockets) closeQuietly(s);
        synchronized (savedProperties) {
            for (Map.Entry<String, String> e : savedProperties.entrySet()) {
                if (e.getValue() == null) System.clearProperty(e.getKey());
                else System.setProperty(e.getKey(), e.getValue());
            }
            savedProperties.clear();
        }
        log("stopped");
    }

    /** Runs the server until killed: args [workDir [dataDir]]. Prints the port on stdout. */
    public static void main(String[] args) throws Exception {
        File work = new File(args.length > 0 ? args[0] : "target/stub-server");
        StubServer server = args.length > 1 ? start(work, new File(args[1])) : start(work);
        System.out.println("stub server on " + server.getHost() + ":" + server.getPort()
                + " trust store " + server.getTrustStore());
        Thread.currentThread().join();
    }

    private static File defaultDataDir() {
        String prop = System.getProperty("stubs.data.dir");
        if (prop != null) return new File(prop);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/data");
            if (new File(candidate, "videos.json").isFile()) return candidate;
        }
        return new File("stubs/data");
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                openSockets.add(s);
                Thread t = new Thread(() -> serve(s), "stub-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket raw) {
        Socket socket = raw;
        try {
            raw.setSoTimeout(60_000);
            // The first head is read byte by byte, so nothing past it is buffered before a TLS switch.
            InputStream rawIn = raw.getInputStream();
            Head first = Head.read(rawIn);
            if (first == null) return;
            if (first.method.equals("CONNECT")) {
                String authority = first.target;
                int colon = authority.lastIndexOf(':');
                String host = (colon > 0 ? authority.substring(0, colon) : authority).toLowerCase(Locale.ROOT);
                int port = colon > 0 ? Integer.parseInt(authority.substring(colon + 1)) : 443;
                OutputStream rawOut = raw.getOutputStream();
                // Unlike a real proxy, which opens a tunnel to any host, this one refuses a
                // CONNECT to a host outside StubHosts.allHosts() with 502 and forwards nothing.
                if (!StubHosts.allHosts().contains(host)) {
                    log("CONNECT " + authority + " -> 502");
                    rawOut.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    rawOut.flush();
                    return;
                }
                rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                rawOut.flush();
                SSLSocketFactory factory;
                try {
                    factory = tls.serverContext().getSocketFactory();
                } catch (GeneralSecurityException e) {
                    throw new IOException("no TLS for " + host, e);
                }
                SSLSocket ssl = (SSLSocket) factory.createSocket(raw, host, port, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                socket = ssl;
                openSockets.add(ssl);
                exchange(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), "https", host, null);
            } else {
                exchange(new BufferedInputStream(rawIn), raw.getOutputStream(), "http", null, first);
            }
        } catch (SocketException e) {
            // client went away or the server stopped
        } catch (IOException e) {
            if (running) log("connection failed: " + e);
        } finally {
            closeQuietly(socket);
            closeQuietly(raw);
            openSockets.remove(socket);
            openSockets.remove(raw);
        }
    }

    /** Answers requests on one connection until either side closes it. */
    private void exchange(InputStream in, OutputStream rawOut, String scheme, String tunnelHost, Head head)
            throws IOException {
        OutputStream out = new BufferedOutputStream(rawOut, 65536);
        while (true) {
            if (head == null) head = Head.read(in);
            if (head == null) return;
            String length = head.headers.get("content-length");
            // Only a Content-Length body is skipped here, and it is read and dropped, so handlers
            // never see request bodies.
            if (length != null) in.readNBytes(Integer.parseInt(length.trim())); // request bodies are not used
            Request req = Request.of(head, scheme, tunnelHost);
            Response resp;
            try {
                // A request whose host comes from neither an absolute target, the tunnel nor a
                // Host header gets 400. A handler exception becomes a 500 answer, so the
                // connection keeps serving.
                resp = req.host == null ? Response.text(400, "no host in request") : hosts.handle(req);
            } catch (Exception e) {
                log("handler failed: " + e);
                resp = Response.text(500, "stand-in server error: " + e);
            }
            boolean close = head.wantsClose();
            log(head.method + " " + req.url() + " -> " + resp.code + " (" + resp.body.length + " bytes)");
            resp.write(out, head.method.equals("HEAD"), close);
            out.flush();
            if (close) return;
            head = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void log(String message) {
        System.err.println("[stub-server] " + message);
    }

    // ---------------------------------------------------------------- HTTP messages

    /** Request line and headers (names lower-cased). */
    static final class Head {
        final String method;
        final String target;
        final String version;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Head(String method, String target, String version) {
            this.method = method;
            this.target = target;
            this.version = version;
        }

        /** The next head on in, or null at end of stream. */
        static Head read(InputStream in) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) line = readLine(in);
            if (line == null) return null;
            String[] parts = line.split(" ");
            if (parts.length != 3) throw new IOException("bad request line: " + line);
            Head head = new Head(parts[0].toUpperCase(Locale.ROOT), parts[1], parts[2]);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) head.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            return head;
        }

        boolean wantsClose() {
            // Both headers are joined, so "close" in either one wins. For example, an HTTP/1.0
            // request with neither header gives ",", which holds no keep-alive, so the connection
            // closes; HTTP/1.1 stays open by default.
            String c = (headers.getOrDefault("connection", "") + "," + headers.getOrDefault("proxy-connection", ""))
                    .toLowerCase(Locale.ROOT);
            if (c.contains("close")) return true;
            return version.equals("HTTP/1.0") && !c.contains("keep-alive");
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') break;
                if (line.size() > 16384) throw new IOException("header line too long");
                line.write(b);
            }
            if (b == -1 && line.size() == 0) return null;
            String s = line.toString(StandardCharsets.ISO_8859_1);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }
    }

    /** One request as the host handlers see it. */
    static final class Request {
        String method;
        String scheme;
        /** Lower-case host name without port. */
        String host;
        /** Raw path, e.g. /files/thisWeek-world.txt */
        String path;
        /** Raw query without '?', or "". */
        String query;
        /** Decoded query parameters (first value of each). */
        final Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> headers;

        static Request of(Head head, String scheme, String tunnelHost) {
            Request r = new Request();
            r.method = head.method;
            r.scheme = scheme;
            r.headers = head.headers;
            String target = head.target;
            String host = tunnelHost;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                URI uri = URI.create(target);
                host = uri.getHost();
                int pathStart = target.indexOf('/', target.indexOf("//") + 2);
                target = pathStart < 0 ? "/" : target.substring(pathStart);
            } else if (host == null && head.headers.containsKey("host")) {
                host = head.headers.get("host").replaceFirst(":\\d+$", "");
            }
            r.host = host == null ? null : host.toLowerCase(Locale.ROOT);
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            r.query = q < 0 ? "" : target.substring(q + 1);
            for (String pair : r.query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                // Duplicate keys keep their first value, and a pair without '=' maps to "".
                r.params.putIfAbsent(k, v);
            }
            return r;
        }

        String url() {
            return scheme + "://" + host + path + (query.isEmpty() ? "" : "?" + query);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }
    }

    /** One answer. */
    static final class Response {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Response text(int code, String body) {
            return new Response(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        void write(OutputStream out, boolean headOnly, boolean close) throws IOException {
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
            h.append("Content-Type: ").append(contentType).append("\r\n");
            h.append("Content-Length: ").append(body.length).append("\r\n");
            for (Map.Entry<String, String> e : headers.entrySet()) {
                h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            // Content-Length is always sent and the body is never chunked. A HEAD request gets the
            // same headers, including the body length, but no body.
            h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!headOnly) out.write(body);
        }

        private static String reason(int code) {
            switch (code) {
                case 200: return "OK";
                case 303: return "See Other";
                case 400: return "Bad Request";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                case 500: return "Internal Server Error";
                case 502: return "Bad Gateway";
                // Unlike a real server, a code not listed here gets the reason phrase "Status"
                // instead of its standard phrase.
                default: return "Status";
            }
        }
    }
}
