/*
 * Drives the browser end to end against a local TestSite. Each test registers pages by path,
 * content type and body, then opens them or presses keys as a user would, and checks the resulting
 * Cell and the request log the site keeps. The class setup registers a WML deck linking to an
 * XHTML page and starts the browser on the deck. Every test shares the one static browser, so its
 * history, cookies, settings and current page carry over from test to test. After a key press or a
 * navigate call, the tests join the active PageLoader before reading TestSite.loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowsingTest {
    static TestSite site;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        // The card holds two links: a plain a to x.wml and an anchor whose go leads to b.xhtml, so
        // focus index 1 is the way to page B.
        site.page("/a.wml", "text/vnd.wap.wml", "<wml><card title=\"A\"><p><a href=\"x.wml\">x</a><br/>"
                + "<anchor>to B<go href=\"b.xhtml\"/></anchor></p></card></wml>");
        site.page("/b.xhtml", "application/xhtml+xml", "<html><head><title>B</title></head><body><p>page b</p></body></html>");
        site.started("/a.wml");
    }

    @Test
    public void aLinkIsFollowedWithTheKeysAndBackAndForwardReturn() throws Exception {
        Cell a = site.open("/a.wml");
        // Two KEY_NUM8 presses are expected to leave focus on link 1, the anchor to b.xhtml.
        TestSite.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(1, a.focusIndex);
        // KEY_NUM5 fires the focused link through the active loader, and join waits up to ten
        // seconds for it to finish.
        TestSite.press(Canvas.KEY_NUM5);
        WebClient.browser.activeLoader.join(10000);
        Cell b = TestSite.loaded();
        assertEquals("B", b.title);
        assertEquals(site.url("/b.xhtml"), b.url);
        // The newest record must start with GET, the path, null where a cookie would stand and
        // a.wml as referer, so a followed link sends the page it came from.
        assertTrue(site.requests.get(site.requests.size() - 1).startsWith("GET /b.xhtml null " + site.url("/a.wml")));
        // KEY_NUM7 goes back and KEY_NUM9 forward; assertSame requires the very same Cell objects
        // to be shown again.
        TestSite.press(Canvas.KEY_NUM7);
        assertSame(a, WebClient.browser.getPage());
        TestSite.press(Canvas.KEY_NUM9);
        assertSame(b, WebClient.browser.getPage());
    }

    @Test
    public void aCardLinkShowsThatCardOfTheDeck() throws Exception {
        site.page("/deck.wml", "text/vnd.wap.wml", "<wml><card id=\"one\" title=\"One\"><p><a href=\"#two\">two</a></p></card>"
                + "<card id=\"two\" title=\"Two\"><p>card two</p></card></wml>");
        // A fragment in the address picks the card by its id; without one, the deck's first card
        // shows.
        assertEquals("Two", site.open("/deck.wml#two").title);
        assertEquals("One", site.open("/deck.wml").title);
        // Even a link to a card of the same deck goes through the active loader, so it is joined
        // like any other load.
        TestSite.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        WebClient.browser.activeLoader.join(10000);
        Cell two = TestSite.loaded();
        assertEquals("Two", two.title);
        assertEquals("card two", TestSite.text(two));
    }

    @Test
    public void aRedirectIsFollowedAndItsCookieSentBack() throws Exception {
        // The raw entry for /r gives a 302 status, the target /landing.wml and a cookie sid=42,
        // which the following request is expected to carry.
        site.pages.put("/r", new String[] { "302", "/landing.wml", "sid=42; Path=/" });
        site.page("/landing.wml", "text/vnd.wap.wml", "<wml><card title=\"Landed\"><p>ok</p></card></wml>", "Set-Cookie: ad=1; Domain=example.com");
        assertEquals("Landed", site.open("/r").title);
        // The redirected request already sends sid=42, so the cookie from the 302 answer is stored
        // before its target is asked for.
        assertTrue(site.requests.get(site.requests.size() - 1).startsWith("GET /landing.wml sid=42 "));
        // a cookie for a domain the host is not in is not kept
        assertNull(WebClient.config.cookieStore.getCookieHeader("example.com", "/"));
        // A request to another path on the same host still sends sid=42, since that cookie was set
        // with Path=/.
        site.open("/b.xhtml");
        assertTrue(site.requests.get(site.requests.size() - 1).startsWith("GET /b.xhtml sid=42 "));
    }

    @Test
    public void errorsShowTheErrorPage() throws Exception {
        // a 404 is asked again, then handed to the proxy, which cannot be reached here
        Cell page = site.open("/missing");
        assertTrue(page.title.startsWith("Error"));
        // Line breaks are removed before the search, so the address still matches if the page text
        // splits it.
        assertTrue(TestSite.text(page).replace("\n", "").contains(site.url("/missing")));
        // with the site's own server as the gateway, the proxy's request too gets an error status
        System.setProperty("gateway", site.url("").substring(7));
        page = site.open("/gone");
        // The gateway is set back to port 1 right after this load, so later tests do not send
        // proxy requests to the site.
        System.setProperty("gateway", "127.0.0.1:1");
        // The site must have received a POST to /, which is the request handed to the gateway.
        assertTrue(site.requests.toString().contains("POST / "));
        assertTrue(page.title.startsWith("Error") && TestSite.text(page).replace("\n", "").contains(site.url("/gone")));
        // the failed proxy left the browser in gateway mode; no gateway answers here
        SettingsStore.netMode = 1;
        WebClient.browser.navigate("http://127.0.0.1:1/nothing", null);
        WebClient.browser.activeLoader.join(20000);
        assertTrue(TestSite.loaded().title.startsWith("Error"));
    }

    @Test
    public void aGzipBodyIsInflated() throws Exception {
        // The gzip: prefix on the type serves the body compressed; the title and text must still
        // come out as written.
        site.page("/z.wml", "gzip:text/vnd.wap.wml", "<wml><card title=\"Zipped\"><p>inflated text</p></card></wml>");
        Cell page = site.open("/z.wml");
        assertEquals("Zipped", page.title);
        assertEquals("inflated text", TestSite.text(page));
    }

    @Test
    public void refreshesAndTimersLoadTheNextPageAfterTheirDelay() throws Exception {
        // A meta refresh to b.xhtml after 1 s, and a WML card whose timer sends it to a.wml; in
        // WML the timer value counts tenths of a second.
        site.page("/m.xhtml", "application/xhtml+xml", "<html><head><meta http-equiv=\"refresh\" content=\"1; url='b.xhtml'\"/>"
                + "</head><body><p>wait</p></body></html>");
        site.page("/t.wml", "text/vnd.wap.wml", "<wml><card title=\"T\" ontimer=\"a.wml\"><timer value=\"10\"/><p>soon</p></card></wml>");
        long start = System.currentTimeMillis();
        WebClient.browser.navigate(site.url("/m.xhtml"), null);
        PageLoader loader = WebClient.browser.activeLoader;
        // Polls every 20 ms, up to 3 s, until the waiting page is shown; the loader captured after
        // navigate must by then hold b.xhtml as its url.
        while (!"wait".equals(TestSite.text(WebClient.browser.getPage())) && System.currentTimeMillis() - start < 3000) {
            Thread.sleep(20);
        }
        assertEquals("wait", TestSite.text(WebClient.browser.getPage()));
        assertEquals(site.url("/b.xhtml"), loader.url);
        loader.join(10000);
        assertEquals("B", TestSite.loaded().title);
        // At least 1000 ms must have passed since navigate, so the 1 s delay was kept before B was
        // loaded.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        WebClient.browser.navigate(site.url("/t.wml"), null);
        WebClient.browser.activeLoader.join(10000);
        assertEquals("A", TestSite.loaded().title);
        // b.xhtml is opened first, so finding A afterwards shows that the t:slp:1| address loaded
        // it, not the page the timer left.
        site.open("/b.xhtml");
        WebClient.browser.navigate("t:slp:1|" + site.url("/a.wml"), null);
        WebClient.browser.activeLoader.join(10000);
        assertEquals("A", TestSite.loaded().title);
    }
}
