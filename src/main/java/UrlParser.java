/*
 * Splits a url into scheme, host and path, and offers static helpers that work on url strings.
 * resolve parses the base with the constructor, then joins the relative part and cleans its path
 * with removeDots. encode and decode work on the bytes KeyMapping.toBytes gives, and getParam
 * decodes the value it finds. substitute fills WML variables and encodes them with form rules
 * unless told otherwise.
 */
import java.util.Hashtable;

public final class UrlParser {
    /**
     * Keeps the "://", so toUrl can join the three fields directly.
     */
    public String scheme = "http://";
    // "host" or "host:port"
    public String host = "";
    // the path with its query, starting with '/'
    public String path = "/";

    public UrlParser(String url) {
        this(url, false);
    }

    // normalize: characters that may not stand in an address are percent-encoded
    public UrlParser(String url, boolean normalize) {
        // A null url gives host "" and path "/".
        String rest = url == null ? "" : url.trim();
        int index = rest.indexOf("://");
        if (index != -1) {
            scheme = rest.substring(0, index + 3).toLowerCase();
            rest = rest.substring(index + 3);
        }
        index = firstOf(rest, "/?#");
        host = index == -1 ? rest : rest.substring(0, index);
        path = index == -1 ? "/" : rest.substring(index);
        // For example, "a.b?x=1" gives path "/?x=1", so the path always starts with '/'.
        if (path.startsWith("?") || path.startsWith("#")) {
            path = "/" + path;
        }
        // The fragment is dropped, so neither path nor toUrl returns it.
        int hash = path.indexOf('#');
        if (hash != -1) {
            path = path.substring(0, hash);
        }
        if (normalize) {
            // '%' is in the safe set, so escapes already in the path stay as they are; spaces and
            // non-ASCII bytes become escapes.
            path = encode(path, "/\\@#?%~!$^&*()_+-={}|[]:;,.'");
        }
    }

    /**
     * Returns the smallest index of any of the given characters in s, or -1 when none occurs.
     */
    private static int firstOf(String s, String chars) {
        int best = -1;
        for (int i = 0; i < chars.length(); i++) {
            int index = s.indexOf(chars.charAt(i));
            if (index != -1 && (best == -1 || index < best)) {
                best = index;
            }
        }
        return best;
    }

    public static String toUrl(UrlParser parser) {
        return parser.scheme + parser.host + parser.path;
    }

    // { "host:port", "/path?query" }
    public static String[] splitHostPath(String url) {
        UrlParser parser = new UrlParser(url);
        return new String[] { parser.host, parser.path };
    }

    public static String resolve(String base, String relative) {
        if (relative == null) {
            return null;
        }
        String rel = relative.trim();
        // a scheme stands before the first '/', '?' or '#': a "://" in a relative link's query makes no address of it
        if (base == null || firstOf(rel, ":") > 0 && firstOf(rel, ":") < firstOf(rel + "/", "/?#")) {
            return rel;
        }
        UrlParser parser = new UrlParser(base);
        String basePath = parser.path;
        if (rel.startsWith("//")) {
            return parser.scheme + rel.substring(2);
        }
        // An empty or fragment-only link keeps the base path and its query.
        if (rel.length() == 0 || rel.startsWith("#")) {
            return parser.scheme + parser.host + basePath + rel;
        }
        if (rel.startsWith("?")) {
            int q = basePath.indexOf('?');
            // A query-only link replaces the base's query and keeps its path.
            return parser.scheme + parser.host + (q == -1 ? basePath : basePath.substring(0, q)) + rel;
        }
        String path;
        if (rel.startsWith("/")) {
            path = rel;
        } else {
            // Takes the base path without its query up to its last '/'. For example, base
            // "/a/b.html?q" with "c.html" gives "/a/c.html".
            int q = basePath.indexOf('?');
            String dir = q == -1 ? basePath : basePath.substring(0, q);
            path = dir.substring(0, dir.lastIndexOf('/') + 1) + rel;
        }
        return parser.scheme + parser.host + removeDots(path);
    }

