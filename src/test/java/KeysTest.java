/*
 * Checks the browser's key handling: the shortcut editor MenuCanvas, the key table it saves and
 * reloads, KeyCanvas.translateKeyFor, pointer input on a turned screen, and repeats while a key is
 * held. Tests read an action's code from MenuCanvas.entries, press keys on the editor or the
 * browser canvas, and check the page, focus or scroll that results. The key table is static, so a
 * binding saved in one test stays in force for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
    static TestSite site;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        site.page("/a.wml", "text/vnd.wap.wml", "<wml><card title=\"A\"><p>text <a href=\"b.wml\">to b</a></p></card></wml>");
        site.page("/b.wml", "text/vnd.wap.wml", "<wml><card title=\"B\"><p>b</p></card></wml>");
        site.started("/a.wml");
    }

    static MenuCanvas openShortcuts() throws Exception {
        for (Object c : WebClient.config.commands) {
            // Fires the command whose long label is commandNames[11] on the browser canvas, then
            // expects a MenuCanvas to be shown.
            if (((Command) c).getLongLabel().equals(WebClient.commandNames[11])) {
                WebClient.config.commandAction((Command) c, WebClient.config);
            }
        }
        return (MenuCanvas) TestSite.shown(MenuCanvas.class);
    }

    static void menu(MenuCanvas menu, int type, String label) {
        menu.commandAction(new Command(label, type, 1), menu);
    }

    static short code(String name) {
        for (Object e : MenuCanvas.entries) {
            if (((Object[]) e)[0].equals(name)) {
                // Each entry is an Object[] of a name and a short[], and slot 1 of that array is
                // read as the action's key code.
                return ((short[]) ((Object[]) e)[1])[1];
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void backGetsAnotherKeyThatWorksNowAndAfterTheSettingsAreLoadedAgain() throws Exception {
        MenuCanvas menu = openShortcuts();
        // Seven DOWN presses reach the row that then receives # followed by 3.
        for (int i = 0; i < 7; i++) {
            menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        }
        menu.keyPressed('#');
        menu.keyPressed('3');
        // Back must now hold -1051, the code for # then 3, while Previous Tab holds KEY_NUM7.
        assertEquals(-1051, code("Back"));
        assertEquals(Canvas.KEY_NUM7, code("Previous Tab "));
        menu(menu, Command.OK, "OK");
        TestSite.shown(AppConfig.class);
        // After OK, Back's command label shows its new key as (#3).
        assertTrue(WebClient.config.commands.stream().anyMatch(c -> ((Command) c).getLabel().equals("Back (#3)")));

        Cell a = site.open("/a.wml");
        site.open("/b.wml");
        // # then 3 must return to the very same Cell a. Then 9 goes forward to B, and 7 no longer
        // goes back.
        TestSite.press('#', '3');
        assertSame(a, WebClient.browser.getPage());
        TestSite.press('9', '7');
        assertEquals("B", WebClient.browser.getPage().title);

        MenuCanvas.entries = null;
        // Clearing the static table makes ensureLoaded read it again, and the saved binding for
        // Back must come back.
        MenuCanvas.ensureLoaded();
        assertEquals(-1051, code("Back"));
        TestSite.press('#', '3');
        assertSame(a, WebClient.browser.getPage());
    }

    @Test
    public void defaultRestoresTheTableAndCancelTheSavedOne() throws Exception {
        MenuCanvas menu = openShortcuts();
        // Default restores the table, so Back is on KEY_NUM7 again; the edits that follow are
        // dropped by Cancel.
        menu(menu, Command.HELP, "Default");
        assertEquals(Canvas.KEY_NUM7, code("Back"));
        // Pressing 0 on the current row, Start Page, binds it to KEY_NUM0, and indexToCode maps
        // the key 0 to that code.
        menu.keyPressed('0');
        assertEquals(Canvas.KEY_NUM0, code("Start Page"));
        assertEquals(Canvas.KEY_NUM0, MenuCanvas.indexToCode('0', false));
        // Giving Start Page the 8 moves Move Down, which held 8, onto 0, so the two keys swap.
        menu.keyPressed('8');
        assertEquals(Canvas.KEY_NUM8, code("Start Page"));
        assertEquals(Canvas.KEY_NUM0, code("Move Down"));
        menu(menu, Command.CANCEL, "Cancel");
        TestSite.shown(AppConfig.class);
        // Cancel brings back the table saved before the editor opened, where Start Page is on 0.
        assertEquals(Canvas.KEY_NUM0, code("Start Page"));
        assertEquals(Canvas.KEY_NUM0, MenuCanvas.indexToCode('0', false));
        assertArrayEquals(new char[] { '#', '0' }, MenuCanvas.charsForKeyCode((short) 2));
    }

    @Test
    public void translateKeyGivesTheBrowsersKeyNames() {
        AppConfig c = WebClient.config;
        // UP, LEFT, RIGHT, DOWN and FIRE map to 1, 2, 5, 6 and 8; the digit, # and negative codes
        // pass through unchanged.
        assertEquals(1, KeyCanvas.translateKeyFor(c, c.getKeyCode(Canvas.UP)));
        assertEquals(6, KeyCanvas.translateKeyFor(c, c.getKeyCode(Canvas.DOWN)));
        assertEquals(2, KeyCanvas.translateKeyFor(c, c.getKeyCode(Canvas.LEFT)));
        assertEquals(5, KeyCanvas.translateKeyFor(c, c.getKeyCode(Canvas.RIGHT)));
        assertEquals(8, KeyCanvas.translateKeyFor(c, c.getKeyCode(Canvas.FIRE)));
        assertEquals('7', KeyCanvas.translateKeyFor(c, '7'));
        assertEquals('#', KeyCanvas.translateKeyFor(c, '#'));
        assertEquals(-6, KeyCanvas.translateKeyFor(c, -6));
        assertEquals(-7, KeyCanvas.translateKeyFor(c, -7));
    }

    @Test
    public void aTurnedScreenMapsThePointerBackForBothTurns() throws Exception {
        Cell a = site.open("/a.wml");
        AppConfig c = WebClient.config;
        // k is the item index of the first link. It is read again after each call, since the page
        // is laid out anew.
        int k = a.itemOfLink(0);
        for (int turn = 0; turn < 2; turn++) {
            // After each call SettingsStore.rotation must equal the loop count: 0 after the first
            // call, 1 after the second.
            c.runAction(-1019);
            assertEquals(turn, SettingsStore.rotation);
            a = TestSite.loaded();
            k = a.itemOfLink(0);
            c.repaint();
            c.serviceRepaints();
            // The link's point in page coordinates, two pixels inside its item, with viewport[1]
            // as the page's top and scrollY subtracted.
            int px = a.itemX[k] + 2, py = AppConfig.viewport[1] + a.itemY[k] - a.scrollY + 2;
            // Turned, the page's width is the canvas's height and the page's height the canvas's
            // width.
            int width = c.getHeight(), height = c.getWidth();
            a.focusIndex = -1;
            // The screen point is turned back: (width - py, px) for turn 0 and (py, height - px)
            // for turn 1. For example, width 320, py 50 and px 10 give (270, 10) on turn 0.
            c.pointerPressed(turn == 0 ? width - py : py, turn == 0 ? px : height - px);
            assertEquals(0, a.focusIndex);
        }
        c.runAction(-1019);
        a = TestSite.loaded();
        a.focusIndex = -1;
        // After a third call, the plain page coordinates must again hit the link.
        c.pointerPressed(a.itemX[k] + 2, AppConfig.viewport[1] + a.itemY[k] - a.scrollY + 2);
        assertEquals(0, a.focusIndex);
    }

    @Test
    public void aHeldKeyRepeatsItsAction() throws Exception {
        StringBuilder page = new StringBuilder("<wml><card><p>");
        for (int i = 0; i < 40; i++) {
            page.append("line ").append(i).append("<br/>");
        }
        site.page("/long.wml", "text/vnd.wap.wml", page + "</p></card></wml>");
        Cell c = site.open("/long.wml");
        // Holding 6 for 1500 ms must scroll past one viewport height, viewport[3]. 400 ms after
        // release scrollY must be unchanged, so the repeat stops with the key.
        WebClient.config.keyPressed('6');
        Thread.sleep(1500);
        WebClient.config.keyReleased('6');
        int scrolled = c.scrollY;
        assertTrue(scrolled > AppConfig.viewport[3]);
        Thread.sleep(400);
        assertEquals(scrolled, c.scrollY);
    }
}
