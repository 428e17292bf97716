/*
 * Serves as the browser's main canvas and holds its shared static state: session and device
 * values, screen size and the page viewport. Keys, pointer events and Commands all end in
 * runAction, which maps a shortcut code to an action such as a focus move, scroll, history step,
 * reload, save or another screen. Loads go through startLoad and load, which build a PageLoader
 * for the window current() returns and record pages with addToHistory. Form fields and the address
 * are edited on separate TextBox or List screens; commandAction writes the result back through
 * setField, or navigates to the typed address, and then shows this canvas again.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// the main screen, and the state of the browser that the loaders read
public final class AppConfig extends KeyCanvas implements CommandListener {
    public static String serialNumber = "";
    public static String userCode = "";
    public static String sessionName = "";
    public static String sessionCode = "";
    public static String assignServer = null;
    public static String updateUrl = "";
    public static String updateMisc = "";
    public static String phoneNumberServer = null;
    public static int phoneServerAttempts = 0;
    public static String carrierArg = null;
    public static String channel = "";
    public static boolean hasChannel = false;
    public static String platform = "java";
    public static String userAgent = null;
    public static String imei = null;
    public static String dn = "";
    public static String ssid = null;
    public static String extInfo = null;
    public static short deviceCode = 0;
    public static int usageCount = 0;
    public static int usageTime = 0;
    /**
     * Starting sizes; the constructor replaces them with the canvas's getWidth and getHeight, and
     * sizeChanged replaces them again later.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    // the page area of the screen: x, y, width, height
    public static int[] viewport = new int[4];
    public static int scrollState = 2;
    public static int currentState = 0;

    /**
     * Fonts cached by their Cell style bits, filled lazily by fontFor and never emptied, so each
     * style builds its Font only once.
     */
    private static final Hashtable fonts = new Hashtable();

    final WebClient midlet;
    final Display display;
    final ConnectionPool cookieStore = new ConnectionPool();
    /**
     * startDownload, handleDescriptor and the -1017 action call this without a null check, so it
     * has to be assigned before any of them runs.
     */
    DownloadManager downloads = null;
    String homeUrl;
    Font uiFont;
    /**
     * Bit 1 is set while a window made by openWindow is the active view and is cleared by
     * closeWindow; hasMode tests the bits.
     */
    private int mode = 0;
    /**
     * The full-screen state that action -1012 toggles and passes to setFullScreenMode.
     */
    private boolean full = false;
    // the held key's action, repeated until the key is let go
    private Timer repeat = null;
    /**
     * The y of the last pointer event, from which onPointerDrag measures each move.
     */
    private int pointerY = 0;
    /**
     * The link under the pointer at the press, or -1, so that a release without a drag follows it.
     */
    private int pressedLink = -1;
    private boolean dragged = false;
    /**
     * Set by a first '#', so that the next key is read as a '#' shortcut by
     * MenuCanvas.indexToCode.
     */
    private boolean hashPending = false;
    /**
     * The shared Timer on which the save action runs, off the key-handling thread.
     */
    final Timer timer = new Timer();
    /**
     * Kept in the same order as COMMANDS, so a Command's index here is its row there.
     */
    final Vector commands = new Vector();
    // the address box, or the TextBox or List of the form field being edited
    private Displayable editor = null;
    /**
     * The index in page.inputs of the field being edited, or -1 while the editor is the address
     * box.
     */
    private int editing = -1;

    public AppConfig(WebClient midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // The "home" system property sets the start page; without it the built-in address is used.
        homeUrl = System.getProperty("home") != null ? System.getProperty("home") : "http://wap.portal.example/";
        uiFont = fontFor(0);
        // The user agent joins the phone's platform name to the second entry of
        // PageLoader.userAgents.
        userAgent = KeyMapping.concat(System.getProperty("microedition.platform"), " ", PageLoader.userAgents[1]);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Only the viewport's width is known here; the rotation action sets it again when the page
        // is turned.
        viewport[2] = screenWidth;
        // The Commands are added before the listener is set, and refreshCommands can run again
        // later to rebuild them.
        refreshCommands();
        setCommandListener(this);
    }

    /**
     * Turns Cell style bits into a proportional Font. For example, BOLD|BIG (9) gives a bold,
     * large font. BIG wins when both size bits are set, and ITALIC adds to either weight.
     */
    static Font fontFor(int style) {
        Integer key = new Integer(style);
        Font font = (Font) fonts.get(key);
        if (font == null) {
            int s = (Cell.BOLD & style) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            s |= (Cell.ITALIC & style) != 0 ? Font.STYLE_ITALIC : 0;
            int size = (Cell.BIG & style) != 0 ? Font.SIZE_LARGE : (Cell.SMALL & style) != 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
            font = Font.getFont(Font.FACE_PROPORTIONAL, s, size);
            fonts.put(key, font);
        }
        return font;
    }

    // the settings' defaults that SettingsStore.resetSettings restores here
    static void reset() {
        assignServer = null;
        updateUrl = "";
        extInfo = null;
        dn = "";
    }

    public final View getView() {
        return WebClient.activeView;
    }

    // the window keys and loads go to
    final BrowserManager current() {
        // Falls back to WebClient.browser whenever the active view is not a BrowserManager.
        return WebClient.activeView instanceof BrowserManager ? (BrowserManager) WebClient.activeView : WebClient.browser;
    }

    // starts loading url in the current window; fields hold name, value, name, value...
    public final void startLoad(String referer, String url, String encType, int method, String[] fields, byte loadMode, int type) {
        // Splits the flat list into pairs. For example, {"q","a","p","1"} gives names {q,p} and
        // values {a,1}; with an odd length the last element is dropped.
        String[] names = null, values = null;
        if (fields != null) {
            names = new String[fields.length / 2];
            values = new String[fields.length / 2];
            for (int i = 0; i < names.length; i++) {
                names[i] = fields[i * 2];
                values[i] = fields[i * 2 + 1];
            }
        }
        // The previous page's charset becomes the third encParams entry, or null when the window
        // shows nothing yet.
        Cell previous = current().currentPage;
        load(url, (byte) method, names, values, new String[] { referer, encType, previous == null ? null : previous.charset }, loadMode, type);
    }

    // loads url in the current window with the request's fields, its referer, encoding and charset
    final void load(String url, byte method, String[] names, String[] values, String[] encParams, byte loadMode, int type) {
        BrowserManager browser = current();
        Cell previous = browser.currentPage;
        Cell page = new Cell();
        // A negative type is clamped to 0 before it reaches the loader.
        PageLoader loader = new PageLoader(this, browser, page, url, method, names, values, null, null, encParams, loadMode, previous, type < 0 ? 0 : type);
        page.requestInfo.displayUrl = url;
        // Any running load of this window is cancelled before the new loader becomes its
        // activeLoader.
        browser.cancelLoad();
        // Only a window that has no page yet shows the new, empty page at once and records it in
        // history; other loads leave the previous page shown here.
        if (previous == null) {
            browser.showPage(page, true);
            addToHistory(page, url);
        }
        browser.activeLoader = loader;
        loader.start();
    }

    /**
     * If the page at historyIndex is the same object or has the same url, that entry is replaced.
     * Otherwise the entries after historyIndex are cut, the page is appended and the oldest entry
     * is dropped above 10. For example, 5 entries at index 2 become 4 entries at index 3.
     */
    public static void addToHistory(Cell page, String url) {
        BrowserManager browser = WebClient.config.current();
        // Locks the history Vector, as goHistory does, so an index is never read while the list
        // changes.
        synchronized (browser.history) {
            Vector h = browser.history;
            if (browser.historyIndex >= 0 && (h.elementAt(browser.historyIndex) == page
                    || url != null && url.equals(((Cell) h.elementAt(browser.historyIndex)).url))) {
                h.setElementAt(page, browser.historyIndex);
                return;
            }
            h.setSize(browser.historyIndex + 1);
            h.addElement(page);
            if (h.size() > 10) {
                h.removeElementAt(0);
            }
            browser.historyIndex = h.size() - 1;
        }
    }

    // moves the page by dy pixels, within its height
    public static void scrollBy(AppConfig config, int dy) {
        Cell page = config.getView().getPage();
        if (page != null) {
            // Clamped to [0, contentHeight - viewport height]. For example, height 500, viewport
            // 200, scrollY 250 and dy 100 give 300. A page shorter than the viewport always gets
            // 0.
            page.scrollY = Math.max(0, Math.min(page.scrollY + dy, page.contentHeight - viewport[3]));
        }
    }

    public final void setProgress(int progress) {
        BrowserManager browser = current();
        // A negative progress marks the window as idle (state 0) and any other value as loading
        // (state 1).
        browser.setLoadState(progress < 0 ? 0 : 1);
        browser.progress = progress;
        browser.progressTarget = 100;
        browser.repaintStatus();
    }

    public final BrowserManager openWindow(Cell page, byte type) {
        BrowserManager window = new BrowserManager(this);
        window.showPage(page, true);
        // Sets mode bit 1 and makes the new window the active view until closeWindow hands control
        // back to WebClient.browser.
        mode |= 1;
        WebClient.activeView = window;
        repaint();
        return window;
    }

    final void closeWindow() {
        mode &= ~1;
        WebClient.activeView = WebClient.browser;
        repaint();
    }

    public final boolean hasMode(int m) {
        // True only when every bit of m is set, so hasMode(0) is always true.
        return (mode & m) == m;
    }

    public final boolean isPaused() {
        return midlet.paused;
    }

    public static boolean isExtended() {
        // False while WebClient.config is still unset, for example during construction.
        return WebClient.config != null && WebClient.config.hasPointerEvents();
    }

    public static boolean supportsGbk() {
        try {
            // Decodes a fixed two-byte sequence as GBK; one resulting character means the charset
            // is supported, and an unknown charset throws and gives false.
            return new String(new byte[] { (byte) 0xC4, (byte) 0xE3 }, "GBK").length() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public final void freeMemory() {
        KeyMapping.collectGarbage();
    }

    public final void releaseMemory() {
        KeyCanvas.releaseBuffer();
        KeyMapping.collectGarbage();
    }

    public final void reserveMemory(int bytes) {
        // Releases the offscreen buffer and collects garbage only when less than the asked-for
        // number of bytes is free.
        if (Runtime.getRuntime().freeMemory() < bytes) {
            releaseMemory();
        }
    }

    // an address to try when a page of host "wap." cannot be had: the "www." one
    public final String getAlternateUrl(String url) {
        UrlParser parser = new UrlParser(url);
        return parser.host.startsWith("wap.") ? parser.scheme + "www." + parser.host.substring(4) + parser.path : null;
    }

    public final String getCommandValue(String name) {
        // Only "pop_msg" has a value, the current popMessage setting as text; every other name
        // gives null.
        return "pop_msg".equals(name) ? String.valueOf(SettingsStore.popMessage) : null;
    }

    public final void onCommandQuery() {
        refreshCommands();
    }

    public final void notifyStatus(int status, BrowserManager browser, Cell page) {
        // The numeric status code itself is shown as the window's status text.
        browser.setStatus(String.valueOf(status), 0, 100);
        browser.repaintStatus();
    }

    public final void onPageLoaded(String url, BrowserManager browser) {
        browser.refresh();
    }

    public final void onNetworkFailed(int platform) {
        current().showMessage(new String[] { WebClient.networkMessages[7] }, 1, 3);
    }

    public static void addClientParams(Vector params) {
        // Adds the usage counters as name/value pairs, m_uc and m_ut; onStatsReset sets both back
        // to 0.
        params.addElement(new String[] { "m_uc", String.valueOf(usageCount) });
        params.addElement(new String[] { "m_ut", String.valueOf(usageTime) });
    }

    public static void onStatsReset() {
        usageCount = 0;
        usageTime = 0;
    }

    // a file name without the characters a phone's file system refuses
    public final String toLocalName(String name) {
        StringBuffer sb = new StringBuffer(name);
        for (int i = 0; i < sb.length(); i++) {
            // Each of \ / : * ? " < > | becomes '_'. For example, "a/b:c.txt" gives "a_b_c.txt".
            if ("\\/:*?\"<>|".indexOf(sb.charAt(i)) != -1) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    public final boolean handleScheme(String url) {
        // The scheme check ignores case, but the url goes to platformRequest as given.
        String u = url.toLowerCase();
        if (u.startsWith("tel:") || u.startsWith("wtai:") || u.startsWith("sms:") || u.startsWith("mailto:")) {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {
            }
            // True even when platformRequest throws, so the caller never loads one of these
            // addresses as a page.
            return true;
        }
        return false;
    }

    public final void handleExternal(BrowserManager browser, String url, String referer, int method, String[] fields) {
        // Internal addresses: back, close the window, and three load forms. "ext:a:" loads with
        // load mode 1, "ext:e:" with mode 0, and "ext:lp:" as a field-less GET in mode 1. The
        // method is clamped to at least 0, since follow passes -1. Any other "ext:" address does
        // nothing.
        if (url.equals("ext:back")) {
            goHistory(-1);
        } else if (url.equals("ext:close_window")) {
            closeWindow();
        } else if (url.startsWith("ext:a:")) {
            startLoad(referer, url.substring(6), null, Math.max(0, method), fields, (byte) 1, 0);
        } else if (url.startsWith("ext:e:")) {
            startLoad(referer, url.substring(6), null, Math.max(0, method), fields, (byte) 0, 0);
        } else if (url.startsWith("ext:lp:")) {
            startLoad(referer, url.substring(7), null, 0, null, (byte) 1, 0);
        }
    }

    public final void startDownload(BrowserManager browser, String[] request) {
        downloads.add(request);
        downloads.show();
    }

    public final void handleDescriptor(PageDocument document) {
        // The request holds the object's address resolved against the descriptor's, the
        // descriptor's address, its name and two empty slots.
        startDownload(current(), new String[] { UrlParser.resolve(document.url, document.objectURI), document.url, document.name, null, null });
    }

    // the update check: the user's opens its page here; the automatic one opens a window only for an update
    final void checkUpdate(boolean automatic) {
        if (!automatic) {
            startLoad(null, "t:cp:", null, 0, null, (byte) 1, 0);
            return;
        }
        // The time of the automatic check is recorded before its request starts.
        SettingsStore.lastUpdateCheck = System.currentTimeMillis();
        // This loader is not stored as the window's activeLoader, so it does not replace a load
        // the window is running.
        new PageLoader(this, current(), new Cell(), "t:acp:", (byte) 0, null, null, null, null, null, (byte) 1, null, 0).start();
    }

    // the first start, with no serial number yet: the network probe, which then opens the start page
    final void probe() {
        BrowserManager browser = current();
        // Loads homeUrl with type 6 as the window's activeLoader.
        browser.activeLoader = new PageLoader(this, browser, new Cell(), homeUrl, (byte) 0, null, null, null, null, null, (byte) 0, null, 6);
        browser.activeLoader.start();
    }

    final void goHistory(int step) {
        BrowserManager browser = current();
        synchronized (browser.history) {
            // a page shown while it loads is not in history yet: it stands after the history's page
            int index = browser.historyIndex + step + (browser.history.indexOf(browser.currentPage) != browser.historyIndex ? 1 : 0);
            // A step past either end of history does nothing, and the running load goes on.
            if (index >= 0 && index < browser.history.size()) {
                browser.cancelLoad();
                browser.historyIndex = index;
                // false keeps showPage from adding the page to history a second time.
                browser.showPage((Cell) browser.history.elementAt(index), false);
            }
        }
    }

    // the main screen's Commands: the command the shortcut table gives a key (0 for none), the label, the action
    private static final int[][] COMMANDS = { { 1, 6, KEY_NUM0 }, { 12, 1, KEY_NUM7 }, { 11, 5, KEY_NUM9 }, { 14, 4, KEY_STAR },
            { 2, 8, -1001 }, { 45, 10, -1017 }, { 0, 11, -3 }, { 0, 9, -2 }, { 0, 0, 0 } };

    // the main screen's Commands, each with the key it has in the shortcut table
    public final void refreshCommands() {
        // Removes the old Commands before rebuilding, so a refresh never adds duplicates.
        for (int i = 0; i < commands.size(); i++) {
            removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        for (int i = 0; i < COMMANDS.length; i++) {
            String label = WebClient.commandNames[COMMANDS[i][1]];
            // The label gets the keys in parentheses that MenuCanvas.charsForKeyCode gives for the
            // shortcut; a row with 0 gets none.
            char[] keys = COMMANDS[i][0] == 0 ? null : MenuCanvas.charsForKeyCode((short) COMMANDS[i][0]);
            Command c = new Command(keys == null ? label : label + " (" + new String(keys) + ")", label,
                    COMMANDS[i][2] == 0 ? Command.EXIT : Command.SCREEN, i + 1);
            commands.addElement(c);
            addCommand(c);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Editor screens come first. OK, or a List's SELECT_COMMAND, accepts; Cancel only returns.
        // For the address box (editing -1) the text is navigated to; otherwise it is written into
        // the field.
        if (d == editor) {
            boolean ok = c.getCommandType() == Command.OK || c == List.SELECT_COMMAND;
            if (ok && editing == -1) {
                current().navigate(((TextBox) d).getString(), null);
            } else if (ok) {
                setField(current().currentPage, editing, d);
            }
            editor = null;
            display.setCurrent(this);
            return;
        }
        int index = commands.indexOf(c);
        // A Command of this canvas maps to its COMMANDS row by index; action 0 exits the MIDlet
        // and the others run as shortcuts.
        if (index >= 0 && COMMANDS[index][2] == 0) {
            midlet.exit();
        } else if (index >= 0) {
            runAction(COMMANDS[index][2]);
        }
    }

    public final void showMessage(String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        // The alert stays for 1.5 seconds, then next is shown.
        alert.setTimeout(1500);
        display.setCurrent(alert, next);
    }

    protected final void onRender(Renderer renderer) {
        getView().paint(renderer, getWidth(), getHeight());
    }

    // a key still down when another screen takes over is released here: its release goes to that screen
    protected final void hideNotify() {
        keyReleased(lastKeyCode);
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected final void onKeyPress(int key) {
        // A key that dismisses a message does nothing else.
        if (getView().dismissMessage()) {
            return;
        }
        // A second '#' in a row is not taken as the prefix; it goes on to indexToCode with the
        // prefix set.
        if (!hashPending && key == '#') {
            hashPending = true;
            return;
        }
        // Keys 1, 6, 2, 5 and 8 map straight to focus up, focus down, save, scroll and follow; all
        // other keys go through the shortcut table.
        int code = key == 1 ? KEY_NUM2 : key == 6 ? KEY_NUM8 : key == 2 ? KEY_NUM4 : key == 5 ? KEY_NUM6 : key == 8 ? KEY_NUM5
                : MenuCanvas.indexToCode(key, hashPending);
        hashPending = false;
        runAction(code);
    }

    protected final void onKeyRelease(int key) {
        // Stops any repeat that holdRepeat started for a held key.
        if (repeat != null) {
            repeat.cancel();
            repeat = null;
        }
    }

    // a key held on a phone that sends no repeats runs its action again and again, as a repeated key does
    final void holdRepeat(final int key) {
        // Cancels an earlier repeat first, so only one timer runs at a time; the first run is at
        // once, then every 200 ms.
        onKeyRelease(key);
        // a Timer of its own, cancelled at the release: the host's TimerTask.cancel() does not stop a repeating task that has run
        repeat = new Timer();
        repeat.schedule(new TimerTask() {
            public void run() {
                onKeyRepeat(key);
            }
        }, 0, 200);
    }

    protected final void onPointerPress(int x, int y) {
        Cell page = getView().getPage();
        pointerY = y;
        dragged = false;
        pressedLink = -1;
        for (int i = 0; page != null && i < page.itemCount; i++) {
            // Item coordinates are page coordinates, moved down by the viewport's top and up by
            // the scroll. For example, viewport[1] 20, itemY 300 and scrollY 250 give 70. x is not
            // shifted.
            int top = viewport[1] + page.itemY[i] - page.scrollY;
            if (page.itemLinks[i] != -1 && x >= page.itemX[i] && x < page.itemX[i] + page.itemWidths[i] && y >= top
                    && y < top + page.itemHeights[i]) {
                // When items overlap, the last one hit wins; the focus moves to its link at once.
                pressedLink = page.focusIndex = page.itemLinks[i];
                repaint();
            }
        }
    }

    protected final void onPointerDrag(int x, int y) {
        // A move counts as a drag only after more than 4 pixels; after that every move scrolls.
        // Moving the finger up gives a positive dy and scrolls the page down.
        if (dragged || Math.abs(y - pointerY) > 4) {
            dragged = true;
            scrollBy(this, pointerY - y);
            pointerY = y;
            repaint();
        }
    }

    protected final void onPointerRelease(int x, int y) {
        // A tap without a drag on a link follows the focused link, as the fire key does.
        if (!dragged && pressedLink != -1) {
            runAction(KEY_NUM5);
        }
    }

    protected final void onKeyRepeat(int key) {
        // '#' is not repeated, so holding it arms the prefix only once.
        if (key != '#') {
            onKeyPress(key);
        }
    }

    // runs the browser action that the shortcut table names by its code
    final void runAction(int code) {
        // The actions that open another screen return before the repaint at the end.
        BrowserManager browser = current();
        Cell page = browser.currentPage;
        switch (code) {
        case KEY_NUM0:
            browser.navigate(homeUrl, null);
            break;
        case KEY_NUM2:
        case KEY_NUM8:
            moveFocus(page, code == KEY_NUM2 ? -1 : 1);
            break;
        case KEY_NUM4:
            timer.schedule(new AutoSaveTask(this), 0);
            break;
        case KEY_NUM6:
            // Scrolls down by half the viewport's height.
            scrollBy(this, viewport[3] / 2);
            break;
        case KEY_NUM5:
            follow(browser, page);
            break;
        case KEY_NUM7:
            goHistory(-1);
            break;
        case KEY_NUM9:
            goHistory(1);
            break;
        case KEY_STAR:
            if (page != null && page.requestInfo != null) {
                RequestInfo r = page.requestInfo;
                // the same request again: its fields, method, encoding and charset
                load(r.url, r.method, r.paramNames, r.paramValues, r.encParams, r.loadMode, 0);
            }
            break;
        case -2:
            checkUpdate(false);
            return;
        case -1017:
            downloads.show();
            return;
        case -3:
            display.setCurrent(new MenuCanvas(display, this));
            return;
        case -1012:
            full = !full;
            setFullScreenMode(full);
            break;
        case -1019:
            // upright, turned one way, turned the other way, upright again; the page is laid out anew for it
            SettingsStore.rotation = (byte) (useOffscreen ? 1 - SettingsStore.rotation : 0);
            // For example, from false: rotation 0 and true; then rotation 1 and true; then
            // rotation 0 and false again.
            useOffscreen = !useOffscreen || SettingsStore.rotation == 1;
            // The buffer is dropped so the next paint builds one for the new orientation.
            KeyCanvas.releaseBuffer();
            // the page's width: turned, the canvas's height
            viewport[2] = useOffscreen ? getHeight() : getWidth();
            // Reloads the current request so the page is laid out again for the new width.
            runAction(KEY_STAR);
            break;
        case -1001:
            edit(-1, new TextBox(WebClient.commandNames[8], page == null || page.url == null ? "http://" : page.url, 1024, TextField.URL));
            return;
        default:
            return;
        }
        repaint();
    }

    // the focus goes to the next link while it is near the screen; farther away the page scrolls
    private void moveFocus(Cell page, int step) {
        if (page == null || page.links == null) {
            return;
        }
        // From no focus (-1), a step of 1 reaches the first link.
        int k = page.focusIndex + step;
        int height = viewport[3];
        if (k >= 0 && k < page.links.size() && page.itemOfLink(k) != -1) {
            int y = page.itemY[page.itemOfLink(k)];
            // Near means from half a screen above the scroll to one and a half screens below it.
            // For example, height 200 and scrollY 400 give [300, 700].
            if (y >= page.scrollY - height / 2 && y <= page.scrollY + height * 3 / 2) {
                BrowserManager.scrollTo(page, k, Integer.MAX_VALUE);
                return;
            }
        }
        // A missing or distant link scrolls by half a screen in the step's direction instead.
        scrollBy(this, step * height / 2);
    }

    private void follow(BrowserManager browser, Cell page) {
        if (page == null || page.focusIndex < 0 || page.focusIndex >= page.links.size()) {
            return;
        }
        Object link = page.links.elementAt(page.focusIndex);
        // A String link is an address: "ext:" ones go to handleExternal, phone schemes to the
        // platform, and any other is loaded with a GET in load mode 1.
        if (link instanceof String) {
            String url = UrlParser.resolve(page.url, (String) link);
            if (url.startsWith("ext:")) {
                handleExternal(browser, url, page.url, -1, null);
            } else if (!handleScheme(url)) {
                startLoad(page.url, url, null, 0, null, (byte) 1, 0);
            }
            return;
        }
        // An Integer link is a form field, an index into page.inputs.
        int i = ((Integer) link).intValue();
        String[] input = (String[]) page.inputs.elementAt(i);
        // A select opens an IMPLICIT List of the options whose input index matches, with the one
        // matching the current value preselected.
        if (input[0].equals("select")) {
            List list = new List(input[1], List.IMPLICIT);
            for (int k = 0; k < page.options.size(); k++) {
                String[] option = (String[]) page.options.elementAt(k);
                if (option[0].equals(String.valueOf(i))) {
                    list.append(option[1], null);
                    if (option[2].equals(input[2])) {
                        list.setSelectedIndex(list.size() - 1, true);
                    }
                }
            }
            edit(i, list);
        } else if (input[0].equals("submit") || input[0].equals("go")) {
            submit(page, input);
        } else {
            // Other fields open a TextBox with the field's value; password fields use
            // TextField.PASSWORD.
            edit(i, new TextBox(input[1], input[2], 1024, input[0].equals("password") ? TextField.PASSWORD : TextField.ANY));
        }
    }

    private void edit(int input, Displayable box) {
        editing = input;
        editor = box;
        if (box instanceof TextBox) {
            // Only a TextBox gets OK; an IMPLICIT List accepts through its SELECT_COMMAND. Both
            // get Cancel, and both report to this listener.
            box.addCommand(new Command(WebClient.commandNames[2], Command.OK, 1));
        }
        box.addCommand(new Command(WebClient.commandNames[7], Command.CANCEL, 2));
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    // what was typed or chosen becomes the field's value
    static void setField(Cell page, int i, Displayable d) {
        String[] input = (String[]) page.inputs.elementAt(i);
        if (d instanceof TextBox) {
            // input[2] keeps the value and input[4] the text the page shows, which is stars for a
            // password.
            input[2] = ((TextBox) d).getString();
            input[4] = input[0].equals("password") ? ErrorPageBuilder.stars(input[2]) : input[2];
            return;
        }
        int chosen = ((List) d).getSelectedIndex();
        for (int k = 0; k < page.options.size(); k++) {
            String[] option = (String[]) page.options.elementAt(k);
            // chosen counts down over this input's options only. For example, with options A, B, C
            // and 1 chosen, A takes chosen to 0 and B matches.
            if (option[0].equals(String.valueOf(i)) && chosen-- == 0) {
                input[2] = option[2];
                input[4] = option[1];
            }
        }
    }

    // sends the form of a submit, or the postfields of a WML go, with a new loader
    private void submit(Cell page, String[] button) {
        // button[3] is the form index as text.
        String[] form = (String[]) page.forms.elementAt(Integer.parseInt(button[3]));
        Hashtable variables = new Hashtable();
        Vector fields = new Vector();
        // First pass: every named input except postfields and submits gives a variable, across all
        // forms; for a duplicate name the later input wins.
        for (int k = 0; k < page.inputs.size(); k++) {
            String[] input = (String[]) page.inputs.elementAt(k);
            if (input[1] != null && !input[0].equals("postfield") && !input[0].equals("submit")) {
                variables.put(input[1], input[2]);
            }
        }
        for (int k = 0; k < page.inputs.size(); k++) {
            String[] input = (String[]) page.inputs.elementAt(k);
            // Second pass: the named inputs of the button's form, skipping every submit but the
            // pressed one.
            if (input[3].equals(button[3]) && input[1] != null && (input == button || !input[0].equals("submit"))) {
                fields.addElement(input[1]);
                // A postfield's value gets the variables substituted and is then decoded.
                fields.addElement(input[0].equals("postfield") ? UrlParser.decode(UrlParser.substitute(input[2], variables)) : input[2]);
            }
        }
        String[] pairs = new String[fields.size()];
        fields.copyInto(pairs);
        // the address's variables take the card's values; the loader sends the fields
        String action = UrlParser.substitute(UrlParser.resolve(page.url, KeyMapping.isEmpty(form[0]) ? page.url : form[0]), variables);
        // A form without an action posts to the page's own address; "post" in any case gives
        // method 1, anything else 0, and the enctype is lowercased.
        startLoad(page.url, action, form[2] == null ? null : form[2].toLowerCase(), "post".equalsIgnoreCase(form[1]) ? 1 : 0, pairs, (byte) 1, 0);
    }
}