    // drops "." and resolves ".." segments of the path, leaving the query alone
    private static String removeDots(String path) {
        // Only the part before the first '?' or '#' is cleaned; the rest is appended unchanged.
        int q = firstOf(path, "?#");
        String query = q == -1 ? "" : path.substring(q);
        String[] segments = KeyMapping.split(q == -1 ? path : path.substring(0, q), "/");
        String[] out = new String[segments.length];
        int n = 0;
        for (int i = 1; i < segments.length; i++) {
            String s = segments[i];
            boolean last = i == segments.length - 1;
            // ".." removes the last kept segment, but never goes above the root. A "." or ".." at
            // the end leaves an empty last segment, so the result ends with '/'.
            if (s.equals("..")) {
                if (n > 0) {
                    n--;
                }
                if (last) {
                    out[n++] = "";
                }
            } else if (s.equals(".")) {
                if (last) {
                    out[n++] = "";
                }
            } else {
                out[n++] = s;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append('/').append(out[i]);
        }
        // When nothing is kept, the path is just "/".
        if (n == 0) {
            sb.append('/');
        }
        return sb.append(query).toString();
    }

    // percent-encodes the UTF-8 bytes of s; letters, digits, "-_.*" and the safe characters stay;
    // with no safe characters given, a space becomes '+' as in a form
    public static String encode(String s, String safe) {
        // A null string gives "".
        return s == null ? "" : encode(KeyMapping.toBytes(s), safe);
    }

    static String encode(byte[] bytes, String safe) {
        StringBuffer sb = new StringBuffer(bytes.length + 8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            char c = (char) b;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1
                    || b < 128 && safe != null && safe.indexOf(c) != -1) {
                sb.append(c);
            } else if (c == ' ' && safe == null) {
                sb.append('+');
            } else {
                // 0x100|b always gives three hex digits, and the first is dropped. For example, b
                // = 0x0A gives "10a", which becomes "%0A".
                sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return sb.toString();
    }

    public static String decode(String s) {
        // Three bytes per char is enough, since the code below writes at most three for one
        // character.
        byte[] out = new byte[s.length() * 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // a '%' that two hex digits do not follow is kept as it is
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
                out[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else if (c > 0x7F) {
                // a character beyond ASCII goes in as its UTF-8 bytes
                byte[] bytes = KeyMapping.toBytes(String.valueOf(c));
                System.arraycopy(bytes, 0, out, n, bytes.length);
                n += bytes.length;
            } else {
                // '+' becomes a space, undoing encode's form rule.
                out[n++] = (byte) (c == '+' ? ' ' : c);
            }
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return new String(out, 0, n);
        }
    }

    /**
     * A url without '?' is searched whole as a query. Pairs without '=' are skipped, the first
     * exact name match wins, and its value is decoded.
     */
    public static String getParam(String name, String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        String[] pairs = KeyMapping.split(q == -1 ? url : url.substring(q + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq != -1 && pairs[i].substring(0, eq).equals(name)) {
                return decode(pairs[i].substring(eq + 1));
            }
        }
        return null;
    }

    // WML variables: "$(name)", "$(name:e)", "$(name:n)" and "$name" take their values, "$$" is '$'
    public static String substitute(String url, Hashtable values) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < url.length()) {
            char c = url.charAt(i);
            // A '$' at the very end is kept as it is.
            if (c != '$' || i + 1 >= url.length()) {
                sb.append(c);
                i++;
                continue;
            }
            if (url.charAt(i + 1) == '$') {
                sb.append('$');
                i += 2;
                continue;
            }
            String name;
            String conv = "";
            int end;
            if (url.charAt(i + 1) == '(') {
                end = url.indexOf(')', i);
                // A "$(" with no ')' after it keeps the '$' and goes on scanning with the next
                // character.
                if (end == -1) {
                    sb.append(c);
                    i++;
                    continue;
                }
                name = url.substring(i + 2, end);
                end++;
                // The conversion after ':' is lower-cased, so ":N" counts as ":n".
                int colon = name.indexOf(':');
                if (colon != -1) {
                    conv = name.substring(colon + 1).toLowerCase();
                    name = name.substring(0, colon);
                }
            } else {
                end = i + 1;
                // A bare name runs over digits, '_' and any character whose upper and lower case
                // differ.
                while (end < url.length() && (Character.isDigit(url.charAt(end)) || url.charAt(end) == '_'
                        || Character.toLowerCase(url.charAt(end)) != Character.toUpperCase(url.charAt(end)))) {
                    end++;
                }
                name = url.substring(i + 1, end);
            }
            String value = (String) values.get(name.trim());
            // An unknown variable adds nothing.
            if (value != null) {
                // Conversions starting with "n" or "u" insert the raw value. Any other, or none,
                // encodes it with form rules, so "a b" becomes "a+b".
                sb.append(conv.startsWith("n") || conv.startsWith("u") ? value : encode(value, null));
            }
            i = end;
        }
        return sb.toString();
    }
}
