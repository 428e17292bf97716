/**
 * Holds one cookie and decides whether it goes with a request's host and path.
 */
final class Cookie {
    String name = null;
    String value = null;
    String domain = null;
    String path = "/";
    // milliseconds since the epoch; 0 lasts the session
    long expires = 0L;

    boolean matches(String host, String requestPath) {
        String h = host.indexOf(':') == -1 ? host : host.substring(0, host.indexOf(':'));
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        boolean domainOk = h.equalsIgnoreCase(d) || h.toLowerCase().endsWith("." + d.toLowerCase());
        return domainOk && (requestPath == null ? "/" : requestPath).startsWith(path);
    }
}
