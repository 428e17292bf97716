import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// HTML pages through the stand-in of the operator's gateway and the maker's proxy
public class ProxyTest {
    static TestSite site;
    static Process gateway;
    /**
     * Every output line of the gateway process, appended by TestSite's reader thread while it
     * holds this list's lock; logged takes the same lock to read it.
     */
    static final List<String> log = new ArrayList<>();
    /**
     * The proxy address the gateway's assign answer hands out; a completed request sent to any
     * other proxy host is answered with a redirect naming this one.
     */
    static final String PROXY = "proxy.portal.example:80";

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        site.page("/plain.html", "text/html", "<html><head><title>Plain</title></head><body><p>through the <b>proxy</b></p>"
                + "<p><a href=\"form.html\">form</a></p></body></html>");
        // startGateway blocks until the process logs that it is listening, then sets the gateway
        // system property; startBrowser only supplies its unreachable default when that property
        // is unset, so this call must come before started.
        gateway = TestSite.startGateway("6.3.3.28", log);
        // Starts the browser on the page, waits until it is loaded, and dismisses the network
        // probe's message so later key presses reach the page.
        site.started("/plain.html");
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    /**
     * True when any logged line contains the text, so a test can assert what the gateway received
     * without knowing the line's position.
     */
    static boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    @Test
    public void anHtmlPageOpensThroughTheProxy() throws Exception {
        Cell page = TestSite.loaded();
        assertEquals("Plain", page.title);
        // TestSite.text joins items on one line with | and starts a new line with \n, so the bold
        // word is its own item on the first line and the link sits on the next.
        assertEquals("through the |proxy\nform", TestSite.text(page));
        // The gateway logs "proxy request url=..." only after it has joined all chunks of a
        // proxied request, so this shows the page went through the proxy.
        assertTrue(logged("proxy request url=" + site.url("/plain.html")));
        assertEquals(PROXY, AppConfig.assignServer);
        assertEquals("http://upd.portal.example:80/update", AppConfig.updateUrl);
    }

    @Test
    public void theSerialNumberPageInfoAndCookieOfTheProxyAreKeptAndSentBack() throws Exception {
        site.page("/c.html", "text/html", "<html><body><p>cookie page <a href=\"plain.html\">on</a></p></body></html>");
        Cell page = site.open("/c.html");
        String serial = AppConfig.serialNumber;
        // The gateway issues "SN" plus nine digits whenever the request has no serial or one
        // shorter than five characters, and sends it back as record 1.
        assertTrue(serial.startsWith("SN"));
        // Clearing the field and reloading the settings shows the serial was saved, not just held
        // in memory.
        AppConfig.serialNumber = "";
        SettingsStore.loadSettings();
        assertEquals(serial, AppConfig.serialNumber);
        // The exact text the gateway's describe produces for the next request: the stored serial,
        // no cookie field, and the pageinfo, ext and dn values that came back with this page.
        String sent = "serial=" + serial + " cookie=null pageinfo=" + page.pageInfo + " ext=" + AppConfig.extInfo + " dn=" + AppConfig.dn;
        assertTrue(page.pageInfo.startsWith("page-"));
        // Focuses the page's first link; pressing 5 then follows it, and the join waits up to 20 s
        // for that load.
        page.focusIndex = 0;
        TestSite.press(Canvas.KEY_NUM5);
        WebClient.browser.activeLoader.join(20000);
        assertTrue(logged(sent));
    }

    @Test
    public void aCookieFromTheProxyIsStoredForThePagesHost() throws Exception {
        // A 302 whose Set-Cookie has Path=/pl; that path is a prefix of /plain.html, so the cookie
        // applies when the store is asked about that page.
        site.pages.put("/set", new String[] { "302", "/plain.html", "who=me; Path=/pl" });
        site.open("/set");
        assertEquals("who=me", WebClient.config.cookieStore.getCookieHeader("127.0.0.1", "/plain.html"));
        // the cookie record of the proxy's answer takes the place of the host's cookies
        site.page("/cookie.html", "text/html", "<html><body><p>proxy cookie</p></body></html>", "Set-Cookie: by=proxy; Path=/");
        // TestSite sends the fourth element as a real Set-Cookie header; the gateway passes it on
        // as a "cookie" entry in its header table, and the assertion below expects it to replace
        // who=me for the host.
        site.open("/cookie.html");
        assertEquals("by=proxy", WebClient.config.cookieStore.getCookieHeader("127.0.0.1", "/plain.html"));
    }

    @Test
    public void aRedirectHeaderMovesTheLoaderToAnotherProxy() throws Exception {
        // Any proxy host other than PROXY makes the gateway answer with a header table holding
        // only redirect=PROXY; the page still loads, so the loader must retry at PROXY and save
        // that address back.
        AppConfig.assignServer = "proxy9.portal.example:80";
        Cell page = site.open("/plain.html");
        assertEquals("Plain", page.title);
        assertTrue(logged("redirect to " + PROXY));
        assertEquals(PROXY, AppConfig.assignServer);
    }

    @Test
    public void aLongFormGoesInChunksAndTheProxySendsItsFields() throws Exception {
        // Builds a value of 2,290 characters (word0 to word9 take 6 each, word10 to word99 take 7,
        // word100 to word299 take 8), ending in a space; the gateway joins chunks by request id
        // before it decodes them.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append("word").append(i).append(' ');
        }
        site.page("/form.html", "text/html", "<html><body><form method=\"post\" action=\"done.html\"><input name=\"t\" value=\"" + text
                + "\"/><input type=\"hidden\" name=\"h\" value=\"x\"/><input type=\"submit\" name=\"s\" value=\"Send\"/></form></body></html>");
        site.page("/done.html", "text/html", "<html><body><p>got it</p></body></html>");
        Cell page = site.open("/form.html");
        // Focuses the second focusable item and presses 5, which submits the form.
        page.focusIndex = 1;
        TestSite.press(Canvas.KEY_NUM5);
        WebClient.browser.activeLoader.join(20000);
        assertEquals("got it", TestSite.text(TestSite.loaded()));
        // method=1 marks a POST, and multipart is null because no multipart tag was sent. The
        // fields list alternates name and value, keeps the text's trailing space, and does not
        // include the submit button's pair.
        assertTrue(logged("url=" + site.url("/done.html") + " method=1 multipart=null fields=[t, " + text + ", h, x]"));
        // The gateway URL-encodes fields with URLEncoder, so spaces become + and the trailing
        // space gives the + before &h=x. TestSite logs the method, path, Cookie and Referer (both
        // null here) and then the body.
        String posted = "POST /done.html null null t=" + text.toString().trim().replace(" ", "+") + "+&h=x";
        // TestSite's handler threads append to requests under this same lock.
        synchronized (site.requests) {
            assertTrue(site.requests.contains(posted));
        }
    }
}
