/*
 * Serves one page of each markup kind and checks how it is parsed by its content type. The checks
 * cover the title, the text as TestSite.text joins it, item styles, links, positions and the card
 * shown. The cases are XHTML with entities, a comment, style and script; text/html that opens with
 * an XML declaration; markup that is malformed or breaks off; and WML in iso-8859-1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// pages parsed as the loader hands them on, by their content type
public class PageParseTest {
    static TestSite site;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        site.page("/start.wml", "text/vnd.wap.wml", "<wml><card title=\"Start\"><p>start</p></card></wml>");
        site.started("/start.wml");
    }

    @Test
    public void xhtmlPageShowsTitleTextHeadingAndLinks() throws Exception {
        site.page("/p.xhtml", "application/xhtml+xml; charset=utf-8", "<?xml version=\"1.0\"?><html><head><title>X &#38; Y</title>"
                + "<style>p {color: red}</style><script>var a = '<p>no</p>';</script></head><body><h1>Big</h1>"
                + "<p>One <!-- gone --> two<br/><a href=\"a.html\">link</a></p><div>caf&#233; &lt;ok&gt;</div></body></html>");
        Cell page = site.open("/p.xhtml");
        assertEquals("X & Y", page.title);
        // The style and script bodies and the comment are dropped; &#233; becomes é, and &lt; and
        // &gt; become brackets.
        assertEquals("Big\nOne two\nlink\ncaf\u00e9 <ok>", TestSite.text(page));
        // Item 0, the h1 heading, is drawn bold.
        assertTrue((page.itemStyles[0] & Cell.BOLD) != 0);
        assertEquals("a.html", page.links.elementAt(0));
    }

    @Test
    public void textHtmlIsParsedAsXhtmlWhenItStartsWithAnXmlDeclaration() throws Exception {
        site.page("/x.html", "text/html", "\r\n<?xml version=\"1.0\"?><html><body><p>declared <b>xml</b></p></body></html>");
        Cell page = site.open("/x.html");
        // The expected text puts | between the plain words and the bold item.
        assertEquals("declared |xml", TestSite.text(page));
    }

    @Test
    public void brokenMarkupKeepsTheRestOfThePage() throws Exception {
        site.page("/cut.xhtml", "application/xhtml+xml", "<html><head><script>for (i=0;i<n;i++) {}</script></head><body>"
                + "<p>a &#xZZ; b &#x41;</p><p>x < 5 isn't</p><ul><li>one<li>two</ul><p>end <");
        Cell page = site.open("/cut.xhtml");
        // &#xZZ; shows as ?, &#x41; as A, a lone < before a space stays as text, and the tag cut
        // off at the end is dropped.
        assertEquals("a ? b A\nx < 5 isn't\none\ntwo\nend ", TestSite.text(page));
        // Both list items start at the same x, even though the first li is never closed.
        assertEquals(page.itemX[2], page.itemX[3]);
    }

    @Test
    public void wmlShowsTheFirstCardInItsCharset() throws Exception {
        site.page("/l.wml", "text/vnd.wap.wml; charset=iso-8859-1", "<wml><template><do type=\"prev\"><prev/></do></template>"
                + "<card id=\"a\" title=\"A\"><p align=\"center\">\u00e9t\u00e9</p></card><card id=\"b\"><p>b</p></card></wml>");
        Cell page = site.open("/l.wml");
        assertEquals("A", page.title);
        // The iso-8859-1 bytes decode to été, and neither the template nor the second card adds to
        // the text.
        assertEquals("\u00e9t\u00e9", TestSite.text(page));
    }
}
