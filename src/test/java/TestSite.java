import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.microemu.app.Headless;

// a small web site on loopback for the tests, and the browser started in the host against it
final class TestSite {
    final HttpServer server;
    final Map<String, String[]> pages = new HashMap<>();
    final List<String> requests = new ArrayList<>();
    // how long the site waits before it answers the paths that hold delayed
    volatile long delay = 0;
    /**
     * The default "" matches every path, because contains("") is always true.
     */
    volatile String delayed = "";

    TestSite() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // A pool, so a delayed answer does not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // path -> { content type ("gzip:" first for a gzip body), body[, "Header: value"] } or { "302", location, set-cookie };
    // a Range request is answered with the part it asks for
    TestSite page(String path, String... typeBodyHeader) {
        pages.put(path, typeBodyHeader);
        return this;
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        synchronized (requests) {
            // Recorded as "method path cookie referer body [range=...]". A header that is not sent
            // shows as "null".
            requests.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Cookie") + " "
                    + ex.getRequestHeaders().getFirst("Referer") + " " + body.toString("UTF-8")
                    + (ex.getRequestHeaders().containsKey("Range") ? " range=" + ex.getRequestHeaders().getFirst("Range") : ""));
        }
        try {
            Thread.sleep(path.contains(delayed) ? delay : 0);
        } catch (InterruptedException e) {
        }
        // The query is dropped for the lookup, so every query of a path gets the same entry.
        String[] page = pages.get(path.indexOf('?') == -1 ? path : path.substring(0, path.indexOf('?')));
        if (page == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (page[0].startsWith("3")) {
            ex.getResponseHeaders().add("Location", page[1]);
            ex.getResponseHeaders().add("Set-Cookie", page[2]);
            ex.sendResponseHeaders(Integer.parseInt(page[0]), -1);
        } else {
            // The body is encoded in the charset the type names; everything after "charset=" is
            // taken as the name.
            byte[] bytes = page[1].getBytes(page[0].indexOf("charset=") == -1 ? "UTF-8" : page[0].substring(page[0].indexOf("charset=") + 8));
            // Zipped after encoding, so Range offsets count zipped bytes.
            if (page[0].startsWith("gzip:")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(zipped)) {
                    zip.write(bytes);
                }
                bytes = zipped.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            ex.getResponseHeaders().add("Content-Type", page[0].replace("gzip:", ""));
            if (page.length > 2) {
                // The extra header must read "Name: value" with exactly one space after the colon.
                ex.getResponseHeaders().add(page[2].substring(0, page[2].indexOf(':')), page[2].substring(page[2].indexOf(':') + 2));
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = bytes.length - 1;
            if (range != null) {
                // Expects "bytes=from-to" with both numbers given; substring(6) skips "bytes=".
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                // The end is clamped to the last byte. For a 10-byte body, "bytes=4-99" gives
                // 4-9/10, which is 6 bytes.
                to = Math.min(to, Integer.parseInt(range.substring(range.indexOf('-') + 1)));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            OutputStream out = ex.getResponseBody();
            out.write(bytes, from, to - from + 1);
        }
        ex.close();
    }

    // the stand-in of stubs/ started as the README says, on a free loopback port; its log lines go to log
    static Process startGateway(String version, List<String> log) throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalGateway.java", "" + port, version)
                .redirectErrorStream(true).start();
        // Ends the gateway process with the JVM, even when @AfterClass does not run.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8"));
        // Drains the output so the child never blocks on a full pipe, and feeds the lines into
        // log.
        new Thread(() -> out.lines().forEach(line -> {
            synchronized (log) {
                log.add(line);
            }
        })).start();
        while (!log.toString().contains("listening on 127.0.0.1:" + port)) {
            Thread.sleep(50);
        }
        // Later starts overwrite this, so the last gateway started is the one in use.
        System.setProperty("gateway", "127.0.0.1:" + port);
        return p;
    }

    // the MIDlet started as the host starts it, once in this JVM, with home as its start page;
    // unless a gateway was started, none answers, so the browser falls back to direct connections
    void startBrowser(String home) throws Exception {
        System.setProperty("home", url(home));
        if (System.getProperty("gateway") == null) {
            System.setProperty("gateway", "127.0.0.1:1");
        }
        // the phone's file system: its root "downloads" in a folder of its own
        System.setProperty("user.home", new java.io.File("target/phone-" + server.getAddress().getPort()).getAbsolutePath());
        new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/downloads").mkdirs();
        Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "WebClient" });
    }

    // the browser started on home, once its page is loaded and the network probe's message put away
    void started(String home) throws Exception {
        startBrowser(home);
        loaded();
        WebClient.activeView.dismissMessage();
    }

    // the screen the host shows, once it has switched to one of type
    static javax.microedition.lcdui.Displayable shown(Class<?> type) throws Exception {
        javax.microedition.lcdui.Display display = WebClient.config.display;
        // Waits up to 100 × 20 ms = 2 s for the switch.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertTrue(type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    // opens url in the current window as the user's address would, and returns the page once loaded
    Cell open(String path) throws Exception {
        WebClient.config.current().navigate(url(path), null);
        WebClient.config.current().activeLoader.join(20000);
        return loaded();
    }

    // the user presses the keys, as the host hands them to the main screen
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            WebClient.config.keyPressed(key);
            WebClient.config.keyReleased(key);
        }
    }

    // waits for the current window's load to end and returns its page
    static Cell loaded() throws Exception {
        // Waits up to 300 × 100 ms = 30 s. A page counts as loaded once it has items and no load
        // is running, so a page still shown from before also passes.
        for (int i = 0; i < 300; i++) {
            PageLoader loader = WebClient.browser == null ? null : WebClient.browser.activeLoader;
            Cell page = WebClient.activeView == null ? null : WebClient.activeView.getPage();
            if (page != null && page.itemCount > 0 && (loader == null || !loader.isAlive())) {
                return page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the page did not load");
    }

    /**
     * Joins only TEXT items: "|" between items on one line and "\n" where the line changes, as in
     * "See |next| or |that|.".
     */
    static String text(Cell page) {
        StringBuilder sb = new StringBuilder();
        int line = -1;
        for (int i = 0; i < page.itemCount; i++) {
            if (page.itemKinds[i] != Cell.TEXT) {
                continue;
            }
            if (line != -1) {
                sb.append(page.itemLines[i] != line ? "\n" : "|");
            }
            line = page.itemLines[i];
            sb.append((String) page.texts.elementAt(page.itemOffsets[i]));
        }
        return sb.toString();
    }
}
