/*
 * Starts the browser with no gateway process on a WML deck that the site answers only after 1.5 s.
 * While the load runs it checks the status line and progress. Once loaded it checks the first
 * card's title, text, links and layout, and that the browser switched to direct connections.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartPageTest {
    @Test
    public void theMidletOpensAWmlStartPageOnLoopback() throws Exception {
        TestSite site = new TestSite();
        site.page("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
                + "<wml><card id=\"one\" title=\"Hello &amp; welcome\"><p>First line<br/>second   line</p>"
                + "<p>See <a href=\"next.wml\">next</a> or <a href=\"/other.wml\">that</a>.</p></card>"
                + "<card id=\"two\" title=\"Hidden\"><p>Not shown</p></card></wml>");
        // The delay keeps the load running past the 1 s sleep below, so the status and progress
        // can be seen mid-load.
        site.delay = 1500;
        site.startBrowser("/deck.wml");
        Thread.sleep(1000);
        BrowserManager browser = WebClient.browser;
        assertTrue(browser.isStatusShown());
        // Either of the first two status messages is accepted, depending on how far the load has
        // got.
        assertTrue(browser.status, browser.status.equals(WebClient.statusMessages[0]) || browser.status.equals(WebClient.statusMessages[1]));
        assertTrue(browser.progress > 0);

        Cell page = TestSite.loaded();
        assertEquals(page, browser.getPage());
        assertEquals("Hello & welcome", page.title);
        // The title's &amp; is decoded, runs of spaces are collapsed, br starts a new line, and
        // the second card is not shown.
        assertEquals("First line\nsecond line\nSee |next| or |that|.", TestSite.text(page));
        assertEquals(2, page.links.size());
        assertEquals("next.wml", page.links.elementAt(0));
        // The link's line starts more than 2 pixels below the bottom of the first line, so the
        // paragraphs are spaced apart.
        assertTrue(page.itemY[page.itemOfLink(0)] > page.itemY[0] + page.itemHeights[0] + 2);
        assertEquals(site.url("/deck.wml"), page.url);
        assertTrue(!browser.isStatusShown());
        // no gateway answered, so connect() switched to direct connections and kept that
        assertEquals(1, SettingsStore.netMode);
    }
}
