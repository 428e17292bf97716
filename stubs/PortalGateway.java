/*
 * Stand-in for the servers the browser talks to that cannot be had here: the operator's WAP
 * gateway and, behind it, the browser maker's assign servers, transcoding proxy, statistics,
 * update and phone-number servers. It is not their code: it answers what PageLoader sends,
 * worked out from PageLoader itself, and does the work for real (the proxy fetches the page).
 *
 * Run: java stubs/PortalGateway.java PORT [VERSION]
 * It listens on 127.0.0.1:PORT only and stops when its process ends. Start the browser with
 * -Dgateway=127.0.0.1:PORT. VERSION is the browser version the update server offers.
 * Requests are told apart by their X-Online-Host header; any other loopback host is
 * forwarded as plain HTTP, any other address is refused.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class PortalGateway {
    static final String PROXY = "proxy.portal.example:80";
    static final String UPDATE = "upd.portal.example:80";
    static final String PHONE = "phone.portal.example:80";
    static final String BOUNDARY = "----------izQ290kHh6g3Yn2IeyJCoc";

    static String version = "6.3.3.28";
    static final Map<Integer, ByteArrayOutputStream> chunks = new HashMap<>();
    static final AtomicInteger pages = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            version = args[1];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalGateway::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("listening on 127.0.0.1:" + port + ", offering version " + version);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void answer(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            host = (host == null ? ex.getRequestHeaders().getFirst("Host") : host).toLowerCase();
            byte[] body = ex.getRequestBody().readAllBytes();
            String name = host.indexOf(':') == -1 ? host : host.substring(0, host.indexOf(':'));
            if (name.startsWith("assign.") || name.startsWith("u.mirror.") || name.startsWith("u.relay.")) {
                assign(ex, body);
            } else if (name.startsWith("proxy")) {
                proxy(ex, host, body);
            } else if (name.startsWith("st.")) {
                statistics(ex, body);
            } else if (name.startsWith("upd.")) {
                update(ex, body);
            } else if (name.startsWith("phone.")) {
                reply(ex, 200, "application/octet-stream", table("ssid1", "ssid-" + pages.get()));
            } else if (loopback(name)) {
                forward(ex, host, body);
            } else {
                log("refused " + host);
                reply(ex, 403, "text/plain", "refused".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            log("failed: " + e);
            reply(ex, 502, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    // only this machine is reached: localhost or an address of 127.0.0.0/8
    static boolean loopback(String name) {
        return name.equals("localhost") || name.matches("127(\\.\\d{1,3}){3}");
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // name/value pairs as PageLoader.readHeaderTable reads them
    static byte[] table(String... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : pairs) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    static void assign(HttpExchange ex, byte[] body) throws IOException {
        log("assign: " + new String(body, "UTF-8"));
        ex.getResponseHeaders().set("assign", PROXY);
        ex.getResponseHeaders().set("upd_svr_url", UPDATE + "/update");
        ex.getResponseHeaders().set("upd_interval", "1");
        ex.getResponseHeaders().set("phone-number-server", PHONE);
        ex.getResponseHeaders().set("carrArg", "stand-in");
        reply(ex, 200, "text/plain", new byte[0]);
    }

    // joins the chunks sendChunks posts; the last one has the whole tagged request
    static void proxy(HttpExchange ex, String host, byte[] body) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int id = 0;
        int tag = in.readUnsignedByte();
        if (tag == 1) {
            id = in.readInt();
            in.readByte();
            in.readShort();
            tag = in.readUnsignedByte();
        }
        boolean last = in.readByte() == 1;
        ByteArrayOutputStream joined;
        synchronized (chunks) {
            joined = chunks.computeIfAbsent(id, k -> new ByteArrayOutputStream());
            joined.write(in.readAllBytes());
            if (last) {
                chunks.remove(id);
            }
        }
        if (!last) {
            reply(ex, 200, "application/octet-stream", new byte[0]);
            return;
        }
        Map<Integer, List<String>> request = decode(joined.toByteArray());
        log("proxy request " + describe(request));
        if (!host.equals(PROXY)) {
            log("redirect to " + PROXY);
            reply(ex, 200, "application/octet-stream", header(new String[] { "redirect", PROXY }));
            return;
        }
        String url = first(request, 65);
        if (url == null || !loopback(new URL(url).getHost())) {
            log("refused " + url);
            reply(ex, 403, "text/plain", "refused".getBytes("UTF-8"));
            return;
        }
        fetch(ex, request);
    }

    static byte[] header(String[]... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(pairs.length);
        for (String[] p : pairs) {
            out.writeUTF(p[0]);
            out.writeUTF(p[1]);
        }
        return bytes.toByteArray();
    }

    // the tagged request of PageLoader.buildRequestPayload: tag -> its values in order
    static Map<Integer, List<String>> decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        Map<Integer, List<String>> fields = new HashMap<>();
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            List<String> values = fields.computeIfAbsent(tag, k -> new ArrayList<>());
            switch (tag) {
            case 17: case 19: case 21: case 33: case 36: case 65: case 68: case 70: case 73: case 74: case 75: case 76:
            case 208: case 209:
                values.add(in.readUTF());
                break;
            case 72: case 82: case 83:
                values.add(in.readUTF());
                values.add(in.readUTF());
                break;
            case 71:
                values.add(String.valueOf(in.readShort()));
                values.add(in.readUTF());
                break;
            case 34: case 35: case 52:
                values.add(String.valueOf(in.readShort()));
                break;
            case 113: case 114:
                values.add(String.valueOf(in.readInt()));
                break;
            default:
                values.add(String.valueOf(in.readByte()));
                break;
            }
        }
        return fields;
    }

    static String first(Map<Integer, List<String>> request, int tag) {
        List<String> values = request.get(tag);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static String describe(Map<Integer, List<String>> r) {
        return "url=" + first(r, 65) + " method=" + first(r, 66) + " multipart=" + first(r, 67) + " fields=" + r.get(72)
                + " serial=" + first(r, 19) + " cookie=" + first(r, 70) + " pageinfo=" + first(r, 73) + " ext=" + first(r, 76)
                + " dn=" + first(r, 21) + " referer=" + first(r, 75);
    }

    // fetches the page the request names and answers the header table, the records and the markup
    static void fetch(HttpExchange ex, Map<Integer, List<String>> request) throws Exception {
        String url = first(request, 65);
        boolean post = "1".equals(first(request, 66));
        String charset = first(request, 68) == null ? "UTF-8" : first(request, 68);
        List<String> fields = request.getOrDefault(72, new ArrayList<>());
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < fields.size(); i += 2) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(fields.get(i), charset)).append('=')
                    .append(URLEncoder.encode(fields.get(i + 1), charset));
        }
        if (!post && query.length() > 0) {
            url += (url.indexOf('?') == -1 ? "?" : "&") + query;
        }
        HttpURLConnection origin = (HttpURLConnection) new URL(url).openConnection();
        origin.setConnectTimeout(10000);
        origin.setReadTimeout(10000);
        if (first(request, 70) != null) {
            origin.setRequestProperty("Cookie", first(request, 70));
        }
        if (post) {
            byte[] data;
            if ("1".equals(first(request, 67))) {
                ByteArrayOutputStream parts = new ByteArrayOutputStream();
                for (int i = 0; i + 1 < fields.size(); i += 2) {
                    parts.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields.get(i) + "\"\r\n\r\n"
                            + fields.get(i + 1) + "\r\n").getBytes(charset));
                }
                parts.write(("--" + BOUNDARY + "--\r\n").getBytes(charset));
                data = parts.toByteArray();
                origin.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            } else {
                data = query.toString().getBytes("ISO-8859-1");
                origin.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            origin.setDoOutput(true);
            origin.getOutputStream().write(data);
        }
        int code = origin.getResponseCode();
        InputStream stream = code >= 400 ? origin.getErrorStream() : origin.getInputStream();
        byte[] markup = stream == null ? new byte[0] : stream.readAllBytes();
        String type = origin.getContentType() == null ? "" : origin.getContentType().toLowerCase();
        String page = transcode(markup, type);

        List<String[]> headers = new ArrayList<>();
        int n = pages.incrementAndGet();
        headers.add(new String[] { "pageinfo", "page-" + n });
        headers.add(new String[] { "ext", "ext-" + n });
        headers.add(new String[] { "dn", "dn-" + n });
        String cookie = origin.getHeaderField("Set-Cookie");
        if (cookie != null) {
            headers.add(new String[] { "cookie", cookie });
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(header(headers.toArray(new String[0][])));
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeUTF(origin.getURL().toString());
        String serial = first(request, 19);
        if (serial == null || serial.length() < 5) {
            serial = "SN" + (100000000L + (long) (Math.random() * 899999999L));
            out.writeByte(1);
            out.writeUTF(serial);
            log("new serial number " + serial);
        }
        out.writeByte(2);
        out.writeUTF(String.valueOf(type.indexOf("wml") != -1));
        out.writeByte(-1);
        out.write(page.getBytes("UTF-8"));
        log("proxy answer " + code + " " + origin.getURL() + " (" + markup.length + " bytes)");
        reply(ex, 200, "application/octet-stream", bytes.toByteArray());
    }

    // the page in UTF-8, its charset declarations saying so
    static String transcode(byte[] markup, String type) throws Exception {
        String head = new String(markup, 0, Math.min(markup.length, 1024), "ISO-8859-1").toLowerCase();
        String charset = "UTF-8";
        int at = type.indexOf("charset=") != -1 ? -1 : head.indexOf("charset=");
        if (type.indexOf("charset=") != -1) {
            charset = type.substring(type.indexOf("charset=") + 8).replace("\"", "").trim();
        } else if (at != -1) {
            at += "\"'".indexOf(head.charAt(at + 8)) != -1 ? 9 : 8;
            int end = at;
            while (end < head.length() && "\"'; />".indexOf(head.charAt(end)) == -1) {
                end++;
            }
            charset = head.substring(at, end);
        }
        String page = new String(markup, charset);
        return page.replaceAll("(?i)(charset=[\"']?)[a-z0-9_-]+", "$1utf-8").replaceAll("(?i)(encoding=[\"'])[a-z0-9_-]+", "$1utf-8");
    }

    static void statistics(HttpExchange ex, byte[] body) throws IOException {
        String sync = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), "UTF-8");
        log("statistics: " + sync);
        ex.getResponseHeaders().set("sync", "ok");
        reply(ex, 200, "text/plain", new byte[0]);
    }

    // compares the posted ver with the version this stand-in offers
    static void update(HttpExchange ex, byte[] body) throws IOException {
        String text = new String(body, "UTF-8");
        if (!"POST".equals(ex.getRequestMethod())) {
            String jad = "MIDlet-Name: WebClient\nMIDlet-Version: " + version + "\nMIDlet-Vendor: portal\n"
                    + "MIDlet-Jar-URL: WebClient.jar\nMIDlet-Jar-Size: 0\n";
            reply(ex, 200, "text/vnd.sun.j2me.app-descriptor", jad.getBytes("UTF-8"));
            return;
        }
        int at = text.indexOf(" ver=\"");
        String ver = at == -1 ? "" : text.substring(at + 6, text.indexOf('"', at + 6));
        boolean newer = compare(version, ver) > 0;
        log("update check: ver=" + ver + (newer ? ", offering " + version : ", no update"));
        reply(ex, 200, "application/octet-stream", newer
                ? table("upd_rst", "1", "url_type", "0", "url1", "http://" + UPDATE + "/WebClient-" + version + ".jad", "upd_msg", "Version " + version)
                : table("upd_rst", "0"));
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    // a loopback host asked for through the gateway: the request goes on as plain HTTP
    static void forward(HttpExchange ex, String host, byte[] body) throws IOException {
        HttpURLConnection origin = (HttpURLConnection) new URL("http://" + host + ex.getRequestURI()).openConnection();
        origin.setInstanceFollowRedirects(false);
        origin.setRequestMethod(ex.getRequestMethod());
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String key = h.getKey().toLowerCase();
            if (!key.equals("host") && !key.equals("x-online-host") && !key.equals("content-length") && !key.equals("connection")) {
                origin.setRequestProperty(h.getKey(), String.join(", ", h.getValue()));
            }
        }
        if (body.length > 0) {
            origin.setDoOutput(true);
            origin.getOutputStream().write(body);
        }
        int code = origin.getResponseCode();
        InputStream stream = code >= 400 ? origin.getErrorStream() : origin.getInputStream();
        byte[] data = stream == null ? new byte[0] : stream.readAllBytes();
        for (Map.Entry<String, List<String>> h : origin.getHeaderFields().entrySet()) {
            if (h.getKey() != null && !h.getKey().equalsIgnoreCase("transfer-encoding") && !h.getKey().equalsIgnoreCase("content-length")) {
                ex.getResponseHeaders().put(h.getKey(), h.getValue());
            }
        }
        log("forward " + ex.getRequestMethod() + " http://" + host + ex.getRequestURI() + " -> " + code);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        ex.close();
    }
}
