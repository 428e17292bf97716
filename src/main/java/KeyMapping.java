/*
 * Static helpers shared by the browser. detect reads microedition.platform to fill platform,
 * deviceType and chunkSize, which stay -1 until it runs. The rest are bit, string, number and byte
 * utilities, content-type parsing, form encoding, and collectors that pull name/value pairs from a
 * page's inputs into a two-row array, with names in out[0] and values in out[1].
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public final class KeyMapping {
    // the phone family found at start: 0 Nokia, 1 Sony Ericsson, 2 Motorola, 3 Samsung, -1 other
    public static int platform = -1;
    // the key layout: the same families, 4 for phones that send no key repeats
    public static int deviceType = -1;
    // bytes a download asks for at a time with a Range request; -1 asks for the whole file
    public static long chunkSize = -1L;

    private KeyMapping() {
    }

    static void detect() {
        // A missing property becomes empty, which matches no family and leaves platform at -1.
        String name = nullToEmpty(System.getProperty("microedition.platform")).toLowerCase();
        String[] families = { "nokia", "sonyericsson", "motorola", "samsung" };
        for (int i = 0; i < families.length; i++) {
            if (name.startsWith(families[i])) {
                platform = deviceType = i;
            }
        }
        // Only phones of no known family fetch downloads in 100 KB ranges; the four known families
        // fetch the whole file at once.
        chunkSize = platform == -1 ? 102400L : -1L;
    }

    public static boolean isUnmappedKeyName(String name) {
        String n = name.toLowerCase();
        return n.length() == 0 || n.startsWith("unknown") || n.startsWith("key ") || n.equals("undefined");
    }

    public static boolean hasBits(int value, int bits) {
        // True only when every bit of bits is set, so bits of 0 always gives true.
        return (value & bits) == bits;
    }

    public static int setBits(int value, int bits) {
        return value | bits;
    }

    public static int clearBits(int value, int bits) {
        return value & ~bits;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String safeString(String s) {
        return nullToEmpty(s);
    }

    public static int toInt(String s) {
        return parseIntOr(s, 0);
    }

    public static int parseIntOr(String s, int fallback) {
        try {
            // Null, blank and non-numeric text all give fallback because any exception is caught;
            // surrounding spaces are trimmed first.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer(nullToEmpty(a)).append(nullToEmpty(b)).append(nullToEmpty(c)).toString();
    }

    public static String join(String a, String b) {
        return concat(a, b, null);
    }

    public static String buildUrl(String scheme, String host, String port, String path) {
        // The parts are joined with no separators added, so any "://" or ":" must already be
        // inside them.
        return concat(scheme, host, port) + nullToEmpty(path);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    // free memory in kilobytes, as the proxy is told
    public static short getMemoryState() {
        // Shifting free bytes right by 10 gives kilobytes, capped at 32767 so the cast to short
        // cannot wrap.
        return (short) Math.min(Short.MAX_VALUE, Runtime.getRuntime().freeMemory() >> 10);
    }

    // the width the scroll bar takes from the page
    public static int getReservedHeight() {
        return View.SCROLLBAR;
    }

    public static byte[] toBytes(String s) {
        try {
            return nullToEmpty(s).getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return nullToEmpty(s).getBytes();
        }
    }

    public static String encode(String s, boolean utf8) {
        return UrlParser.encode(s, utf8 ? null : "");
    }

    public static String[] split(String s, String separator) {
        Vector parts = new Vector();
        int start = 0, index;
        // Every separator splits, so empty pieces are kept: "a,,b" gives three parts, and text
        // without the separator gives one.
        while ((index = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static byte[][] splitBytes(byte[] data, int size) {
        // Always at least one chunk, so empty data gives one empty chunk; 250 bytes at size 100
        // give chunks of 100, 100 and 50.
        int n = Math.max(1, (data.length + size - 1) / size);
        byte[][] chunks = new byte[n][];
        for (int i = 0; i < n; i++) {
            int len = Math.min(size, data.length - i * size);
            chunks[i] = new byte[len];
            System.arraycopy(data, i * size, chunks[i], 0, len);
        }
        return chunks;
    }

    // gzip-packs a document for the statistics server
    public static byte[] pack(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(out);
            zip.write(data);
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            // On failure the unpacked bytes are returned as they are, so the result alone does not
            // show whether it was packed.
            return data;
        }
    }

    public static byte[] readBytes(InputStream in, int length, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : chunk);
        byte[] buffer = new byte[chunk];
        int n;
        // A negative length reads until the stream ends; otherwise reading stops at exactly length
        // bytes, and a read of 0 or -1 ends it earlier.
        while ((length < 0 || out.size() < length)
                && (n = in.read(buffer, 0, length < 0 ? chunk : Math.min(chunk, length - out.size()))) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // "text/html; charset=UTF-8" gives { "text/html", "utf-8" }
    public static String[] parseContentType(String header) {
        String[] result = new String[2];
        if (header == null) {
            return result;
        }
        String[] parts = split(header, ";");
        // The media type is the text before the first ';', lowercased; a later charset= parameter
        // overrides an earlier one and loses its quotes.
        result[0] = parts[0].trim().toLowerCase();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toLowerCase().startsWith("charset=")) {
                String cs = p.substring(8).trim();
                // The length check keeps a lone quote character as it is instead of throwing.
                if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
                    cs = cs.substring(1, cs.length() - 1);
                }
                result[1] = cs.toLowerCase();
            }
        }
        return result;
    }

    // a form query of UTF-8 escapes, escaped again in the page's charset
    public static byte[] encodeForm(String query, String charset) {
        // With UTF-8 or no charset the query is already in the wanted form and is sent as it is.
        if (isEmpty(charset) || charset.equalsIgnoreCase("utf-8")) {
            return toBytes(query);
        }
        StringBuffer sb = new StringBuffer();
        String[] pairs = split(query, "&");
        try {
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                // Each name and value is unescaped, turned into bytes of the page's charset and
                // escaped again; a pair without '=' or an unsupported charset throws, and then the
                // whole query goes out unchanged.
                sb.append(i == 0 ? "" : "&").append(UrlParser.encode(UrlParser.decode(pairs[i].substring(0, eq)).getBytes(charset), null));
                sb.append('=').append(UrlParser.encode(UrlParser.decode(pairs[i].substring(eq + 1)).getBytes(charset), null));
            }
        } catch (Exception e) {
            return toBytes(query);
        }
        return toBytes(sb.toString());
    }

    // the names and values of the page's inputs whose kind is in kinds: 1 fields, 2 hidden, 4 postfields
    public static void getInputValues(String[][] out, Cell page, int kinds) {
        Vector names = new Vector(), values = new Vector();
        // Pairs already in out are kept ahead of the page's pairs, so calls can be chained.
        if (out[0] != null) {
            for (int i = 0; i < out[0].length; i++) {
                names.addElement(out[0][i]);
                values.addElement(out[1][i]);
            }
        }
        for (int i = 0; page != null && page.inputs != null && i < page.inputs.size(); i++) {
            String[] input = (String[]) page.inputs.elementAt(i);
            // Submit inputs get kind 0 and are never collected; any type besides hidden, postfield
            // and submit counts as a field; inputs with an empty name are skipped.
            int kind = "hidden".equals(input[0]) ? 2 : "postfield".equals(input[0]) ? 4 : "submit".equals(input[0]) ? 0 : 1;
            if ((kind & kinds) != 0 && notEmpty(input[1])) {
                names.addElement(input[1]);
                values.addElement(input[2]);
            }
        }
        out[0] = new String[names.size()];
        out[1] = new String[values.size()];
        names.copyInto(out[0]);
        values.copyInto(out[1]);
    }

    public static void getFormValues(String[][] out, Cell page) {
        getInputValues(out, page, 1);
    }

    public static void addHiddenValues(String[][] out, Cell page) {
        getInputValues(out, page, 2);
    }

    // the fields the proxy numbered, by their numbers
    public static void getPostValues(String[][] out, Cell page) {
        getInputValues(out, page, 7);
        int n = 0;
        for (int i = 0; i < out[0].length; i++) {
            // Keeps only pairs whose name parses to a non-zero number, compacting them in place;
            // names "3", "q", "0" keep only "3".
            if (toInt(out[0][i]) != 0) {
                out[0][n] = out[0][i];
                out[1][n++] = out[1][i];
            }
        }
        String[] names = new String[n], values = new String[n];
        System.arraycopy(out[0], 0, names, 0, n);
        System.arraycopy(out[1], 0, values, 0, n);
        out[0] = names;
        out[1] = values;
    }
}
