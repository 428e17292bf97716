import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the network probe, the update check and the usage statistics, against the stand-in
public class ServicesTest {
    static TestSite site;
    static Process newer, same;
    static String newerGateway, sameGateway;
    static final List<String> log = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        site.page("/home.wml", "text/vnd.wap.wml", "<wml><card title=\"Home\"><p>home</p></card></wml>");
        same = TestSite.startGateway("6.3.3.28", log);
        // startGateway overwrites the gateway property, so it has to be read right after each
        // call.
        sameGateway = System.getProperty("gateway");
        newer = TestSite.startGateway("6.3.3.29", log);
        newerGateway = System.getProperty("gateway");
        site.startBrowser("/home.wml");
    }

    @AfterClass
    public static void stop() {
        newer.destroy();
        same.destroy();
    }

    static boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    /**
     * Sets the chosen gateway first, then finds the command whose long label is commandNames[9],
     * runs it as if the user chose it, and waits for the resulting page.
     */
    static Cell checkUpdate(String gateway) throws Exception {
        System.setProperty("gateway", gateway);
        for (Object c : WebClient.config.commands) {
            if (((Command) c).getLongLabel().equals(WebClient.commandNames[9])) {
                WebClient.config.commandAction((Command) c, WebClient.config);
            }
        }
        WebClient.browser.activeLoader.join(20000);
        return TestSite.loaded();
    }

    @Test
    public void theFirstStartProbesTheNetworkThenOpensTheStartPage() throws Exception {
        Cell page = TestSite.loaded();
        assertEquals("Home", page.title);
        // After a successful probe the browser shows networkMessages[6] as its only message.
        assertArrayEquals(new String[] { WebClient.networkMessages[6] }, WebClient.browser.message);
        // The first assign request has an empty sn because no serial has been issued yet.
        assertTrue(logged("assign: <assign sn=\"\""));
        assertEquals("proxy.portal.example:80", AppConfig.assignServer);
        // The gateway sends upd_interval=1, stored as 86,400,000 ms: 1 × 24 × 60 × 60 × 1000, one
        // day per unit.
        assertEquals(86400000L, SettingsStore.updateInterval);
    }

    @Test
    public void theUpdateCheckShowsWhatTheUpdateServerAnswered() throws Exception {
        TestSite.loaded();
        Cell page = checkUpdate(newerGateway);
        assertEquals(WebClient.updateMessages[6], page.title);
        assertTrue(TestSite.text(page).contains(WebClient.updateMessages[3]));
        assertEquals("ext:a:http://upd.portal.example:80/WebClient-6.3.3.29.jad", page.links.elementAt(0));
        assertTrue(logged("update check: ver=6.3.3.28, offering 6.3.3.29"));

        page = checkUpdate(sameGateway);
        // The same version gets upd_rst=0 from the gateway, and the page then shows
        // updateMessages[2].
        assertEquals(WebClient.updateMessages[2], TestSite.text(page));

        String url = AppConfig.updateUrl;
        // With no update address the check cannot run, so an error page titled with texts[0] is
        // expected. The address is put back before the assertions, so a failure does not leave it
        // empty for later tests.
        AppConfig.updateUrl = "";
        page = checkUpdate(newerGateway);
        AppConfig.updateUrl = url;
        assertTrue(page.title.startsWith(WebClient.texts[0]));
        assertTrue(TestSite.text(page).contains(WebClient.updateMessages[4]));
    }

    @Test
    public void theAutomaticCheckOpensAWindowOnlyForAnUpdate() throws Exception {
        TestSite.loaded();
        System.setProperty("gateway", sameGateway);
        // An automatic check (true) that finds no update must not switch views; the 1.5 s sleep
        // gives it time to finish.
        WebClient.config.checkUpdate(true);
        Thread.sleep(1500);
        assertSame(WebClient.browser, WebClient.activeView);
        System.setProperty("gateway", newerGateway);
        WebClient.config.checkUpdate(true);
        // Polls up to 100 times 50 ms, about 5 s, for the update window to replace the browser
        // view.
        for (int i = 0; i < 100 && WebClient.activeView == WebClient.browser; i++) {
            Thread.sleep(50);
        }
        assertNotSame(WebClient.browser, WebClient.activeView);
        assertEquals("ext:close_window", WebClient.activeView.getPage().links.elementAt(1));
        // Following the window's close link must bring the browser view back.
        WebClient.config.handleExternal(WebClient.browser, "ext:close_window", null, -1, null);
        assertSame(WebClient.browser, WebClient.activeView);
    }

    @Test
    public void twentyLoadsSendTheStatisticsAndClearThem() throws Exception {
        TestSite.loaded();
        System.setProperty("gateway", newerGateway);
        // Loads pages up to 30 times, stopping once the gateway logs a statistics upload; the test
        // expects one after twenty loads.
        for (int i = 0; i < 30 && !logged("statistics: "); i++) {
            site.open("/home.wml");
        }
        String port = site.url("").substring(17);
        // The gateway gunzips the upload and logs it. It must list this site's host:port and carry
        // a sync record with the serial and version 6.3.3.28.
        assertTrue(logged("<nv><n>127.0.0.1:" + port + "</n><v>"));
        assertTrue(logged("|<sync sn=\"" + AppConfig.serialNumber + "\" m_ver=\"6.3.3.28\""));
        // Gives the browser time to clear its counts after the upload; the saved stream must then
        // start with a count of 0.
        Thread.sleep(500);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PageLoader.saveStats(new DataOutputStream(bytes));
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())).readInt());
    }

    @Test
    public void theHitCountsAreSavedAndLoaded() throws Exception {
        // Starts from empty counts, so only the three hits recorded below are in the saved bytes.
        PageLoader.clearStats();
        PageLoader.recordHit("a.example", 0);
        PageLoader.recordHit("a.example", 0);
        PageLoader.recordHit("b.example", 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        PageLoader.saveStats(new DataOutputStream(saved));
        PageLoader.clearStats();
        PageLoader.loadStats(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        PageLoader.saveStats(new DataOutputStream(again));
        // Saving, clearing, loading and saving again must give the same bytes, so the load reads
        // exactly what the save writes.
        assertArrayEquals(saved.toByteArray(), again.toByteArray());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(again.toByteArray()));
        // The saved bytes start with 1, then the name a.example, then its count of 2.
        assertEquals(1, in.readInt());
        assertEquals("a.example", in.readUTF());
        assertEquals(2, in.readInt());
    }
}
