/*
 * Stand-in for the remote web site and its servers, which cannot be reached here: one small HTTPS server on
 * 127.0.0.1:443 for the host names the app uses (pointed here by stubs/hosts through -Djdk.net.hosts.file, and
 * trusted through the trust store stubs/standin/standin.p12, whose key it also uses). It answers from the data
 * files in stubs/standin/data/ and from the request:
 *   any host  /index.php?option=com_ajax&plugin=fcmpush...&ids=1,2  the asked-for series of data/series.json
 *   feeds.example /ics/schedule                                     data/schedule.ics
 *   www.showtracker.example /app/version.json, /app/...apk          data/version.json, data/app-update.apk
 *   any host  *.jpg / *.png                                         data/<file name>, else a small generated PNG
 *   files.example /dl/<n>.bin                                       n deterministic bytes, with Range support
 *   files.example /noranges/<n>.bin                                 the same bytes, without Range support
 * Anything else, or a data file that is not there, is 404.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private static final String PASSWORD = "standin";
    /** Shared by every class loader (Robolectric makes one per sandbox), so the port is bound once per JVM. */
    private static final String STARTED = "standin.server.started";
    private static final Pattern BIN = Pattern.compile("/(dl|noranges)/(\\d+)\\.bin");
    private static final String ETAG = "\"standin-1\"";
    private static final String LAST_MODIFIED = "Thu, 01 Jan 2026 00:00:00 GMT";

    private StandInServer() {}

    /** Starts the server once per JVM; its threads are daemons. */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(new File(dir(), "standin.p12"))) {
                    ks.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server;
                try {
                    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                } catch (java.net.BindException e) {
                    // another test JVM on this machine serves the same files meanwhile
                    System.err.println("stand-in server: port 443 is taken, using the server already there");
                    System.setProperty(STARTED, "elsewhere");
                    return;
                }
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", StandInServer::handle);
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty(STARTED, "true");
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server failed to start", e);
            }
        }
    }

    /** stubs/standin, found beside the trust store the test JVM is given. */
    private static File dir() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        return trustStore != null ? new File(trustStore).getParentFile() : new File("stubs/standin");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getRawQuery());
            Matcher bin = BIN.matcher(path);
            if (path.equals("/index.php") && query.contains("plugin=fcmpush")) {
                series(ex, query);
            } else if (host.equals("feeds.example") && path.equals("/ics/schedule")) {
                file(ex, "schedule.ics", "text/calendar; charset=utf-8");
            } else if (host.equals("www.showtracker.example") && path.equals("/app/version.json")) {
                file(ex, "version.json", "application/json");
            } else if (host.equals("www.showtracker.example") && path.endsWith(".apk")) {
                file(ex, "app-update.apk", "application/vnd.android.package-archive");
            } else if (path.endsWith(".jpg") || path.endsWith(".png")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (new File(dir(), "data/" + name).isFile()) {
                    file(ex, name, path.endsWith(".png") ? "image/png" : "image/jpeg");
                } else {
                    send(ex, 200, "image/png", poster(path));
                }
            } else if (host.equals("files.example") && bin.matches()) {
                download(ex, Long.parseLong(bin.group(2)), bin.group(1).equals("dl"));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The site's series data: {"success":true,"data":[{"<id>":{...}}]} with only the ids asked for. */
    private static void series(HttpExchange ex, String query) throws Exception {
        File f = new File(dir(), "data/series.json");
        if (!f.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject all = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // The file holds the id map itself, or the whole reply ({"data": map} or {"data": [map]}).
        if (all.has("data")) {
            JSONArray arr = all.optJSONArray("data");
            all = arr != null ? arr.getJSONObject(0) : all.getJSONObject("data");
        }
        JSONObject picked = new JSONObject();
        Matcher m = Pattern.compile("(?:^|&)ids=([^&]*)").matcher(query);
        if (m.find()) {
            for (String id : java.net.URLDecoder.decode(m.group(1), "UTF-8").split(",")) {
                if (all.has(id.trim())) picked.put(id.trim(), all.get(id.trim()));
            }
        }
        JSONObject reply = new JSONObject().put("success", true).put("data", new JSONArray().put(picked));
        send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex, String name, String type) throws IOException {
        File f = new File(dir(), "data/" + name);
        if (f.isFile()) send(ex, 200, type, Files.readAllBytes(f.toPath()));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    /** A small poster in a colour taken from its path. */
    private static byte[] poster(String path) throws IOException {
        BufferedImage img = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 60; y++) for (int x = 0; x < 40; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Byte i of every test download. */
    public static byte byteAt(long i) {
        return (byte) (i % 251);
    }

    /** n test bytes; with ranges: Accept-Ranges, ETag, Last-Modified, 206 for "Range: bytes=a-b" (If-Range honoured). */
    private static void download(HttpExchange ex, long n, boolean ranges) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/octet-stream");
        long from = 0;
        long to = n - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        if (ranges) {
            h.set("Accept-Ranges", "bytes");
            h.set("ETag", ETAG);
            h.set("Last-Modified", LAST_MODIFIED);
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            boolean current = ifRange == null || ifRange.equals(ETAG) || ifRange.equals(LAST_MODIFIED);
            if (m != null && m.matches() && current && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, n - Long.parseLong(m.group(2)));
                } else {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                }
                if (from >= n || from > to) {
                    h.set("Content-Range", "bytes */" + n);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + n);
            }
        }
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        byte[] buf = new byte[8192];
        try (OutputStream out = ex.getResponseBody()) {
            for (long pos = from; pos <= to; ) {
                int k = (int) Math.min(buf.length, to - pos + 1);
                for (int i = 0; i < k; i++) buf[i] = byteAt(pos + i);
                out.write(buf, 0, k);
                pos += k;
            }
        } catch (IOException clientGone) {
            // the downloader may disconnect mid-body (pause, remove)
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
