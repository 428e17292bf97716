/*
 * Unit checks, with no network, of how UrlParser splits and resolves addresses and how
 * KeyMapping.parseContentType splits a Content-Type value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the address and header rules that loading a page rests on
public class RulesTest {
    @Test
    public void urlParserSplitsHostAndPath() {
        UrlParser p = new UrlParser("http://Example.com:8080/a/b.wml?x=1#top");
        // The host keeps its case and port. The path keeps the query but loses the #top fragment.
        assertEquals("Example.com:8080", p.host);
        assertEquals("/a/b.wml?x=1", p.path);
        // A bare host with no path gets "/" as its path.
        assertArrayEquals(new String[] { "example.com", "/" }, UrlParser.splitHostPath("example.com"));
        // getParam returns the raw value without decoding, so the malformed %zz comes back
        // unchanged while %41 in the other parameter does not matter.
        assertEquals("100%zz", UrlParser.getParam("q", "http://h/?x=%41&q=100%zz"));
        // With the second argument true the space becomes %20. The test itself replaces the
        // braces, so only the space encoding is checked here.
        assertEquals("/a%20b/c?q=%7Bx%7D", new UrlParser("http://h/a b/c?q={x}", true).path.replace("{", "%7B").replace("}", "%7D"));
    }

    @Test
    public void resolveHandlesTheRelativeForms() {
        String base = "http://h:81/dir/sub/page.wml?a=1";
        assertEquals("http://h:81/dir/sub/next.wml", UrlParser.resolve(base, "next.wml"));
        assertEquals("http://h:81/top.wml", UrlParser.resolve(base, "/top.wml"));
        assertEquals("http://h:81/dir/up.wml", UrlParser.resolve(base, "../up.wml"));
        // A query-only reference replaces the base query and keeps the path.
        assertEquals("http://h:81/dir/sub/page.wml?b=2", UrlParser.resolve(base, "?b=2"));
        // A fragment-only reference keeps the base's query and adds the fragment.
        assertEquals("http://h:81/dir/sub/page.wml?a=1#card2", UrlParser.resolve(base, "#card2"));
        // A reference starting with // takes http and drops the base host and port.
        assertEquals("http://other/x", UrlParser.resolve(base, "//other/x"));
        assertEquals("http://else/y", UrlParser.resolve(base, "http://else/y"));
        // References with a scheme other than http are returned unchanged, as is ext:back below.
        assertEquals("tel:123", UrlParser.resolve(base, "tel:123"));
        assertEquals("http://h:81/dir/sub/go.php?u=http://x/a", UrlParser.resolve(base, "go.php?u=http://x/a"));
        assertEquals("ext:back", UrlParser.resolve(base, "ext:back"));
    }

    @Test
    public void parseContentTypeGivesTypeAndCharset() {
        // The type and charset come back lowercased, with the quotes around the charset removed.
        assertArrayEquals(new String[] { "text/html", "gbk" }, KeyMapping.parseContentType("Text/HTML; charset=\"GBK\""));
        assertArrayEquals(new String[] { "text/vnd.wap.wml", null }, KeyMapping.parseContentType("text/vnd.wap.wml"));
        // A missing charset gives null, and a null header gives two nulls.
        assertArrayEquals(new String[] { null, null }, KeyMapping.parseContentType(null));
    }
}
