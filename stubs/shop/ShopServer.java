// Stand-in for the shop's server, which this machine cannot reach: a small HTTP server on
// 127.0.0.1 that serves /app/ping, /app/catalog.json (gzip when asked) and item images from a data
// folder it is given. route() sends the app's fixed https://shop.example/ address to it, on this
// machine, without changing the app's URLs.
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public final class ShopServer {
    public static final String HOST = "shop.example";
    // The port lives in a system property: Robolectric may load this class once per sandbox, while
    // the URL handler factory is one per JVM.
    private static final String PORT = "shop.stub.port";

    private final HttpServer server;
    private final File data;
    private volatile String goneAfter;

    private ShopServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server over data (catalog.json and the image paths the catalog names) and routes the shop to it. */
    public static ShopServer start(File data) throws IOException {
        route();
        ShopServer s = new ShopServer(data);
        System.setProperty(PORT, String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    /** The shop goes away once it has answered path, as a server that drops off mid-session. */
    public void goneAfter(String path) {
        goneAfter = path;
    }

    /** The shop goes away: its address refuses connections until the next start. */
    public void stop() {
        System.clearProperty(PORT);
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/app/ping")) {
            body = "ok".getBytes("UTF-8");
            type = "text/plain";
        } else {
            File f = new File(data, path.equals("/app/catalog.json") ? "catalog.json" : path.substring(1));
            if (path.contains("..") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(f.toPath());
            type = path.endsWith(".json") ? "application/json"
                    : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                    : path.endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (path.endsWith(".json") && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(body);
            }
            body = out.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        if (path.equals(goneAfter)) System.clearProperty(PORT);
    }

    /** https://shop.example/... opens http://127.0.0.1:port/... of the running server; other https hosts are unreachable here. */
    public static synchronized void route() {
        if (System.getProperty(PORT + ".routed") != null) return;
        System.setProperty(PORT + ".routed", "1");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                String port = System.getProperty(PORT);
                if (!HOST.equals(u.getHost()) || port == null) throw new ConnectException("Connection refused: " + u.getHost());
                return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
            }
        });
    }
}
