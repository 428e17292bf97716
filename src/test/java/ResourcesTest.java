/*
 * Checks that images and style sheets named by a page are fetched after it and placed into its
 * layout. start serves a 400x40 PNG, a style sheet, an XHTML page that uses both, a 302 to the PNG
 * and a WML blank page, then starts the browser on the blank page. settle waits for a page's first
 * resource loader, and itemOf finds a text item. The tests read positions, sizes and colours from
 * Cell's parallel item arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    static TestSite site;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        // A black 400-pixel-wide image, so the test can check that it is scaled to fit the
        // viewport.
        BufferedImage png = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        // The PNG bytes travel in a String decoded as ISO-8859-1. The charset in the content type
        // makes TestSite encode them back with the same charset, which returns the original bytes.
        site.page("/wide.png", "image/png; charset=iso-8859-1", new String(bytes.toByteArray(), "ISO-8859-1"));
        site.page("/s.css", "text/css", "p.note { color: #f00 } /* a comment */ #x, .y { background-color: yellow }");
        site.page("/wrap.xhtml", "application/xhtml+xml", "<html><body><p>aa <img src=\"wide.png\"/> after<link rel=\"stylesheet\" href=\"s.css\"/> more</p></body></html>");
        // A redirect with a Set-Cookie, used by the styled page's img so that an image is reached
        // through a 302.
        site.pages.put("/moved.png", new String[] { "302", "/wide.png", "a=1" });
        site.page("/blank.wml", "text/vnd.wap.wml", "<wml><card><p>blank</p></card></wml>");
        site.started("/blank.wml");
    }

    /**
     * Waits up to 10 s for the page's first resource loader and fails if it is still running, so
     * the later checks see the finished layout.
     */
    static Cell settle(Cell page) throws Exception {
        PageLoader resources = (PageLoader) page.resources.elementAt(0);
        resources.join(10000);
        assertFalse(resources.isAlive());
        return page;
    }

    /**
     * Returns the index of the first TEXT item equal to text, or throws an AssertionError naming
     * it, so a missing item fails the test with that text.
     */
    static int itemOf(Cell page, String text) {
        for (int i = 0; i < page.itemCount; i++) {
            if (page.itemKinds[i] == Cell.TEXT && page.texts.elementAt(page.itemOffsets[i]).equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void imagesAndStyleSheetsOfAPageArriveInIt() throws Exception {
        site.page("/styled.xhtml", "application/xhtml+xml", "<html><head><link rel=\"stylesheet\" href=\"s.css\"/>"
                + "<style>h1 { color: rgb(0, 0, 255) }</style></head><body><h1>Title</h1><p>before</p><p><img src=\"moved.png\" alt=\"wide\"/></p>"
                + "<p class=\"note\">red</p><p id=\"x\" style=\"color: #00ff00\">green</p></body></html>");
        Cell page = settle(site.open("/styled.xhtml"));
        int image = 0;
        while (page.itemKinds[image] != Cell.IMAGE) {
            image++;
        }
        // A loaded image is kept as an Image; the broken-image test shows that a failed one
        // becomes a String array instead.
        assertTrue(page.images.elementAt(page.itemOffsets[image]) instanceof Image);
        // The 400-pixel image must come out no wider than the viewport width,
        // AppConfig.viewport[2].
        assertTrue(page.itemWidths[image] <= AppConfig.viewport[2]);
        // The image's bottom must match the "red" item's itemY minus half its height and 2 more
        // pixels, within 2, so the image pushed the lines after it down by its full height.
        assertEquals(page.itemY[image] + page.itemHeights[image], page.itemY[itemOf(page, "red")] - page.itemHeights[itemOf(page, "red")] / 2 - 2, 2);
        // Blue from rgb() in the page's own style element.
        assertEquals(0x0000FF, page.itemColors[itemOf(page, "Title")]);
        // No rule matches this paragraph, so its colour stays -1.
        assertEquals(-1, page.itemColors[itemOf(page, "before")]);
        // From the class rule p.note in s.css.
        assertEquals(0xFF0000, page.itemColors[itemOf(page, "red")]);
        // The inline style gives the text colour.
        assertEquals(0x00FF00, page.itemColors[itemOf(page, "green")]);
        // The background comes from the #x, .y rule, with yellow read as 0xFFFF00.
        assertEquals(0xFFFF00, page.itemBackgrounds[itemOf(page, "green")]);
        // the image arrives while its line is still laid out (the parser waits for the style sheet): the text
        // it pushes to the next line goes on there
        page = settle(site.open("/wrap.xhtml"));
        // text() skips the image item, so the words before it end the first line and the words
        // pushed after it open the second.
        assertEquals("aa \n after more", TestSite.text(page));
    }

    @Test
    public void styleSheetRulesApplyByElementClassAndId() {
        StyleSheet css = new StyleSheet();
        css.parse("p { color: black; background: #abc } .a { color: white } p#i { color: navy } div p { color: red }");
        // colors(...)[1] is the background; the short form #abc is read as 0xAABBCC.
        assertEquals(0xAABBCC, css.colors("p", null, null, null)[1]);
        // The class "b" matches no rule, so p's black stands. The "div p" rule never turns p red,
        // because colors takes no ancestor argument.
        assertEquals(0x000000, css.colors("p", "b", null, null)[0]);
        // A space-separated class list matches .a because it contains a.
        assertEquals(0xFFFFFF, css.colors("p", "b a", null, null)[0]);
        // p#i gives navy 0x000080 over .a's white.
        assertEquals(0x000080, css.colors("p", "a", "i", null)[0]);
        // The inline style's grey, 0x808080, wins over every sheet rule.
        assertEquals(0x808080, css.colors("p", "a", "i", "color: grey")[0]);
        // No rule for span, so the colour is -1.
        assertEquals(-1, css.colors("span", null, null, null)[0]);
    }

    @Test
    public void anImageThatFailsKeepsItsAltText() throws Exception {
        site.page("/broken.xhtml", "application/xhtml+xml", "<html><body><p><img src=\"nothing.png\" alt=\"missing\"/></p></body></html>");
        Cell page = settle(site.open("/broken.xhtml"));
        // A failed image keeps its IMAGE item. Its images entry is a String array with the alt
        // text at index 1.
        assertEquals(Cell.IMAGE, page.itemKinds[0]);
        assertEquals("missing", ((String[]) page.images.elementAt(page.itemOffsets[0]))[1]);
    }

    @Test
    public void leavingThePageStopsItsResources() throws Exception {
        site.page("/slow.xhtml", "application/xhtml+xml", "<html><body><p><img src=\"a.png\" alt=\"a\"/><img src=\"b.png\" alt=\"b\"/></p></body></html>");
        // Both image paths contain ".png", so TestSite holds each answer for 1.5 s. TestSite
        // records a request before the delay, so a request already sent is counted even though its
        // answer has not come.
        site.delayed = ".png";
        site.delay = 1500;
        Cell page = site.open("/slow.xhtml");
        // Leaving the page at once is expected to stop its resource loader before it asks for the
        // second image, which leaves exactly one image request.
        site.open("/blank.wml");
        settle(page);
        // Reset so the later tests are not slowed by the delay.
        site.delay = 0;
        int images = 0;
        for (String request : site.requests) {
            images += request.indexOf("/a.png") != -1 || request.indexOf("/b.png") != -1 ? 1 : 0;
        }
        assertEquals(site.requests.toString(), 1, images);
    }
}
