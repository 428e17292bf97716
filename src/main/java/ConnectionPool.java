/*
 * Keeps the browser's cookies in memory in one Vector, guarded by this object's lock. storeCookies
 * walks a response's headers, parses each Set-Cookie for the request's host with parseCookie and
 * passes it to addCookies, which replaces any cookie of the same name, domain and path.
 * getCookieHeader joins the live cookies that match a host and path, and applyCookies sends them
 * as the Cookie request header.
 */
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// the browser's cookie store
public final class ConnectionPool {
    private final Vector cookies = new Vector();

    // "name=value; Path=/; Domain=.example.com; Max-Age=60" as a server sent it for host
    public static Cookie parseCookie(String header, String host) {
        String[] parts = KeyMapping.split(header, ";");
        int eq = parts[0].indexOf('=');
        // No '=' or an empty name sets no cookie.
        if (eq <= 0) {
            return null;
        }
        Cookie cookie = new Cookie();
        cookie.name = parts[0].substring(0, eq).trim();
        cookie.value = parts[0].substring(eq + 1).trim();
        // Without a Domain attribute the domain is the host with any port removed.
        cookie.domain = host.indexOf(':') == -1 ? host : host.substring(0, host.indexOf(':'));
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int e = p.indexOf('=');
            String key = (e == -1 ? p : p.substring(0, e)).trim().toLowerCase();
            String val = e == -1 ? "" : p.substring(e + 1).trim();
            if (key.equals("path") && val.length() > 0) {
                cookie.path = val;
            } else if (key.equals("domain") && val.length() > 0) {
                cookie.domain = val;
                // a Domain that the host is not in sets no cookie
                if (!cookie.matches(host, cookie.path)) {
                    return null;
                }
            } else if (key.equals("max-age")) {
                // Max-Age in seconds becomes an absolute time in milliseconds; "0" expires at
                // once, so addCookies only removes the old cookie.
                cookie.expires = System.currentTimeMillis() + KeyMapping.toInt(val) * 1000L;
            }
        }
        return cookie;
    }

    public synchronized void storeCookies(String host, String path, HttpConnection connection) {
        try {
            String key;
            // The loop goes on while keys are not null, and i == 0 lets it pass a null key at the
            // first index. A failing header read ends it quietly.
            for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null || i == 0; i++) {
                if (key != null && key.equalsIgnoreCase("set-cookie")) {
                    Cookie cookie = parseCookie(connection.getHeaderField(i), host);
                    if (cookie != null) {
                        Vector one = new Vector();
                        one.addElement(cookie);
                        addCookies(one);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // a cookie replaces the one of the same name, domain and path; an expired one only removes it
    public synchronized void addCookies(Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Cookie c = (Cookie) list.elementAt(i);
            if (c == null) {
                continue;
            }
            // Walks backwards so a removal does not skip the next cookie.
            for (int j = cookies.size() - 1; j >= 0; j--) {
                Cookie old = (Cookie) cookies.elementAt(j);
                if (old.name.equals(c.name) && old.domain.equalsIgnoreCase(c.domain) && old.path.equals(c.path)) {
                    cookies.removeElementAt(j);
                }
            }
            // An expires of 0 means a cookie with no expiry, which is kept.
            if (c.expires == 0L || c.expires > System.currentTimeMillis()) {
                cookies.addElement(c);
            }
        }
    }

    public synchronized void removeHost(String host) {
        for (int j = cookies.size() - 1; j >= 0; j--) {
            Cookie c = (Cookie) cookies.elementAt(j);
            // Each cookie is matched against its own path, so only the host decides.
            if (c.matches(host, c.path)) {
                cookies.removeElementAt(j);
            }
        }
    }

    public synchronized String getCookieHeader(String host, String path) {
        StringBuffer sb = new StringBuffer();
        long now = System.currentTimeMillis();
        for (int j = 0; j < cookies.size(); j++) {
            Cookie c = (Cookie) cookies.elementAt(j);
            // Expired cookies are skipped but stay in the Vector; the header is null when no
            // cookie matches.
            if (c.matches(host, path) && (c.expires == 0L || c.expires > now)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.name).append('=').append(c.value);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public void applyCookies(String host, String path, HttpConnection connection) {
        String header = getCookieHeader(host, path);
        if (header != null) {
            try {
                // A failing setRequestProperty is ignored, and the request goes without cookies.
                connection.setRequestProperty("Cookie", header);
            } catch (Exception e) {
            }
        }
    }
}
