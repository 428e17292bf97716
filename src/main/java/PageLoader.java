import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;

public final class PageLoader extends Thread {

    /**
     * Shared background connection and its stream, opened by openStatConnection and dropped by
     * closeKeepAlive; lastKeepAliveTime spaces the reads at least 4 s apart, and the pair is
     * closed once it is 2 min old.
     */
    private static HttpConnection keepAliveConnection = null;
    private static DataInputStream keepAliveStream = null;
    private static long lastKeepAliveTime = 0L;
    /**
     * Hosts the background connection cycles through; keepAliveIndex moves to the next one,
     * wrapping round, each time a connection is opened.
     */
    private static String[] keepAliveHosts = new String[]{"wap.baidu.com", "wap.google.cn", "wap.yicha.cn"};
    private static int keepAliveIndex = 0;
    /**
     * Becomes 1 after the first request that succeeds, and no shown code sets it back. Once it is
     * 1, waitForReply skips its watchdog thread, the net-mode flipping in connect and
     * requestFromServer stops, and openStatConnection may keep its background connection.
     */
    private static byte networkReady = 0;
    /**
     * Hit counts per host, each value a one-element int[] incremented in place. recordHit with
     * type 0 fills primaryHits, and connect records each host it reaches directly there; other
     * types fill secondaryHits. Both tables are saved by saveStats, uploaded by sendStats and
     * emptied by resetStats.
     */
    private static Hashtable primaryHits = new Hashtable();
    private static Hashtable secondaryHits = new Hashtable();
    /**
     * Sum of recorded hits, kept in a byte; run's final step compares it with 20 and 60 to decide
     * whether to upload or reset.
     */
    private static byte totalHits = 0;
    /**
     * Time of the first hit since the last reset, 0 when there is none; with fewer than 20 hits an
     * upload waits until this is a day old.
     */
    private static long firstHitTime = 0L;
    /**
     * 1 while a stats upload is being decided or under way, so that no second UpdateThread starts;
     * clearBusy sets it back to 0.
     */
    private static byte statsBusy = 0;
    /**
     * Time the last connection was opened by openWithAgent. It is 0 until then, which makes
     * sendRequest connect twice on the very first request when keep-alive is off.
     */
    private static long lastRequestTime = 0L;
    public static String carrierName = null;
    /**
     * Assignment servers as host:port, indexed by attempt number or by SettingsStore.assignIndex
     * in requestFromServer.
     */
    private static String[] assignServers = new String[]{"assign.portal.example:80", "u.mirror.example:80", "u.relay.example:80"};
    /**
     * Connection and streams of the request under way, shared by every request method of this
     * loader; closeStreams closes all four before a new request and at the end of each phase.
     */
    HttpConnection connection = null;
    DataOutputStream requestStream = null;
    private DataInputStream responseStream = null;
    private BufferedStream bufferedInput = null;
    /**
     * Page being filled, and the page the load was started from; a null previousPage marks a root
     * page (see isRootPage).
     */
    Cell page = null;
    Cell previousPage = null;
    /**
     * Set by resetForRetry when a direct load falls back to the proxy. buildRequestPayload reads
     * it once and clears it, adding request flag 4 only while it is false.
     */
    private boolean busy = false;
    /**
     * Last loadType passed to showStatusWithMode; showProgress resets it to -1.
     */
    int loadType = -1;
    /**
     * Status of the last direct response; 413 and 206 are handled as content, not as errors.
     */
    private int responseCode = 200;
    private String contentType = null;
    String charset = null;
    Hashtable responseHeaders = null;
    /**
     * When not -1, run's final step passes it to reportStatus for a direct load started from
     * another page.
     */
    int lastStatus = -1;
    /**
     * Value of the proxy's "remain" header. 1 means more of the reply follows, so run makes
     * another attempt, and that attempt is a continuation (reqIdActive).
     */
    private int remainCount = 0;
    /**
     * Value of the proxy's "reqid" header, sent back under tag 69 in the next payload; cleared
     * when the server redirects or a direct load falls back.
     */
    private String requestId = null;
    /**
     * Set when the proxy redirects or asks for a direct load, or by resetForRetry; loadViaProxy
     * then stops after the headers. run clears it at the start of each attempt.
     */
    private boolean redirected = false;
    /**
     * True for an attempt that continues a multi-part proxy reply; loadViaProxy then skips
     * readRecords and the page reset.
     */
    private boolean reqIdActive = false;
    private boolean pendingFormSubmit = false;
    /**
     * Asks run for one more attempt, up to 8 in all. It is set by a failed header read, a proxy
     * redirect, "directwap" or resetForRetry, and cleared at the start of each attempt.
     */
    private boolean contentPending = false;
    /**
     * Cookie sent in the proxy's "cookie" header; readRecords stores it against the host of the
     * final URL record and then clears it.
     */
    private String cookieHeader = null;
    private AppConfig config = null;
    BrowserManager browser = null;
    String url = null;
    private String currentUrl = null;
    /**
     * 0 sends form fields in the query, 1 posts them; a redirect in connect resets it to 0.
     */
    byte method = 0;
    /**
     * Bit set read with hasFlag. Bits 1 and 2 keep the page out of history; 1 also hides status,
     * and 2 stops loadViaProxy from showing the page. Bit 3 resets the page before proxy
     * rendering, 5 drops its resources, 6 skips stats, and 7 allows an alternate address. Bits 16
     * and 17 mark a command query and update, 20 and 21 mark update checks, and 22 repeats the
     * direct load as an automatic refresh.
     */
    private int flags = 0;
    /**
     * Seconds from a "t:arf" address, -1 when there is none; sendRequest uses it as the refresh
     * delay and stopLoad resets it.
     */
    private int delaySeconds = -1;
    /**
     * Referer, form enctype and charset, taken from encParams[0], [1] and [2] in the constructor.
     */
    String referer = null;
    private String encType = null;
    private String charsetName = null;
    /**
     * 0 loads through the proxy, 1 loads the site directly, and 5 runs the update check; the "t:"
     * and "ext:" prefixes and proxy headers can change it between attempts.
     */
    byte loadMode = 0;
    /**
     * 1 while the load runs. Every step polls it through isLoading, and stopLoad or cancel set it
     * to 0 to end the work early.
     */
    byte loading = 0;
    /**
     * Part after '#', split off by splitFragment and appended again to the URL sent to the proxy
     * and to the final URL record.
     */
    String fragment = null;
    /**
     * Form fields sent with the request as parallel name and value arrays; postNames hold numeric
     * field ids used by buildRequestPayload.
     */
    String[] paramNames = null;
    String[] paramValues = null;
    private String[] postNames = null;
    private String[] postValues = null;
    /**
     * 0 connects through the carrier gateway in openRaw, and 1 connects to the host itself; copied
     * from SettingsStore and flipped while a working mode is searched for.
     */
    private byte netMode = 0;
    /**
     * Index into userAgents choosing the User-Agent header.
     */
    private byte agentIndex = 0;
    /**
     * Selects what run does: 1 runs the resource queue, 4 a download, and 0, 2, 3, 5 and 6 a page
     * load. 2 is a background load that leaves the display alone, 5 a command load, and 6 a probe
     * that only asks for a server assignment.
     */
    private byte type = 0;
    /**
     * HistoryEntry items of a type 1 loader. queueIndex is the last one handled, -1 before the
     * first. queueState is 0 while more may come, 1 when the loader should stop once all are
     * handled, and 2 when it has stopped.
     */
    Vector queue = null;
    int queueIndex = -1;
    public byte queueState = 0;
    /**
     * PageBuilder that receives each loaded image.
     */
    private Object listener = null;
    /**
     * StyleSheet that parses a loaded "ext:css:" item; loadNextItem notifies on it after each such
     * item.
     */
    public Object cssLock = null;
    /**
     * Public flags for a further direct request to this url. sendRequest's delay and run's direct
     * loop act on them, and each request path clears them.
     */
    public boolean pendingUrl = false;
    public boolean pendingForm = false;
    /**
     * True for loaders made by the page constructor; only they copy the proxy's "ext" header and
     * the final URL into shared state and the page.
     */
    private boolean isPrimary = false;
    /**
     * DownloadManager attached to this loader in fetchContent, then cleared.
     */
    public Object callback = null;
    /**
     * Error state collected during the attempts; run shows the error page once at the end when
     * errorFlag is 1. errorCode gathers cause bits: 2 for a direct failure, 8 for a proxy failure,
     * 16 for low memory.
     */
    private int errorFlag = 0;
    private int errorCode = 0;
    private String errorMessage = null;
    /**
     * Command names queued by addPendingMessage and sent by flushCommands after a command query.
     */
    private Vector pendingMessages = null;
    /**
     * Page resources set aside by sleepThenLoad; finishLoad puts them back.
     */
    private Vector cachedResources = null;
    /**
     * Timer running ProgressTask while a status shows activity; timerRunning guards its cancel.
     */
    private boolean timerRunning = false;
    private Timer refreshTimer = null;
    private PageRenderer renderer = null;
    /**
     * Shared with RequestThread during waitForReply: sendResult is -2 while waiting and 1 on
     * success, and sessionId gets a new random value for each wait.
     */
    public short sessionId = 0;
    public byte sendResult = 0;
    /**
     * Site-bar address from a "t:asb:" URL, handed once to the renderer.
     */
    private String siteBarUrl = null;
    /**
     * Failure code (-2 or -4) kept by sendRequest so that the next direct request starts in that
     * retry mode; 1 means none.
     */
    private byte nextLoadMode = 1;
    /**
     * How connect and sendHttpRequest build the next request: 1 normally, -2 parses and rewrites
     * the URL with UrlParser's alternate form, and -4 asks for a byte range.
     */
    private byte retryMode = 1;
    private Widget downloadListener = null;
    private DownloadTask downloadTask = null;
    byte sendFlag = 0;
    /**
     * User-Agent values by agentIndex. Entry 1 is replaced by AppConfig.userAgent, and an empty
     * value sends no User-Agent header.
     */
    public static final String[] userAgents = new String[]{
    						"", 
    						"Profile/MIDP-2.0 Configuration/CLDC-1.1", 
    						"OPENWAVE",
    						"Opera/10.00 (Windows NT 5.1; U; en ) Presto/2.2.0", 
    						""
    						};



    /**
     * Creates a type 1 loader that fetches queued images and style sheets for a page and hands
     * them to the given builder.
     */
    public PageLoader(Cell page, PageBuilder listener) {
        this.page = page;
        this.listener = listener;
        this.type = 1;
        this.queue = new Vector(6);
        this.netMode = SettingsStore.netMode;
        this.agentIndex = SettingsStore.agentIndex;
    }

    /**
     * Page load of type 0.
     */
    public PageLoader(AppConfig config, BrowserManager browser, Cell page, String url, byte method, String[] paramNames, String[] paramValues, String[] postNames, String[] postValues, String[] encParams, byte loadMode, Cell previousPage) {
        this(config, browser, page, url, method, paramNames, paramValues, postNames, postValues, encParams, loadMode, previousPage, 0);
    }

    /**
     * Main page-load constructor; page must not be null, since its URL is set unconditionally
     * below.
     */
    public PageLoader(AppConfig config, BrowserManager browser, Cell page, String url, byte method, String[] paramNames, String[] paramValues, String[] postNames, String[] postValues, String[] encParams, byte loadMode, Cell previousPage, int type) {
        this.page = page;
        this.previousPage = previousPage;
        this.config = config;
        this.browser = browser;
        this.type = (byte)type;
        // Request details are recorded only the first time, so a page that is loaded again keeps
        // the request it was first made with.
        if (page != null && page.requestInfo == null) {
            page.requestInfo = new RequestInfo();
            page.requestInfo.url = url;
            page.requestInfo.method = method;
            page.requestInfo.paramNames = paramNames;
            page.requestInfo.paramValues = paramValues;
            page.requestInfo.postNames = postNames;
            page.requestInfo.postValues = postValues;
            page.requestInfo.encParams = encParams;
            page.requestInfo.loadMode = loadMode;
            if (previousPage != null) {
                page.requestInfo.sourcePageInfo = previousPage.pageInfo;
            }
        }

        // currentUrl keeps the address as unwrapped, without any query that connect appends, so
        // resetForRetry can go back to it.
        this.currentUrl = url;
        this.url = url;
        this.method = method;
        // encParams, when given, must hold at least three entries.
        if (encParams != null) {
            this.referer = encParams[0];
            this.encType = encParams[1];
            this.charsetName = encParams[2];
        }

        this.loadMode = loadMode;
        this.paramNames = paramNames;
        this.paramValues = paramValues;
        this.postNames = postNames;
        this.postValues = postValues;
        page.setUrl(url);
        this.isPrimary = true;
        this.netMode = SettingsStore.netMode;
        this.agentIndex = SettingsStore.agentIndex;
        // Command addresses such as "command/command=null?ctype=cd_query" become type 5 loads: the
        // query is read for ctype and cut off, and flags 1 and 2 keep them out of history and the
        // status line.
        if (url != null && url.indexOf("command/command=null") != -1) {
            int qPos = this.url.indexOf("?");
            String ctype = UrlParser.getParam("ctype", this.url);
            this.type = 5;
            this.url = this.url.substring(0, qPos);
            // cd_query sets flag 16 and cd_update sets flag 17. buildRequestPayload sends either
            // as an action, and run refreshes the commands after either.
            if ("cd_query".equals(ctype)) {
                this.setFlag(16);
            } else if ("cd_update".equals(ctype)) {
                this.setFlag(17);
                this.config.setProgress(51);
            }

            this.setFlag(1);
            this.setFlag(2);
        }

        // A background load (type 2) never shows its page itself.
        if (this.type == 2) {
            this.setFlag(2);
        }

    }

    /**
     * Stops the load without notice and returns any resources set aside by sleepThenLoad to the
     * page.
     */
    public final void finishLoad() {
        this.stopLoad(false, false);
        if (this.cachedResources != null && this.page != null) {
            this.page.resources = this.cachedResources;
            this.cachedResources = null;
        }

    }

    /**
     * Clears loading so that every polling step stops, and cancels the style sheet and parser
     * loaders of a running renderer; notify also clears the progress display.
     */
    public final void stopLoad(boolean addMessage, boolean notify) {
        if (addMessage || this.type != 5 || !this.isPreempted()) {
            this.loading = 0;
            if (this.renderer != null) {
                PageRenderer renderer = this.renderer;
                if (renderer.styleSheet != null && renderer.styleSheet.loader != null) {
                    renderer.styleSheet.loader.cancel();
                }

                if (renderer.parser != null && renderer.parser.loader != null) {
                    renderer.parser.loader.cancel();
                }
            }
        }

        if (notify) {
            this.config.setProgress(-1);
        }

        // The refresh timer and any "t:arf" delay are dropped too, so a restarted load begins
        // without them.
        this.stopRefreshTimer();
        this.delaySeconds = -1;
    }

    public final boolean isLoading() {
        return this.loading == 1;
    }

	/**
	 * bit is a position, not a mask: hasFlag(22) tests 1 << 22.
	 */
	private final boolean hasFlag(int bit) {
		return KeyMapping.hasBits(this.flags, 1 << bit);
	}

	private final void setFlag(int bit) {
		this.flags |= 1 << bit;
	}

	/**
	 * The loader first lowers its own priority, then dispatches on type. Any exception or error
	 * stops it, an Error also frees memory, and releaseResources runs last in every case.
	 */
	public final void run() {
		Thread.yield();
		this.setPriority(Thread.MIN_PRIORITY);

        try {
            switch(this.type) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
                try {
                    this.loading = 1;
                    // break load leaves this block when the load was stopped while unwrapping,
                    // skipping the attempts and history.
                    load: {
                        // count bounds the unwrapping to 11 steps, so a chain of pseudo addresses
                        // cannot keep the loop going.
                        byte count = 0;
                        // "t:" pseudo URLs are unwrapped until a real address remains
                        while (this.url != null && this.url.startsWith("t:")) {
                            if (this.url.startsWith("t:slp:")) {
                                this.sleepThenLoad();
                            } else if (this.url.startsWith("t:asb:")) {
                                // Handles "t:asb:<bar>:<target>": a non-empty bar address is kept
                                // for the site bar and the target goes through applyExtUrl in load
                                // mode 1. Without a colon, the rest becomes the address.
                                String rest = this.url.substring("t:asb:".length(), this.url.length());
                                int index = rest.indexOf(':');
                                if (index != -1) {
                                    String barUrl = rest.substring(0, index);
                                    String targetUrl = rest.substring(index + 1, rest.length());
                                    if (KeyMapping.notEmpty(barUrl)) {
                                        this.siteBarUrl = barUrl;
                                    }

                                    this.loadMode = 1;
                                    this.applyExtUrl(targetUrl);
                                } else {
                                    this.url = rest;
                                }
                            } else if (this.url.startsWith("t:ur:")) {
                                // t:ur: keeps the load mode and allows an alternate address (flag
                                // 7).
                                this.consumePrefix("t:ur:", 7, this.loadMode);
                            } else if (this.url.startsWith("t:cp:")) {
                                // t:cp: and t:acp: run the update check in load mode 5; the
                                // automatic form also hides status and history.
                                this.consumePrefix("t:cp:", 20, (byte)5);
                            } else if (this.url.startsWith("t:acp:")) {
                                this.consumePrefix("t:acp:", 21, (byte)5);
                                this.setFlag(1);
                                this.setFlag(4);
                            } else if (this.url.startsWith("t:arf")) {
                                this.consumePrefix("t:arf", 22, (byte)1);
                                int semicolonIndex;
                                if ((semicolonIndex = this.url.indexOf(";")) != -1) {
                                    this.delaySeconds = KeyMapping.toInt(this.url.substring(0, semicolonIndex));
                                }

                                this.url = this.url.substring(semicolonIndex + 1);
                            }

                            // currentUrl follows each unwrapped address.
                            this.currentUrl = this.url;
                            if (!this.isLoading()) {
                                break load;
                            }

                            if (++count > 10) {
                                break;
                            }
                        }

                        // At most 8 attempts; a further attempt is made only when contentPending
                        // or a remaining part asks for it.
                        short attempt = 0;
                        if (!this.hasFlag(22)) {
                            this.showStatusWithMode(WebClient.statusMessages[0], 1, 0);
                        }

                        while (++attempt <= 8) {
                            // An attempt continues a multi-part reply when the server said one
                            // part remains and gave a request id.
                            this.reqIdActive = this.remainCount == 1 && this.requestId != null;
                            this.contentPending = false;
                            this.redirected = false;
                            this.retryMode = 1;
                            switch(this.loadMode) {
                            case 0:
                                this.splitFragment();
                                this.loadViaProxy();
                                break;
                            // Direct loads repeat within one attempt while a further URL, form or
                            // refresh is pending and the load still runs; fragment is cleared
                            // after each request.
                            case 1:
                                do {
                                    this.splitFragment();
                                    this.sendRequest();
                                    this.fragment = null;
                                } while((this.pendingUrl || this.pendingForm || this.hasFlag(22)) && this.isLoading());
                                break;
                            case 5: {
                                // The assignment step also supplies AppConfig.updateUrl; when it
                                // is empty the result is -2.
                                this.requestFromServer(false);

                                int updateResult;
                                if (KeyMapping.isEmpty(AppConfig.updateUrl)) {
                                    updateResult = -2;
                                } else {
                                    Vector params = new Vector();
                                    // upd_type 1 marks the automatic check (flag 21).
                                    params.addElement(new String[]{"upd_type", String.valueOf(this.hasFlag(21) ? 1 : 0)});
                                    params.addElement(new String[]{"sn", AppConfig.serialNumber == null ? "" : AppConfig.serialNumber});
                                    params.addElement(new String[]{"target_prod", "WEBVIEWER"});
                                    params.addElement(new String[]{"ver", "6.3.3.28"});
                                    params.addElement(new String[]{"pf", AppConfig.platform});
                                    params.addElement(new String[]{"ua", UrlParser.encode(AppConfig.userAgent, null)});
                                    params.addElement(new String[]{"pfid", "69"});
                                    params.addElement(new String[]{"bseq", "09022417"});
                                    if (KeyMapping.notEmpty(AppConfig.imei)) {
                                        params.addElement(new String[]{"imei", KeyMapping.encode(AppConfig.imei, true)});
                                    }

                                    params.addElement(new String[]{"bid", "300"});
                                    params.addElement(new String[]{"misc", AppConfig.updateMisc});
                                    byte[] body = buildXml("req_update", params, null);
                                    UrlParser parser = new UrlParser(AppConfig.updateUrl);
                                    // The update URL is split into host and path; if that gives no
                                    // two parts, the result is 0.
                                    String[] hostPort = UrlParser.splitHostPath(UrlParser.toUrl(parser));
                                    updateResult = hostPort != null && hostPort.length == 2 ? this.postToServer(hostPort[0], hostPort[1], body) : 0;
                                    // checkUpdate reads the reply only after the post returned 1.
                                    if (updateResult == 1) {
                                        updateResult = this.checkUpdate();
                                    }
                                }

                                // Only a visible check (flag 20) reports a failure, using update
                                // message 4.
                                this.errorFlag = updateResult != 1 && this.hasFlag(20) ? 1 : 0;
                                this.errorMessage = this.errorFlag == 1 ? WebClient.updateMessages[4] : "";
                                this.browser.refresh();
                                break;
                            }
                            default:
                                break;
                            }

                            // Otherwise the attempts end here.
                            if (!((this.contentPending || this.remainCount == 1) && this.isLoading())) {
                                break;
                            }
                        }

                        Thread.yield();
                        // Bit 1 of statusFlags marks the page as finished loading.
                        this.page.statusFlags |= 1;
                        // A load is added to history only when it still runs and is neither a
                        // command nor hidden from history.
                        if (this.isLoading() && !this.hasFlag(1) && !this.hasFlag(2)) {
                            AppConfig.addToHistory(this.page, this.url);
                        }
                    }
                } catch (Exception ex) {
                    // An exception anywhere in the attempts is shown as an error page with code
                    // -1.
                    this.showErrorPage(-1, ex.toString());
                } finally {
                    try {
                        // Errors recorded during the attempts are shown now, after all retries.
                        if (this.errorFlag == 1) {
                            this.showErrorPage(this.errorCode, this.errorMessage);
                        }

                        // Flag 5, set by a "t:slp:" wait, drops both the page's resources and the
                        // set-aside ones when the load ran to the end.
                        if (this.hasFlag(5) && this.isLoading()) {
                            if (this.page.resources != null) {
                                this.page.resources.removeAllElements();
                                this.page.resources = null;
                            }

                            if (this.cachedResources != null) {
                                this.cachedResources.removeAllElements();
                                this.cachedResources = null;
                            }
                        }

                        // After a command query, queued commands are sent as one update load; the
                        // commands are refreshed directly only when nothing was queued or the load
                        // was stopped.
                        if (this.hasFlag(16)) {
                            if (!this.isLoading() || !this.flushCommands()) {
                                this.config.refreshCommands();
                            }
                        } else if (this.hasFlag(17)) {
                            this.config.refreshCommands();
                        }

                        if (this.page != null) {
                            // shrink the page buffers to the number of items actually used
                            Cell target = this.page;
                            if (target.texts != null) {
                                target.texts.trimToSize();
                            }

                            if (target.links != null) {
                                target.links.trimToSize();
                            }

                            if (target.images != null) {
                                target.images.trimToSize();
                            }

                            if (target.forms != null) {
                                target.forms.trimToSize();
                            }

                            if (target.inputs != null) {
                                target.inputs.trimToSize();
                            }

                            if (target.options != null) {
                                target.options.trimToSize();
                            }

                            if (target.anchors != null) {
                                target.anchors.trimToSize();
                            }

                            if (target.styles != null) {
                                target.styles.trimToSize();
                            }

                            // Per-item arrays are cut to itemCount entries with Cell.resizeArray.
                            if (target.itemKinds != null) {
                                target.itemKinds = (byte[])Cell.resizeArray(target.itemKinds, target.itemCount, 0);
                            }

                            if (target.itemStyles != null) {
                                target.itemStyles = (byte[])Cell.resizeArray(target.itemStyles, target.itemCount, 0);
                            }

                            if (target.itemX != null) {
                                target.itemX = (short[])Cell.resizeArray(target.itemX, target.itemCount, 0);
                            }

                            if (target.itemColors != null) {
                                target.itemColors = (int[])Cell.resizeArray(target.itemColors, target.itemCount, 0);
                            }

                            if (target.itemY != null) {
                                target.itemY = (short[])Cell.resizeArray(target.itemY, target.itemCount, 0);
                            }

                            if (target.itemBackgrounds != null) {
                                target.itemBackgrounds = (int[])Cell.resizeArray(target.itemBackgrounds, target.itemCount, 0);
                            }

                            if (target.itemWidths != null) {
                                target.itemWidths = (short[])Cell.resizeArray(target.itemWidths, target.itemCount, 0);
                            }

                            if (target.itemLinks != null) {
                                target.itemLinks = (int[])Cell.resizeArray(target.itemLinks, target.itemCount, 0);
                            }

                            if (target.itemOffsets != null) {
                                target.itemOffsets = (int[])Cell.resizeArray(target.itemOffsets, target.itemCount, 0);
                            }

                            if (target.itemHeights != null) {
                                target.itemHeights = (short[])Cell.resizeArray(target.itemHeights, target.itemCount, 0);
                            }

                            if (target.itemLines != null) {
                                target.itemLines = (short[])Cell.resizeArray(target.itemLines, target.itemCount, 0);
                            }

                            if (target.itemIndents != null) {
                                target.itemIndents = (short[])Cell.resizeArray(target.itemIndents, target.itemCount, 0);
                            }

                            KeyMapping.collectGarbage();
                        }

                        // Stats upload rule, checked only for loads that still run, are not
                        // commands and find no upload in progress. 60 or more hits are discarded
                        // by resetStats. 0 hits, or fewer than 20 within a day of the first hit,
                        // wait. Otherwise an UpdateThread uploads. For example, 12 hits whose
                        // first came 30 hours ago are uploaded, and 12 within 3 hours are not.
                        if (this.isLoading() && !this.hasFlag(6) && !this.hasFlag(16) && !this.hasFlag(17) && !this.config.isPaused()
                                && !this.config.hasMode(1) && !KeyMapping.isEmpty("st.portal.example:80") && statsBusy == 0) {
                            // statsBusy is set before deciding and stays 1 only when an
                            // UpdateThread is started; clearBusy resets it.
                            statsBusy = 1;
                            if (totalHits >= 60) {
                                resetStats();
                                statsBusy = 0;
                            } else if (totalHits < 20 && (System.currentTimeMillis() - firstHitTime <= 86400000L || totalHits <= 0)) {
                                statsBusy = 0;
                            } else {
                                new UpdateThread().start();
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        // After a short pause the status line is cleared with refresh mode 0,
                        // which also stops the refresh timer.
                        KeyMapping.sleep(50L);
                        this.showStatusWithMode("", 0, -1);
                        // The final status is reported only for a direct load started from another
                        // page.
                        if (this.loadMode == 1 && this.lastStatus != -1 && this.previousPage != null) {
                            this.reportStatus(this.lastStatus);
                        }

                        // loading is cleared here, so isLoading is false once run's page branch is
                        // done.
                        this.loading = 0;
                    }
                }

                break;
            // A resource loader runs its queue until it is told to stop or the queue is finished.
            case 1:
                this.loading = 1;
                this.queueState = 0;
                this.processQueue();
                this.loading = 0;
                break;
            case 4:
                this.loading = 1;
                this.downloadFile();
                this.loading = 0;
                break;
            default:
                break;
            }

        }
        catch(Exception e)
        {
        	// Anything thrown outside the page branch stops the load with loading cleared.
        	stopLoad(true, false);	
        	return;
        }
        catch(Error e)
		{
        	stopLoad(true, false);
        	if(config != null)
        		config.freeMemory();
        	return;
        }
        finally {
        	// Streams, the renderer and all large references are dropped, so the finished loader
        	// holds no page data.
        	releaseResources();
        }
    }

    /**
     * Adds a command name to be sent by flushCommands; the list is created on first use.
     */
    public final void addPendingMessage(Object message) {
        if (this.pendingMessages == null) {
            this.pendingMessages = new Vector();
        }

        this.pendingMessages.addElement(message);
    }

    /**
     * Closes the streams and the renderer and clears the references to connections, form data,
     * listeners and the queue; called at the end of run.
     */
    private final void releaseResources() {
        this.closeStreams();
        if (this.renderer != null) {
            this.renderer.close();
            this.renderer = null;
        }

        this.connection = null;
        this.bufferedInput = null;
        this.responseStream = null;
        this.requestStream = null;
        this.postNames = null;
        this.postValues = null;
        this.paramNames = null;
        this.paramValues = null;
        this.downloadListener = null;
        this.downloadTask = null;
        this.listener = null;
        this.cssLock = null;
        this.queue = null;
        this.fragment = null;
        this.currentUrl = null;
        this.callback = null;
        this.responseHeaders = null;
        this.siteBarUrl = null;
        this.charset = null;
    }

    /**
     * True when this loader may drive the window's status line and refresh timer. Types 3, 5 and
     * 6, preempted loaders, and loaders with flag 1 may not.
     */
    private final boolean isBusy() {
        if (this.type == 3 || this.type == 5 || this.type == 6) {
            return false;
        } else if (this.isPreempted()) {
            return false;
        } else {
            return this.hasFlag(1) ? false : true;
        }
    }

    /**
     * A background load (type 2) is preempted when its page got load flag 1 or the window's active
     * loader is another one; other types are never preempted here.
     */
    private final boolean isPreempted() {
        if (this.type == 2 && (KeyMapping.hasBits(this.page.loadFlags, 1) || this.browser.activeLoader != this)) {
            return true;
        }

        return false;
    }

    /**
     * Refresh mode 127 only brings the status line back when it is hidden.
     */
    public final void showStatus(String message, int loadType) {
        this.showStatusWithMode(message, 127, loadType);
    }

    /**
     * Nothing happens unless the loader may show status and still runs. loadType picks the
     * progress value: 0 and 1 give 21, 2 gives 61, 3 gives 99, and others give 0.
     */
    public final void showStatusWithMode(String message, int refreshMode, int loadType) {
        if (this.isBusy() && this.isLoading()) {
            this.loadType = loadType;
            int progressType = 0;
            switch(loadType) {
            case 0:
            case 1:
                progressType = 21;
                break;
            case 2:
                progressType = 61;
                break;
            case 3:
                progressType = 99;
                break;
            default:
                break;
            }

            this.browser.setStatus(message, progressType, 100);
            // Refresh modes 0, 1 and 3 start the refresh timer (1) or stop it (0, 3), and pass the
            // mode to the window when this is its active loader.
            switch(refreshMode) {
            case 0:
            case 1:
            case 3:
                if (refreshMode == 1) {
                    this.startRefreshTimer();
                } else if (refreshMode == 0 || refreshMode == 3) {
                    this.stopRefreshTimer();
                }

                if (this.browser.activeLoader == this) {
                    this.browser.setLoadState(refreshMode);
                    this.browser.refresh();
                }
                break;
            case 127:
                if (!this.browser.isStatusShown() && this.isLoading()) {
                    this.browser.setLoadState(1);
                    this.browser.repaintStatus();
                    return;
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Shows the received size in kilobytes after adding one byte: 2047 bytes show "2 K" and 1022
     * bytes show "0 K". Types 2 and 3 pass no text and no size.
     */
    public final void showProgress(int bytesLoaded, int progress, int total, int type, int extra) {
        if (this.isBusy()) {
            String text = null;
            switch(type) {
            case 0:
                text = WebClient.statusMessages[1];
                break;
            case 1:
                text = WebClient.statusMessages[2];
                break;
            default:
                break;
            }

            if (type != 2 && type != 3) {
                text = KeyMapping.concat(text, String.valueOf(bytesLoaded + 1 >> 10), " K");
            }

            this.browser.setStatus(text, progress, total);
            this.browser.repaintStatus();
            this.loadType = -1;
        }

    }

    /**
     * Marks the window's current page with load flag 8 and cancels its load when this loader owns
     * the status; errors are ignored.
     */
    public final void abortLoad() {
        try {
            if (this.isBusy() && this.browser != null) {
                this.browser.currentPage.loadFlags |= 8;
                this.browser.cancelLoad();
            }
        } catch (Exception ex) {
        }

    }
    
    /**
     * Strips prefix from the URL and sets the load mode and one flag bit.
     */
    private final void consumePrefix(String prefix, int flag, byte loadMode) {
        this.url = this.url.substring(prefix.length(), this.url.length());
        this.loadMode = loadMode;
        this.setFlag(flag);
    }

    // "t:slp:<seconds>|<url>": waits, then continues with the embedded address
    private final void sleepThenLoad() {
        // rest keeps everything after "t:slp:", pipe included; applyExtUrl later cuts the delay
        // part off at the pipe.
        String rest;
        int pipeIndex = (rest = this.url.substring("t:slp:".length(), this.url.length())).indexOf('|');
        int seconds;
        if ((seconds = KeyMapping.toInt(rest.substring(0, pipeIndex))) < 0) {
            seconds = 0;
        }

        try {
            sleep(seconds * 1000);
            // The target is loaded only for a root page, or while the window still shows the page
            // the load came from; otherwise the load ends.
            if (this.isRootPage() || this.previousPage == this.browser.getPage() && this.isLoading()) {
                // The page's resources are moved aside under flag 5: run discards them when the
                // load completes, and finishLoad puts them back.
                this.setFlag(5);
                if (this.page.resources != null) {
                    this.cachedResources = this.page.resources;
                    this.page.resources = null;
                }

                this.applyExtUrl(rest);
                return;
            }

            this.finishLoad();
        } catch (Exception ex) {
            this.finishLoad();
        }

    }

    /**
     * Turns an "ext:" address into the URL and load mode to use: "ext:a:" loads directly, "ext:e:"
     * goes through the proxy, and "ext:asb:" becomes a "t:asb:" address for run's next unwrapping
     * step. A text of at most 3 characters before a '|' is cut first, so "3|ext:e:h/p" yields url
     * "h/p" in load mode 0.
     */
    private final void applyExtUrl(String address) {
        int pipeIndex;
        if ((pipeIndex = address.indexOf('|')) != -1 && pipeIndex < 4) {
            address = address.substring(pipeIndex + 1, address.length());
        }

        if (address.startsWith("ext:a:")) {
            this.loadMode = 1;
            address = address.substring("ext:a:".length(), address.length());
        } else if (address.startsWith("ext:e:")) {
            this.loadMode = 0;
            address = address.substring("ext:e:".length(), address.length());
        } else if (address.startsWith("ext:asb:")) {
            this.loadMode = 1;
            address = "t:asb:" + address.substring("ext:asb:".length(), address.length());
        }

        this.url = address;
    }

    /**
     * ProgressTask runs every 800 ms, first after 800 ms, only for a loader that may show status
     * and still runs.
     */
    private void startRefreshTimer() {
        if (this.isBusy() && this.isLoading()) {
            this.timerRunning = true;
            this.refreshTimer = new Timer();
            this.refreshTimer.schedule(new ProgressTask(this), 800L, 800L);
        }

    }

    public final boolean hasRefreshTimer() {
        if (this.refreshTimer != null) return true;
        return false;
    }

    /**
     * Cancels the timer only while the loader may show status and the timer is marked running.
     */
    private final void stopRefreshTimer() {
        if (this.isBusy() && this.timerRunning) {
            this.timerRunning = false;
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

    }

    /**
     * Scrolls the previous page back to its focused item, if it has one, and redraws the window.
     */
    public final void notifyReady() {
        if (this.previousPage != null && this.previousPage.focusIndex != -1) {
            BrowserManager.scrollTo(this.previousPage, this.previousPage.focusIndex, 0x3FB79);
        }
        this.browser.refresh();
    }

    /**
     * Sends queued commands as one cd_update command load and returns whether any were queued.
     * Example: "a" with value "1" and "b" with no value give
     * "command/command=null?ctype=cd_update&cd_req=a:1;b:0".
     */
    private final boolean flushCommands() {
        boolean result = false;
        if (this.pendingMessages != null) {
            int count;
            if ((count = this.pendingMessages.size()) > 0) {
                result = true;
                StringBuffer request;
                (request = new StringBuffer()).append("command/command=null?ctype=cd_update&cd_req=");

                for(int index = 0; index < count; ++index) {

                    String message = (String)this.pendingMessages.elementAt(index);
                    String value;
                    if ((value = this.config.getCommandValue(message)) == null) {
                        value = "0";
                    }
                    request.append(message).append(":").append(value);
                    if (index != count - 1) {
                        request.append(";");
                    }
                }

                // The new load runs on another loader in load mode 5, and that loader's
                // constructor recognises the command address.
                this.config.startLoad(null, request.toString(), null, 0, null, (byte)5, -1);
            }
        }

        return result;
    }

    /**
     * Passes the final status, with window and page, to AppConfig.
     */
    private final void reportStatus(int status) {
        this.config.notifyStatus(status, this.browser, this.page);
    }

    /**
     * Reads the update server's name/value reply. For an automatic check it returns upd_rst values
     * 0 and 2 silently; otherwise it builds and shows an update page and returns 1. An exception
     * gives 0.
     */
    private int checkUpdate() {
        try {
            Hashtable headers = readHeaderTable(this.connection);
            int code;
            if (((code = KeyMapping.toInt((String)headers.get("upd_rst"))) == 0 || code == 2) && this.hasFlag(21)) {
                return code;
            } else {
                boolean hasMessage = false;
                PageBuilder builder;
                (builder = PageBuilder.create(this.page)).begin(128, 0);
                builder.startBlock();
                builder.setTitle(KeyMapping.toBytes(WebClient.updateMessages[6]));
                String message;
                if (KeyMapping.notEmpty(message = (String)headers.get("upd_msg"))) {
                    builder.addText(message);
                    builder.newLine();
                    hasMessage = true;
                }

                // url_type 0 offers url1 as a required download with a back or close link, and
                // url_type 1 offers url2 as an optional one.
                code = KeyMapping.toInt((String)headers.get("url_type"));
                String newVersionUrl;
                if (KeyMapping.notEmpty(newVersionUrl = (String)headers.get("url1")) && code == 0) {
                    builder.addText(WebClient.updateMessages[3]);
                    builder.newLine();
                    builder.addLink(WebClient.menuLabels[5], "ext:a:" + newVersionUrl);
                    builder.addLink(WebClient.menuLabels[1], this.hasFlag(21) ? "ext:close_window" : "ext:back");
                    builder.newLine();
                    hasMessage = true;
                }

                String optionalUpdateUrl;
                if (KeyMapping.notEmpty(optionalUpdateUrl = (String)headers.get("url2")) && code == 1) {
                    builder.addText(WebClient.updateMessages[5]);
                    builder.newLine();
                    builder.addLink(WebClient.updateMessages[1], "ext:a:" + optionalUpdateUrl);
                    builder.newLine();
                    hasMessage = true;
                }

                // Without a message or a link, the page shows update message 2.
                if (!hasMessage) {
                    builder.addText(WebClient.updateMessages[2]);
                    builder.newLine();
                }

                builder.endBlock();
                builder.finish();
                this.page.statusFlags |= 1;
                // The automatic check opens its page in a new window, and this loader uses that
                // window from now on.
                if (this.hasFlag(21)) {
                    this.browser = this.config.openWindow(this.page, (byte)0);
                } else {
                    this.browser.showPage(this.page, true);
                }

                if (headers != null) {
                    headers.clear();
                }

                return 1;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Makes one direct request to this url and routes the reply by status and content type. It
     * first waits for a refresh, lets AppConfig handle "ext:" and other schemes, and connects with
     * several fallbacks. On the failures -2 to -5 it switches to the proxy through resetForRetry.
     */
    private void sendRequest() {
        if (this.pendingUrl || this.hasFlag(22)) {
            // Refresh delay: 5 s by default, or the seconds given before ';' in a pending URL,
            // with the URL cut after the ';'.
            int delay = 5000;
            int semicolonIndex;
            if (this.pendingUrl && (semicolonIndex = this.url.indexOf(';')) != -1) {
                int seconds;
                if ((seconds = KeyMapping.parseIntOr(this.url.substring(0, semicolonIndex), -1)) != -1) {
                    delay = seconds * 1000;
                }

                this.url = this.url.substring(semicolonIndex + 1, this.url.length());
            }

            int presetDelay = 0;
            if (this.delaySeconds != -1) {
                presetDelay = this.delaySeconds * 1000;
            }

            if (presetDelay <= delay || !this.pendingUrl) {
                if (presetDelay != 0) {
                    delay = presetDelay;
                }
            }

            // The timer is stopped during the wait and restarted after it.
            this.showStatus(WebClient.statusMessages[4], -1);
            this.stopRefreshTimer();
            if (delay != 0) {
                KeyMapping.sleep((long)delay);
            }

            this.startRefreshTimer();
        }

        boolean handled = false;
        // A pending "ext:" address, or one with a scheme AppConfig handles, is handed off instead
        // of loaded, which also ends run's direct loop.
        if ((this.pendingUrl || this.pendingForm) && this.url != null && this.config != null) {
        	
            if (handled = this.url.startsWith("ext:")) {
                this.pendingForm = false;
                this.pendingUrl = false;
                this.config.handleExternal(this.browser, this.url, null, -1, null);
            } else if (handled = this.config.handleScheme(this.url)) {
                this.pendingForm = false;
                this.pendingUrl = false;
            }
        }

        if (handled) {
            return;
        }

        if (!this.isLoading()) {
            return;
        }

        try {
            if (!this.url.startsWith("https://") && !this.url.startsWith("http://") && !this.url.startsWith("ext:")) {
                this.url = KeyMapping.join("http://", this.url);
                if (this.page.requestInfo != null) {
                    this.page.requestInfo.url = this.url;
                }
            }

            // On the first request after start with keep-alive off, connect runs twice and only
            // the second result counts.
            int tries = 1;
            if (lastRequestTime == 0L && SettingsStore.keepAlive == 0) {
                tries = 2;
            }

            int connectResult = 0;
            // A failure mode kept from the previous request (nextLoadMode) is used once for this
            // one.
            if (this.nextLoadMode != 1 && this.retryMode == 1) {
                this.retryMode = this.nextLoadMode;
                this.nextLoadMode = 1;
            }

            for(int attempt = 0; attempt < tries; ++attempt) {
                connectResult = this.connect();
            }

            // -1, no answer in time, is retried once when the network has answered before.
            if (connectResult == -1 && networkReady == 1) {
                connectResult = this.connect();
            }

            // -4 and -2 are retried in the matching retry mode (Range header or rewritten URL),
            // then the mode goes back to 1.
            if (connectResult == -4 || connectResult == -2) {
                this.retryMode = (byte)connectResult;
                connectResult = this.connect();
                this.retryMode = 1;
            }

            String alternateUrl;
            // With flag 7, a failed request tries the alternate address AppConfig gives for the
            // URL.
            if (connectResult != 1 && this.hasFlag(7) && (alternateUrl = this.config.getAlternateUrl(this.url)) != null) {
                this.url = alternateUrl;
                connectResult = this.connect();
            }

            // Results -2 (no connection), -3 (redirect without Location, or an https URL), -4 and
            // -5 (a second error status) hand the load to the proxy; -2 and -4 are also kept for
            // the next direct request.
            if (connectResult == -2) {
                this.resetForRetry();
                this.nextLoadMode = (byte)connectResult;
                return;
            }

            if (connectResult == -3) {
                this.resetForRetry();
                return;
            }

            if (connectResult == -4) {
                this.resetForRetry();
                this.nextLoadMode = (byte)connectResult;
                return;
            }

            if (connectResult == -5) {
                this.resetForRetry();
                return;
            }
            
            // Any other failure is an error with cause bit 2. For a refresh or form the error page
            // goes into a new Cell holding the old URL and request, and the old page becomes
            // previousPage. Bit 22 (4194304) is cleared so the refresh loop stops.
            if (connectResult != 1 && this.isLoading()) {
				errorCode = KeyMapping.setBits(errorCode, 2);
				errorFlag = 1;
				if (this.pendingUrl || this.pendingForm || this.hasFlag(22)) {
					this.previousPage = this.page;
					this.page = new Cell();
					this.page.url = this.previousPage.url;
					this.page.requestInfo = this.previousPage.requestInfo;
				}
				this.pendingForm = false;
				this.pendingUrl = false;
				this.flags = KeyMapping.clearBits(this.flags, 4194304);
				return;
			}

            if (this.page != null) {
                this.page.loadFlags |= 2;
            }

            this.showStatus(WebClient.statusMessages[1], 1);
            // A connection is needed past this point.
            if (this.connection == null) {
                throw new IOException();
            }
            Thread.yield();
            if (!this.isLoading()) {
            	this.closeStreams();
            } else {
	            int respCode = this.responseCode = this.connection.getResponseCode();
	            String message = KeyMapping.safeString(this.connection.getResponseMessage());
	            InputStream is;
	            // Other statuses are shown as a built-in WML error page in place of the body; 413
	            // and 206 bodies are read as content.
	            if (respCode != 200 && respCode != 413 && respCode != 206) {
	                this.closeStreams();
	                this.contentType = "text/vnd.wap.wml";
	                is = ErrorPageBuilder.buildErrorPage(respCode, message, this.url);
	            } else {
	                is = this.connection.openInputStream();
	                String contentTypeHeader = this.connection.getHeaderField("Content-Type");
	                this.connection.getLength();
	                // The Content-Type header is split into type and charset.
	                String[] typeAndCharset = KeyMapping.parseContentType(contentTypeHeader);
	                this.contentType = typeAndCharset[0];
	                this.charset = typeAndCharset[1];
	            }
	
	            int length;
	            // Only a 200 body is unpacked when it is sent gzip-encoded.
	            if (respCode == 200) {
	                String encoding = this.connection.getHeaderField("Content-Encoding");
	                if ((length = KeyMapping.toInt(this.connection.getHeaderField("Content-Length"))) == 0) {
	                    length = Integer.MAX_VALUE;
	                }
	
	                if (encoding != null && encoding.toLowerCase().indexOf("gzip") != -1 && length != 0) {
	                    GzipInputStream gzipStream = new GzipInputStream(new BufferedStream(is));
	                    gzipStream.limit = Integer.MAX_VALUE;
	                    is = gzipStream;
	                }
	            }
	
	            // All later reads go through bufferedInput and responseStream, which isXmlDocument
	            // and renderPage consume.
	            this.bufferedInput = new BufferedStream(is);
	            this.responseStream = new DataInputStream(this.bufferedInput);
            }

			this.page.setUrl(this.url);
			Thread.yield();
            if (this.isLoading() && this.contentType != null) {
				try {
					// A gb* charset the device can't show goes to the proxy. WML renders as markup
					// 1. Other text types except the application descriptor, and binary WML, go to
					// the proxy. A download descriptor goes to its handler. Other types, and any
					// 413 or 206 reply, render when they start with "<?" and are downloaded
					// otherwise. text/html renders only when it starts with "<?", and the XHTML
					// types render as markup 2.
					if (this.charset != null && this.charset.indexOf("gb") != -1 && !AppConfig.supportsGbk()) {
						this.resetForRetry();
					} else if ("text/vnd.wap.wml".equals(this.contentType) && this.responseCode != 413 && this.responseCode != 206) {
						this.page.renderMode = 1;
						this.renderPage(1, 0);
					} else if (!"application/xhtml+xml".equals(this.contentType) && !"application/vnd.wap.xhtml+xml".equals(this.contentType) && this.contentType.indexOf("text/html") == -1 || this.responseCode == 413 || this.responseCode == 206) {
						if (this.contentType.startsWith("text/") && !this.contentType.equals("text/vnd.sun.j2me.app-descriptor") && this.responseCode != 413 && this.responseCode != 206 || "application/vnd.wap.wmlc".equals(this.contentType)) {
							this.resetForRetry();
						} else if (this.contentType != null && this.contentType.equals("application/vnd.oma.dd+xml")) {
							this.handleDownloadDescriptor();
							// the file goes to the Download Manager: the page load ends here, out of history
							this.abortLoad();
						} else {
							this.pendingUrl = false;
							this.pendingForm = false;
							if (this.isXmlDocument()) {
								this.renderPage(1, 0);
							} else {
								this.closeStreams();
								this.config.startDownload(this.browser, new String[]{this.url, this.referer, null, null, null});
								this.abortLoad();
							}
						}
					} else if (this.contentType.indexOf("text/html") != -1) {
						// isXmlDocument has already read the first two non-newline bytes, which
						// markup 2 is told about through consumed = 2.
						if (this.isXmlDocument()) {
							this.page.renderMode = 1;
							this.page.bufferSize = 1024;
							this.renderPage(2, 2);
						} else {
							this.resetForRetry();
						}
					} else {
						this.page.renderMode = 1;
						this.page.bufferSize = 1024;
						this.renderPage(2, 0);
					}
				}
				catch (Exception e) {
					this.failLoad(e);
				}
            }
        }
        catch(OutOfMemoryError e)
        {
        }            
        catch(Exception e)
        {
        	this.failLoad(e);
        }
        finally
        {
            // Streams are closed after every request, rendered or not, and the window is redrawn.
            closeStreams();
            browser.refresh();
        }
    }

    // a failure while loading shows its error page, as a failed connect does
    private void failLoad(Exception e) {
        // Only a load that still runs records the error, so a stopped load shows no error page.
        if (this.isLoading()) {
            this.errorCode = KeyMapping.setBits(this.errorCode, 2);
            this.errorMessage = e.toString();
            this.errorFlag = 1;
        }
    }

    /**
     * Renders a WML error page for code and message into the current page in place of what it
     * held; failures here are ignored.
     */
    private void showErrorPage(int code, String message) {
        try {
            this.contentType = "text/vnd.wap.wml";
            InputStream pageStream = ErrorPageBuilder.buildErrorPage(code, message, this.url);
            this.bufferedInput = new BufferedStream(pageStream);
            this.responseStream = new DataInputStream(this.bufferedInput);
            // setState(0) prepares the page with false before the error content is rendered into
            // it.
            this.setState(0);
            this.page.statusFlags = 0;
            this.page.bufferSize = 20003;
            this.loadMode = 1;
            this.renderPage(1, 0);
            this.page.statusFlags |= 1;
        } catch (Throwable ex) {
        }

    }

    // switches back to loading through the proxy server with the original address
    private void resetForRetry() {
        // A refresh or form retried through the proxy is kept out of history (flag 2), and its
        // page is reset before the proxy's content (flag 3).
        if (this.pendingUrl || this.pendingForm) {
            this.setFlag(2);
            this.setFlag(3);
        }

        this.pendingUrl = false;
        this.pendingForm = false;
        // Clearing bit 22 ends the automatic refresh. busy true leaves request flag 4 out of the
        // payload. contentPending and redirected make run start a new attempt, now in load mode 0.
        this.flags = KeyMapping.clearBits(this.flags, 4194304);
        this.busy = true;
        this.contentPending = true;
        this.redirected = true;
        this.requestId = null;
        this.remainCount = 0;
        this.loadMode = 0;
        this.page.renderMode = 0;
        // The address goes back to currentUrl, dropping any query connect appended, and '$'
        // placeholders are filled.
        this.url = this.currentUrl;
        this.substituteVariables();
		// When form fields were sent, they are read again from the previous page, hidden fields
		// included, together with its post values.
		if (this.paramNames != null && this.paramValues != null) {
            this.paramNames = null;
            this.paramValues = null;
            String[][] formFields = new String[2][];
            String[][] postFields = new String[2][];
            KeyMapping.getFormValues(formFields, this.previousPage);
            KeyMapping.getPostValues(postFields, this.previousPage);
            KeyMapping.addHiddenValues(formFields, this.previousPage);
            this.paramNames = formFields[0];
            this.paramValues = formFields[1];
            this.postNames = postFields[0];
            this.postValues = postFields[1];
        }

    }

    // checks whether the body starts with "<?", skipping line breaks
    private final boolean isXmlDocument() {
        // 10000 can't equal a byte value, so an empty or one-byte body returns false. Example:
        // "\r\n<?xml" reads 13, 10, 60 and 63 and returns true.
        int[] firstBytes = new int[]{10000, 10000};
        int index = 0;

        byte b;
        do {
            try {
                b = this.responseStream.readByte();
            } catch (Exception ex) {
                break;
            }

            if (b != 10 && b != 13) {
                firstBytes[index++] = b;
            }
        } while(index != firstBytes.length);

        // The bytes read are gone from responseStream.
        return firstBytes[0] == 60 && firstBytes[1] == 63;
    }

    /**
     * Parses a download descriptor body with ErrorPageBuilder in mode 1 into a PageDocument
     * carrying this URL, and hands it to AppConfig; any failure is ignored.
     */
    private final void handleDownloadDescriptor() {

        ErrorPageBuilder handlerPage = new ErrorPageBuilder(this.config, this.browser, null, null, this.page);
        PageDocument document = new PageDocument();
        
        try {
        	document.url = this.url;
        	
        	BufferedStream stream = this.bufferedInput;
        	handlerPage.document = document != null ? document : new PageDocument();
        	handlerPage.mode = 1;
        	handlerPage.parse(stream);
        	
        	this.config.handleDescriptor(document);	
		} catch (Throwable e) {}
    }

    /**
     * State 1 prepares the page with true and any other state with false; the view is repainted
     * only when it shows this page.
     */
    private void setState(int state) {
        if (state == 1) {
            this.page.prepare(true);
        } else {
            this.page.prepare(false);
        }

        if (this.page == this.config.getView().getPage()) {
            this.config.repaint();
        }

    }

    private boolean isRootPage() {
        return this.previousPage == null;
    }

    /**
     * Renders responseStream into the page with a new PageRenderer: markupType 1 for WML, and 2
     * for HTML or XHTML with consumed bytes already read. The streams and the renderer are closed
     * afterwards, and errors during rendering are ignored.
     */
    private void renderPage(int markupType, int consumed) {
        // A background load (type 2) leaves the display alone. A root page is reset and given its
        // display URL, a refresh or form is reset in place with the new URL, and any other page is
        // shown in the window before rendering.
        if (this.type != 2) {
            if (this.isRootPage()) {
                this.setState(0);
                if (this.page.requestInfo != null) {
                    this.page.setUrl(this.page.requestInfo.displayUrl);
                }
            } else if (this.pendingUrl || this.pendingForm || this.hasFlag(22)) {
                this.setState(0);
                this.page.setUrl(this.url);
                this.page.renderMode = 1;
            } else {
                this.browser.showPage(this.page, true);
            }
        }
        

        // The pending flags are cleared before rendering, so any found set afterwards were raised
        // during this render.
        this.pendingUrl = false;
        this.pendingForm = false;

        try {
            this.renderer = new PageRenderer(this.config, this.browser, this.page, this.responseStream, this.bufferedInput);
            this.renderer.loader = this;
            // The site bar is passed as an "ext:lp:" attribute and used once.
            if (this.siteBarUrl != null) {
                this.renderer.setAttribute("show_site_bar", "ext:lp:" + this.siteBarUrl);
                this.siteBarUrl = null;
            }

            if (markupType == 1) {
                this.renderer.render(1, 0);
            } else if (markupType == 2) {
                this.renderer.render(2, consumed);
            }

        } catch (Throwable ex) {
        }

        finally {
        	this.closeStreams();
        	if (this.renderer != null) {
                this.renderer.close();
                this.renderer = null;
            }
        }

    }

    // replaces "$name" placeholders in the URL with form values
    private final void substituteVariables() {
        // With no form fields of its own, the loader takes the input values of the previous page.
        // For a repeated name, a later value replaces an earlier one only while the earlier still
        // contains '$': names q, q with values "$x", "abc" map q to "abc".
        if (this.url.indexOf('$') == -1) {
            return;
        }

        Hashtable values = new Hashtable();
        if ((this.paramNames == null || this.paramNames.length == 0) && this.previousPage != null) {
            String[][] inputValues = new String[2][];
            KeyMapping.getInputValues(inputValues, this.previousPage, 1);
            this.paramNames = inputValues[0];
            this.paramValues = inputValues[1];
        }

        if (this.paramNames != null) {
            for(int index = 0; index < this.paramNames.length; ++index) {
                // Entries with a null name or value are skipped.
                if (this.paramValues[index] != null && this.paramNames[index] != null) {
                    String existing = (String)values.get(this.paramNames[index]);
                    if (existing == null || existing.indexOf('$') != -1) {
                        values.put(this.paramNames[index], this.paramValues[index]);
                    }
                }
            }
        }

        this.url = UrlParser.substitute(this.url, values);
    }

    /**
     * Sends this url directly and follows redirects. Returns 1 on success, 0 with no URL or on an
     * exception, and -1, -2 or -4 from the request. It returns -3 for a redirect without Location
     * or an https URL, and -5 for a second error status.
     */
    private final int connect() {
        if (this.url == null || this.url.length() == 0) return 0;

        String formData = "";
        int i;
        // A URL with '$' placeholders gets them filled and sends no separate form data.
        if (this.url.indexOf('$') != -1) {
            this.substituteVariables();
        } else {
            String[] names = this.paramNames;
            String[] values = this.paramValues;
            if (names != null && names.length != 0) {
                // Fields are joined URL-encoded with '&', the trailing '&' removed: q=x and n=1
                // give "q=x&n=1".
                StringBuffer buffer = new StringBuffer();
                i = names.length;

                for(int index = 0; index < i; ++index) {
                    buffer.append(UrlParser.encode(names[index], null));
                    buffer.append("=");
                    buffer.append(UrlParser.encode(values[index], null));
                    buffer.append("&");
                }

                buffer.deleteCharAt(buffer.length() - 1);
                formData = buffer.toString();
            }
        }

        // a GET's parameters go on its address once, in the page's charset as a POST's do, not again on each later connect
        String query = this.method == 0 && KeyMapping.notEmpty(formData) ? new String(KeyMapping.encodeForm(formData, this.charsetName)) : "";
        if (query.length() > 0 && !this.url.endsWith(query)) {
            boolean hasQuery = this.url.indexOf("?") != -1;
            this.url = KeyMapping.concat(this.url, hasQuery ? "&" : "?", query);
        }

        i = 0;
        int retried = 0;

        // https addresses skip the loop, and the -3 result sends them to the proxy.
        while(!this.url.startsWith("https://")) {
            String host;
            String path;
            // Retry mode -2 parses the URL in UrlParser's alternate form and stores the rebuilt
            // URL.
            UrlParser parser = new UrlParser(this.url, this.retryMode == -2);
            host = parser.host;
            path = parser.path;
            if (this.retryMode == -2) {
                this.url = UrlParser.toUrl(parser);
            }

            int result;
            try {
                boolean usePost = this.method == 1;
                String formEncType = this.encType;
                result = this.sendHttpRequest(usePost, formData, host, path, formEncType, this.paramNames, this.paramValues);
                // Before any request has succeeded, a failure to answer in time is retried in the
                // other net mode, and a mode that works is saved to the settings with the agent
                // index.
                if (result == -1 && networkReady != 1) {
                    this.netMode = (byte) (this.netMode == 0 ? 1 : 0);
                    result = this.sendHttpRequest(usePost, formData, host, path, formEncType, this.paramNames, this.paramValues);
                    if (result == 1 && networkReady != 1) {
                        SettingsStore.netMode = this.netMode;
                        SettingsStore.agentIndex = this.agentIndex;
                        SettingsStore.saveSettings();
                    }
                }

                if(networkReady != 1 && result == 1)
                	networkReady = 1;
                
                // More than 8 rounds end the redirect chain with the current result.
                ++i;
                if (i > 8) {
                    return result;
                }

                if (result != 1) {
                    return result;
                }

                // Each host reached directly counts as a primary hit for the statistics.
                recordHit(host, 0);
                Thread.yield();
                if (!this.isLoading()) {
                    this.closeStreams();
                    return result;
                }

                int httpStatus = this.connection.getResponseCode();
                // Cookies are stored from every response, redirects included.
                this.config.cookieStore.storeCookies(host, path, this.connection);
                String location;
                // For 300 to 307 with a Location, a Location equal to the URL stops here.
                // Otherwise it is resolved against the URL, the page shows it, and the next round
                // is a GET without form data. No Location gives -3.
                if (httpStatus >= 300 && httpStatus <= 307) {
                    if ((location = this.connection.getHeaderField("Location")) != null && location.length() != 0) {
                        if (location.equals(this.url)) {
                            return result;
                        }

                        this.url = UrlParser.resolve(this.url, location);
                        this.page.setUrl(this.url);
                        this.method = 0;
                        formData = "";
                        this.closeStreams();
                        continue;
                    }

                    return -3;
                }

                // Success covers statuses below 400, 600 and above, and 413. A 4xx or 5xx is tried
                // once more with the same URL and gives -5 the second time.
                if (httpStatus < 400 || httpStatus >= 600 || httpStatus == 413) {
                    return result;
                }

                if (retried != 0) {
                    return -5;
                }
            } catch (ConnectionNotFoundException ex) {
                // Connection errors give 0, with the message kept for the error page.
                result = 0;
                this.errorMessage = ex.toString();
                return result;
            } catch (Exception ex) {
                result = 0;
                this.errorMessage = ex.toString();
                return result;
            }

            retried = 1;
        }

        return -3;
    }

    /**
     * Opens a connection for this url, sets method and headers, writes any body and waits for the
     * reply. Returns -2 when no connection opens, 1 when the load was stopped meanwhile, and
     * otherwise waitForReply's result.
     */
    private final int sendHttpRequest(boolean usePost, String formData, String host, String path, String encType, String[] paramNames, String[] paramValues) throws IOException {
        int result = 0;
        this.closeStreams();
        try {
            this.connection = openHttp(this.url, true);
        } catch(Exception e)
        {
        }
        if (this.connection == null) {
            result = -2;
        } else {
        	Thread.yield();
            if (!this.isLoading()) {
                this.closeStreams();
                result = 1;
            } else {
                // POST is used only when there is form data to send; otherwise GET.
                if (usePost && formData != null && formData.length() > 0) {
                    this.connection.setRequestMethod("POST");
                } else {
                    this.connection.setRequestMethod("GET");
                }

                if (KeyMapping.notEmpty(this.referer) && !this.referer.startsWith("ext:")) {
                    this.connection.setRequestProperty("Referer", this.referer);
                }

                // A root page asks for a fresh copy.
                if (this.previousPage == null) {
                    this.connection.setRequestProperty("Cache-Control", "no-cache");
                }

                this.connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                if (this.retryMode == -4) {
                    this.connection.setRequestProperty("Range", "bytes=0-900000");
                }

                this.config.cookieStore.applyCookies(host, path, this.connection);
                if (usePost && formData != null && formData.length() > 0) {
                    boolean multipart;
                    // Multipart bodies are written in UTF-8 by StyleSheet.writeMultipart with a
                    // fixed boundary; urlencoded bodies use the page charset.
                    if (!(multipart = "multipart/form-data".equals(encType))) {
                        this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    } else {
                        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc");
                    }

                    this.requestStream = this.connection.openDataOutputStream();
                    if (multipart) {
                        StyleSheet.writeMultipart(paramNames, paramValues, "UTF-8", this.requestStream);
                    } else {
                        byte[] formBytes = KeyMapping.encodeForm(formData, this.charsetName);
                        this.requestStream.write(formBytes);
                    }
                } else {
                    // the host's HttpConnection turns a request whose body is opened into a POST
                    this.requestStream = new DataOutputStream(new ByteArrayOutputStream());
                }

                result = this.waitForResponse();
            }
        }

        return result;
    }

    /**
     * Loads the page through the proxy: fetchContent posts the request, the reply's header table
     * and records are read, and the rest goes to a PageRenderer. Failures set error state for run,
     * and a redirect or a failed header read leaves contentPending for the next attempt.
     */
    private final void loadViaProxy() {
        if (!this.isLoading()) return;

        int result = this.fetchContent();
        if (!this.isLoading()) {
            return;
        }


        try {
            String mimeType;
            // A first reply whose type contains text/vnd.wap.wml is fetched once more.
            if (result == 1 && (mimeType = this.connection.getHeaderField("Content-Type")) != null && mimeType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                result = this.fetchContent();
            }

            if (this.page != null) {
                this.page.loadFlags |= 2;
            }

            // A failure counts as an error only for a loader that may show status.
            if(this.isBusy() && result != 1)
			{
            	errorFlag = 1;
				return;
			}

            // Part counters are cleared before readHeaders sets them for this reply.
            this.requestId = null;
            this.remainCount = 0;
            if (!this.isLoading()) {
                return;
            }
            
			if (this.connection == null) {
				throw new IOException("HttpConnection is Null");
			}
			// the host's HttpConnection throws from openInputStream for a status of 400 or more, where a phone's returns the body
			if (this.connection.getResponseCode() >= 400) { this.errorCode = KeyMapping.setBits(this.errorCode, 8); errorFlag = 1; return; }
	
			this.bufferedInput = new BufferedStream(this.connection.openInputStream());
			this.responseStream = null;
			this.responseStream = new DataInputStream(this.bufferedInput);
	
			// An unreadable header table leads to another attempt instead of an error.
			try {
				this.readHeaders(this.responseStream);
			} catch (IOException ex) {
				this.contentPending = true;
				return;
			}

			// After a redirect or "directwap" header, nothing more is read from this reply.
			if(this.redirected || !isLoading())
            { 
            	return;
            }
            
			if (!this.reqIdActive) {
				this.readRecords();
				// Page info, URL and server flag from the records are kept across the reset done
				// by setState(1).
				String pageInfo = this.page.pageInfo;
				String pageUrl = this.page.url;
				boolean serverFlag = this.page.serverFlag;
				// A root page gets flags 2 and 3: it is reset here, not shown from here, and kept
				// out of history.
				if (this.isRootPage()) {
					this.setFlag(2);
					this.setFlag(3);
				}

				if (this.hasFlag(3)) {
					this.setState(1);
					this.page.pageInfo = pageInfo;
					this.page.setUrl(pageUrl);
					this.page.serverFlag = serverFlag;
				}

				if (!this.hasFlag(2)) {
					this.browser.showPage(this.page, true);
				}
			}
			
            // After a command query, AppConfig is told before rendering.
            if (this.hasFlag(16)) {
                this.config.onCommandQuery();
            }

            this.renderer = new PageRenderer(this.config, this.browser, this.page, this.responseStream, this.bufferedInput);
            this.renderer.loader = this;
            if (!this.isLoading()) {
                return;
            }
            
            this.renderer.setOptions(SettingsStore.renderOptions);
            // finish runs only when no further part is announced.
            if (this.remainCount == 0) {
                this.renderer.finish();
            }

        } catch (Exception ex) {
        	this.failLoad(ex);
        } catch (OutOfMemoryError er)
        {
        	// Out of memory frees memory and, if the load still runs, records cause bit 16.
        	config.freeMemory();
        	if(this.isLoading())
			{
				this.errorCode = KeyMapping.setBits(this.errorCode, 16);
				this.errorMessage = er.toString();
				errorFlag = 1;	
				
			}
        }
        finally {
        	try
			{
				// After each proxy load, memory is released when low and AppConfig is told which
				// page loaded; the renderer and streams are then closed.
				if (DeviceInfo.isLowMemory()) {
					this.config.releaseMemory();
				}
	
				if (this.page != null && this.browser != null) {
					this.config.onPageLoaded(this.page.url, this.browser);
				}
			} catch (Exception e) {
			}
	        
	        if (this.renderer != null) {
	            this.renderer.close();
	            this.renderer = null;
	        }
	        
	        this.closeStreams();
        }
    }

    // reads the records preceding the page body: 0 = final URL, 1 = serial number, 2 = page flag
    private void readRecords() throws IOException {
        // Reading ends at a negative tag byte or when the load stops; a tag other than 0, 1 or 2
        // reads no value.
        if (this.responseStream == null) {
        	throw new IOException();

        }
        
        while(this.isLoading()) {
            byte recordType;
            if ((recordType = this.responseStream.readByte()) < 0) break;

            String value;
            if (recordType == 0) {
                value = this.responseStream.readUTF();
                // A cookie from the header table replaces the stored cookies of the final URL's
                // host and is then used up; a bad cookie is ignored.
                if (this.cookieHeader != null && this.cookieHeader.length() > 0 && value != null && value.length() > 0) {
                    try {
                        UrlParser parser = new UrlParser(value);
                        ConnectionPool cookieStore = this.config.cookieStore;
                        Cookie cookie = ConnectionPool.parseCookie(this.cookieHeader, parser.host);
                        Vector cookies = new Vector();
                        cookies.addElement(cookie);
                        cookieStore.removeHost(parser.host);
                        cookieStore.addCookies(cookies);
                    } catch (Exception ex) {
                    }

                    this.cookieHeader = null;
                }

                // The fragment split off before the request is added back to the final URL.
                if (this.fragment != null) {
                    value = value + '#' + this.fragment;
                }

                if (this.isPrimary) {
                    this.page.setUrl(value);
                }
            } else if (recordType == 1) {
                value = this.responseStream.readUTF();
                // A serial number is stored and saved only when the current one is missing or
                // shorter than 5 characters and the new one is longer than 5.
                if (AppConfig.serialNumber == null || AppConfig.serialNumber.length() < 5) {
                    if (value != null && value.length() > 5) {
                        AppConfig.serialNumber = value;
                        SettingsStore.saveSettings();
                    }
                }
            } else if (recordType == 2) {
                value = this.responseStream.readUTF();
                // "true" in any case sets the flag; any other value clears it.
                this.page.serverFlag = value.toLowerCase().equals("true");
            }
        }

    }

    /**
     * Reads the proxy's header table: an int count, where over 256 fails, then UTF name/value
     * pairs, of which at most 22 are read. "redirect" stores the new assignment server and returns
     * at once, and "directwap" switches the next attempt to a direct load.
     */
    private void readHeaders(DataInputStream input) throws IOException {
        if (input == null) {
        	throw new IOException();
        }

        int count;
        if ((count = input.readInt()) > 256) {
        	throw new IOException();
        }
        
        for(int index = 0; index < count; ++index) {
            String headerName = input.readUTF();
            String headerValue = input.readUTF();
            // Only a primary loader copies "ext", which buildRequestPayload sends back under tag
            // 76.
            if (headerName.equals("ext") && this.isPrimary) {
                if (headerValue != null) {
                    AppConfig.extInfo = headerValue;
                }
            } else if (headerName.equals("remain")) {
                this.remainCount = KeyMapping.toInt(headerValue);
            } else if (headerName.equals("reqid")) {
                this.requestId = headerValue;
            } else {
                if (headerName.equals("redirect")) {
                    this.contentPending = true;
                    this.redirected = true;
                    AppConfig.assignServer = headerValue;
                    this.requestId = null;
                    this.remainCount = 0;
                    return;
                }

                if (headerName.equals("pageinfo")) {
                    this.page.pageInfo = headerValue;
                } else if (headerName.equals("directwap")) {
                    this.contentPending = true;
                    this.redirected = true;
                    this.requestId = null;
                    this.remainCount = 0;
                    this.loadMode = 1;
                    this.page.renderMode = 1;
                } else if (headerName.equals("cookie")) {
                    this.cookieHeader = headerValue;
                } else if (headerName.equals("dn")) {
                    AppConfig.dn = headerValue;
                } else if (headerName.equals("hidden")) {
                    // "hidden" sets render mode -1.
                    this.page.renderMode = -1;
                }
            }

            // Reading stops after the pair at index 21.
            if (index > 20) {
                break;
            }
        }

    }

    /**
     * Ensures a proxy server is assigned, then posts the request with fetchWithRetries and returns
     * its result. A probe loader (type 6) stops after the assignment and goes to the home page.
     * The phone-number server is queried first, and a waiting download callback is attached.
     */
    private final int fetchContent() {
        this.closeStreams();
        int result = this.requestFromServer(false);
        if (this.type == 6) {
            this.stopLoad(true, false);
            this.browser.navigate(this.config.homeUrl, null);
            return result;
        } else {
            this.queryPhoneServer();
            if (!this.isLoading()) {
                this.closeStreams();
                return result;
            } else {
                if (this.callback != null) {
                    ((DownloadManager)this.callback).attach(this);
                    this.callback = null;
                }

                if ((result = this.fetchWithRetries()) != 1 && this.isLoading()) {
                    // A failed proxy request is recorded as cause bit 8.
                    this.errorCode = KeyMapping.setBits(this.errorCode, 8);
                }

                return result;
            }
        }
    }

    /**
     * Posts to the assigned server up to 3 times, pausing 500 ms, 2 s and 500 ms after the
     * failures. Then, unless it was the default server, it asks for a new assignment and tries
     * once more. Returns 1 on success.
     */
    private int fetchWithRetries() {
        // The default server is used when none was assigned.
        if (KeyMapping.isEmpty(AppConfig.assignServer)) AppConfig.assignServer = "proxy6.portal.example:80";

        int result = 0;
        for(int i = 0; i < 3; ++i) {
            try {
                result = this.sendChunks(AppConfig.assignServer);
                if (result == 1) {
                    break;
                }

                if (!this.isLoading()) {
                    break;
                }

                Thread.sleep(i == 1 ? 2000L : 500L);
            } catch (Exception ex) {
            }
        }

        if (result != 1 && this.isLoading() && !"proxy6.portal.example:80".equals(AppConfig.assignServer)) {
            this.closeStreams();
            if (this.requestFromServer(true) == 1) {
                result = this.sendChunks(AppConfig.assignServer);
            }
        }

        return result;
    }

    // posts the request payload to the proxy server in chunks of at most 1000 bytes
    private int sendChunks(String host) {
        // Posts the payload in chunks of up to 1000 bytes, each as its own POST to "/" of host,
        // and returns the last reply's result or the first failure. Example: 2500 bytes go as 3
        // chunks numbered 1 to 3 with one batch id.
        int result = 0;
        int oldPriority = this.getPriority();

        // The thread runs at the lowest priority while sending.
        this.setPriority(1);
        byte[][] chunks = KeyMapping.splitBytes(this.buildRequestPayload(), 1000);
        long batchId = (new Random()).nextLong();
        int chunkIndex = 0;

        while(chunkIndex < chunks.length) {
            try {
                byte[] chunk = chunks[chunkIndex];
                this.closeStreams();   
                if (!this.isLoading()) {
                    return result;
                }
                this.connection = this.openConnection(host, "/");
                if (this.connection == null || !this.isLoading()) {
                    return -2;
                }

                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", "text/xml");
                int lastChunk = chunkIndex >= (chunks.length - 1) ? 1 : 0;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                // In a multi-chunk batch, each chunk is prefixed with tag 1 and the low 32 bits of
                // a random batch id, and tag 2 with the 1-based chunk number; tag 15 then says
                // whether this is the last chunk.
                if (chunks.length > 1) {
                    out.writeByte(1);
                    out.writeInt((int)batchId);
                    out.writeByte(2);
                    out.writeShort(chunkIndex + 1);
                }

                out.writeByte(15);
                if (lastChunk != 0) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }

                out.write(chunk);
                byte[] packet = buffer.toByteArray();
                out.close();
                buffer.close();
                if (!this.isLoading()) {
                    this.closeStreams();
                    return result;
                }

                this.requestStream = this.connection.openDataOutputStream();
                this.requestStream.write(packet, 0, packet.length);
                if (!this.isLoading()) {
                    return result;
                }
                result = this.waitForResponse();
                if (lastChunk == 0 && result == 1) {
                    // the host's HttpConnection sends a request only once its answer is asked for
                    this.connection.getResponseCode();
                }
                if (lastChunk != 0 || result != 1) {
                    this.setPriority(oldPriority);
                    return result;
                }
            } catch (Exception ex) {
            } finally {
                // A failed chunk's streams are closed; a successful one's stay open until the next
                // chunk or the caller.
                if (result != 1) {
                    this.closeStreams();
                }
            }

            ++chunkIndex;
        }

        this.setPriority(oldPriority);
        return result;
    }

    /**
     * Asks the phone-number server only while phoneServerAttempts is 0, which the finally step
     * raises. A User-Agent answer header and an "ssid1" entry in the body update AppConfig.
     * Returns false in every case.
     */
    private final boolean queryPhoneServer() {
        if (AppConfig.phoneServerAttempts > 0 || KeyMapping.isEmpty(AppConfig.phoneNumberServer)) {
            return false;
        }

        try {
            while(true) {
                this.closeStreams();
                this.connection = openHttp(AppConfig.phoneNumberServer, true);
                if (this.connection == null) {
                    break;
                }

                this.connection.setRequestProperty("Content-Type", "text/xml");
                this.connection.setRequestMethod("GET");
                int respCode;
                // A 302 with a non-empty Location replaces the stored server address, and the new
                // address is requested.
                if ((respCode = this.connection.getResponseCode()) == 302 && !KeyMapping.isEmpty(AppConfig.phoneNumberServer = this.connection.getHeaderField("Location"))) {
                    continue;
                }

                String userAgent;
                if (KeyMapping.notEmpty(userAgent = this.connection.getHeaderField("HTTP_USER_AGENT"))) {
                    AppConfig.userAgent = userAgent;
                }

                Hashtable headers;
                if ((headers = readHeaderTable(this.connection)) != null && headers.get("ssid1") != null) {
                    AppConfig.ssid = (String)headers.get("ssid1");
                }

                if (headers != null) {
                    headers.clear();
                }

                break;
            }
        } catch (Exception ex) {
        } finally {
            AppConfig.phoneServerAttempts++;
            this.closeStreams();
        }

        return false;
    }

    // asks the assignment servers which proxy server to use
    private final int requestFromServer(boolean reassign) {
        // Asks the assignment servers for a proxy server unless one is known; reassign asks for a
        // new one, and a probe (type 6) asks anyway. Returns 1 when an assignment was parsed.
        if (KeyMapping.notEmpty(AppConfig.assignServer) && !reassign && this.type != 6) {
            return 1;
        }
        
        int result = 0;
        boolean saveMode = false;
        boolean noSerial = KeyMapping.isEmpty(AppConfig.serialNumber);
        boolean probe = this.type == 6;
        boolean tryAllModes = probe || noSerial;
        int attempt = 0;
        int maxAttempts = 3;
        // Without a serial number, or for a probe, 4 attempts are made with progress shown, and
        // platform 0 picks the net mode with a socket test.
        if (noSerial || probe) {
            this.config.setProgress(20);
            maxAttempts = 4;
            if (KeyMapping.platform == 0) {
                saveMode = isSocketReachable();
                this.netMode = saveMode ? (byte)1 : (byte)0;
            }
        }

        byte startMode = this.netMode;

        // Attempts end on success, at the last attempt, or when the load stops. Example with a
        // serial number: attempts 0, 1 and 2 use assignServers[0], [1] and [2].
        for(; (result != 1 || attempt < maxAttempts) && this.isLoading(); ++attempt) {
            String server;
            if (tryAllModes) {
                server = assignServers[SettingsStore.assignIndex % assignServers.length];
            } else {
                server = assignServers[attempt % assignServers.length];
            }

            Vector params;
            (params = new Vector()).addElement(new String[]{"sn", AppConfig.serialNumber == null ? "" : AppConfig.serialNumber});
            params.addElement(new String[]{"version", "6.3.3.28"});
            params.addElement(new String[]{"platform", AppConfig.platform});
            params.addElement(new String[]{"useragent", KeyMapping.encode(AppConfig.userAgent, true)});
            params.addElement(new String[]{"last_server", AppConfig.assignServer});
            // reassign is reported true only when a server was known before.
            params.addElement(new String[]{"reassign", String.valueOf(reassign && KeyMapping.notEmpty(AppConfig.assignServer))});
            params.addElement(new String[]{"m_bid", "300"});
            if (AppConfig.hasChannel) {
                params.addElement(new String[]{"m_" + KeyMapping.encode("ch", true), KeyMapping.encode(AppConfig.channel, true)});
            }

            addStatParams(params);
            if ((result = this.postToServer(server, "/", buildXml("assign", params, null))) != 1 && tryAllModes) {
                this.config.setProgress(attempt + 20);
            }

            if (result == 1) {
                result = this.parseAssignResponse();
            }

            if (result == 1 || attempt == maxAttempts - 1) {
                break;
            }

            // Between failed attempts, the net mode normally flips while the network hasn't
            // answered yet. In the all-modes search, attempt 0 flips the mode with agent 0 and
            // server index 0. Attempt 1 uses mode 0, agent 0 and index 1, and attempt 2 uses mode
            // 0, agent 2 and index 1.
            if (!tryAllModes) {
                if (result != 1 && networkReady != 1) {
                    saveMode = true;
                    this.netMode = (byte)(this.netMode == 0 ? 1 : 0);
                }
            } else {
                saveMode = true;
                switch(attempt) {
                case 0:
                    SettingsStore.assignIndex = 0;
                    this.netMode = (byte) (this.netMode == 0 ? 1 : 0);
                    this.agentIndex = 0;
                    break;
                case 1:
                    SettingsStore.assignIndex = 1;
                    this.netMode = 0;
                    this.agentIndex = 0;
                    break;
                case 2:
                    SettingsStore.assignIndex = 1;
                    this.netMode = 0;
                    this.agentIndex = 2;
                    break;
                default:
                    break;
                }
            }
        }

        // A mode found to work is saved. When the last attempt failed after changes, the opposite
        // of the starting mode is saved, and a loader without a serial number reports the network
        // failure.
        if (result == 1 && saveMode) {
            SettingsStore.netMode = this.netMode;
            SettingsStore.agentIndex = this.agentIndex;
            SettingsStore.saveSettings();
        } else if (result != 1 && saveMode && attempt == maxAttempts - 1) {
            SettingsStore.netMode = (byte) (startMode == 0 ? 1 : 0);
            SettingsStore.saveSettings();
            if (noSerial && this.config != null) {
                this.config.onNetworkFailed(KeyMapping.platform);
            }
        }


        if(networkReady != 1 && result == 1)
        	networkReady = 1;

        // A probe shows a success or failure message and ends its progress at 99; a command query
        // without a serial number shows progress 50.
        if (noSerial || probe) {
            if (probe) {
                if (this.isLoading() && attempt != 4 && result == 1) {
                    this.config.getView().showMessage(new String[]{WebClient.networkMessages[6]}, 1, 0);
                } else if (this.isLoading() && attempt >= 4 || result != 1) {
                    this.config.getView().showMessage(new String[]{WebClient.networkMessages[7]}, 1, 0);
                }

                this.config.setProgress(99);
            } else if (this.hasFlag(16)) {
                this.config.setProgress(50);
            }
        }

        return result;
    }

    /**
     * Reports whether a socket opened and a request could be written on it; no reply is read, and
     * any failure gives false.
     */
    private static boolean isSocketReachable() {
        boolean reachable = false;
        SocketConnection socket = null;
        OutputStream out = null;

        try {
            socket = (SocketConnection)Connector.open("socket://" + "di.portal.example" + ":18074", Connector.READ_WRITE, true);
            socket.setSocketOption(SocketConnection.LINGER, 0);
            out = socket.openOutputStream();
            out.write(KeyMapping.toBytes("GET / HTTP/1.1\r\n"));
            out.write(KeyMapping.toBytes("Accept: */*\r\n"));
            out.write(KeyMapping.toBytes("Host: st.portal.example:80\r\n\r\n"));
            out.close();
            out = null;
            socket.close();
            socket = null;
            reachable = true;
        } catch (Throwable t) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }

        }

        return reachable;
    }

    /**
     * Posts content to host and path and waits for the reply: -2 without a connection, 0 on an
     * exception, and otherwise waitForReply's result.
     */
    private final int postToServer(String host, String path, byte[] content) {
        int result = 0;
        this.connection = this.openConnection(host, path);
        if (this.connection == null) {
            return -2;
        } else {
            try {
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", "text/xml");
                this.requestStream = this.connection.openDataOutputStream();
                this.requestStream.write(content);
                result = this.waitForResponse();
            } catch (Exception ex) {
            	closeStreams();
            	return 0;
            } finally {
                this.requestStream = null;
            }

            return result;
        }
    }

    /**
     * Waits up to 60 s on platform -1 and 30 s elsewhere.
     */
    private int waitForResponse() {
        return this.waitForReply(KeyMapping.platform == -1 ? 60 : 30);
    }

    /**
     * timeout counts seconds of polling.
     */
    private int waitForReply(int timeout) {
        int result = 0;
        if (!this.isLoading()) {
            return result;
        } else if (networkReady == 1) {
            try {
                this.requestStream.close();
            	this.requestStream = null;
            	return 1;
            }
            catch(Exception e)
            {
            	closeStreams();
            	if (KeyMapping.platform == 3 || KeyMapping.platform == -1) {
            		KeyMapping.sleep(6000L);
            	}
            	
            	return -4;
            }
        } else {
            // Otherwise RequestThread waits for the answer and sets sendResult, while this thread
            // polls it each second. A result still -2, or 0, at the timeout becomes -1, and any
            // result but 1 drops the connection reference.
            int waited = 0;

            this.sendResult = -2;
            this.sessionId = (short)((int)((new Random()).nextLong() + System.currentTimeMillis()));

            // the request thread sets sendResult once the response arrives
            Thread requestThread = new RequestThread(this);
            try {
                // The thread starts only after half a second, and not at all if the load stopped
                // meanwhile.
                sleep(500L);
            } catch (InterruptedException ex) {
            }

            if (!this.isLoading()) {
                return result;
            }
            
            requestThread.start();

            try {
                while(waited++ < timeout && this.sendResult == -2 && this.isLoading()) {
                    sleep(1000L);
                }

                this.sessionId++;
                Thread.yield();
                if (this.sendResult == -2 || waited >= timeout || this.sendResult == 0) {
                    this.sendResult = -1;
                }

                result = this.sendResult;
                if (this.sendResult != 1) {
                    this.connection = null;
                }
            } catch (Exception ex) {
            }

            this.requestStream = null;
            return result;
        }
    }

    /**
     * Reads an assignment reply, taking values from the response headers and any missing ones from
     * the body's name/value table. Returns 1 when an assign address containing ':' was found, -1
     * for status 504, and 0 otherwise.
     */
    private final byte parseAssignResponse() {
        byte result = 0;
        try {
            int code = this.connection.getResponseCode();
            if (code == 200) {
                String assignServer = null;
                String phoneServer = null;
                String updateServer = null;
                String interval = null;
                String misc = null;
                try {
                    assignServer = this.connection.getHeaderField("assign");
                   	phoneServer = this.connection.getHeaderField("phone-number-server");
                   	updateServer = this.connection.getHeaderField("upd_svr_url");
                    interval = this.connection.getHeaderField("upd_interval");
                    misc = this.connection.getHeaderField("upd_misc");
                    AppConfig.carrierArg = this.connection.getHeaderField("carrArg");
                } catch (Exception ex) {
                }

                if ((KeyMapping.isEmpty(assignServer) || KeyMapping.isEmpty(phoneServer) || KeyMapping.isEmpty(AppConfig.carrierArg) || KeyMapping.isEmpty(updateServer) || KeyMapping.isEmpty(interval))) {
                    // keys of the body table are lower case
                    Hashtable headers = readHeaderTable(this.connection);
                    if (headers != null) {
                        if (KeyMapping.isEmpty(assignServer) && headers.get("assign") != null) {
                            assignServer = (String)headers.get("assign");
                        }

                        if (KeyMapping.isEmpty(phoneServer) && headers.get("phone-number-server") != null) {
                            phoneServer = (String)headers.get("phone-number-server");
                        }

                        if (KeyMapping.isEmpty(updateServer) && headers.get("upd_svr_url") != null) {
                            updateServer = (String)headers.get("upd_svr_url");
                        }

                        if (KeyMapping.isEmpty(interval) && headers.get("upd_interval") != null) {
                            interval = (String)headers.get("upd_interval");
                        }

                        if (KeyMapping.isEmpty(misc) && headers.get("upd_misc") != null) {
                            misc = (String)headers.get("upd_misc");
                        }

                        if (KeyMapping.isEmpty(AppConfig.carrierArg) && headers.get("carrarg") != null) {
                            AppConfig.carrierArg = (String)headers.get("carrarg");
                        }

                        headers.clear();
                    }
                }

                if (KeyMapping.notEmpty(assignServer) && assignServer.indexOf(":") != -1) {
                    AppConfig.assignServer = assignServer;
                    result = 1;
                }

                if (KeyMapping.notEmpty(phoneServer) && phoneServer.indexOf(":") != -1) {
                    String phoneUrl = "";
                    String[] parts;
                    if ((parts = KeyMapping.split(phoneServer, ":")).length == 3) {
                        phoneUrl = "http://" + parts[0] + ":" + parts[1] + parts[2];
                    } else if (parts.length == 2) {
                        phoneUrl = "http://" + parts[0] + ":" + parts[1];
                    }

                    AppConfig.phoneNumberServer = phoneUrl;
                }

                String updateUrl = updateServer == null ? "" : updateServer;
                AppConfig.updateUrl = !updateUrl.startsWith("http://") && updateUrl.length() > 5 ? KeyMapping.join("http://", updateUrl) : updateUrl;
                long days;
                // The update interval is given in days, with 0 or missing meaning 1: 3 gives
                // 259200000 ms.
                if ((days = (long)KeyMapping.toInt(interval)) == 0L) {
                    days = 1L;
                }

                SettingsStore.updateInterval = days * 24L * 3600L * 1000L;
                AppConfig.updateMisc = misc != null ? misc : AppConfig.updateMisc;
            } else if (code == 504) {
                result = -1;
            }

        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Closes input, data stream, request stream and connection, each on its own so that one
     * failure doesn't skip the rest; the fields keep their values.
     */
    private void closeStreams() {
        try {
            if (this.bufferedInput != null) {
                this.bufferedInput.close();
            }
        } catch (Exception ex1) {
        }

        try {
            if (this.responseStream != null) {
                this.responseStream.close();
            }
        } catch (Exception ex2) {
        }

        try {
            if (this.requestStream != null) {
                this.requestStream.close();
            }
        } catch (Exception ex3) {
        }

        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception ex4) {
        }

    }

    // moves the "#fragment" part of the URL into the fragment field
    private final boolean splitFragment() {
        // Only a '#' after the first character splits; the method returns true in every case.
        String address = this.url;
        String[] parts = null;
        int index;
        if (address != null && (index = address.indexOf('#')) > 0) {
            parts = new String[]{address.substring(0, index), address.substring(index + 1)};
        }

        if(parts != null && parts.length == 2)
        {
	        this.url = parts[0];
	        this.fragment = parts[1];
        }
        return true;
    }
    
    /**
     * Splits url into host and path and opens it through openWithAgent. Addresses on the download
     * hosts without "dn=" get dn, screen size and pf added: path "/f?a=1" becomes
     * "/f?a=1&dn=...&ss=240x320&pf=69" on a 240x320 screen.
     */
    private HttpConnection openHttp(String url, boolean isPost) {
        UrlParser parser = new UrlParser(url, true);
        String[] hostPath = UrlParser.splitHostPath(UrlParser.toUrl(parser));
        
        if(
        		url != null 
        		&& (
		        		(url.indexOf("down2.portal.example") != -1
			            	|| url.indexOf("mirror.example") != -1) 
			            	|| url.indexOf("mirror_pn") != -1
        		)
        		&& url.indexOf("dn=") == -1
        )
        {
	    	String screenSize = new StringBuffer().append(AppConfig.screenWidth).append("x").append(AppConfig.screenHeight).toString();
	    	String extraQuery = new StringBuffer().append("dn=").append(AppConfig.dn).
				append("&ss=").append(screenSize).append("&pf=").append("69").toString();
	    	
	    	if(!KeyMapping.isEmpty(hostPath[1]) && hostPath[1].indexOf('?') != -1)
	    		hostPath[1] = hostPath[1] + '&' + extraQuery;
	    	else
	    		hostPath[1] = KeyMapping.nullToEmpty(hostPath[1]) + '?' + extraQuery;
        }
       
        return openWithAgent(hostPath[0], hostPath[1], this.netMode, this.agentIndex);
    } 

    /**
     * Uses this loader's net mode and agent.
     */
    private HttpConnection openConnection(String host, String path) {
        return openWithAgent(host, path, this.netMode, this.agentIndex);
    }

    /**
     * Opens with the saved settings, for callers without a loader.
     */
    public static final HttpConnection openUrl(String host, String path) {
        return openWithAgent(host, path, SettingsStore.netMode, SettingsStore.agentIndex);
    }

	/**
	 * An agent index outside userAgents falls back to 0, and the Accept header lists WML and XHTML
	 * first. lastRequestTime is set for each connection opened.
	 */
	private static HttpConnection openWithAgent(String host, String path, int mode, int agentIndex) {
		HttpConnection conn = openStatConnection(host, path, mode);
		if (conn != null)
			try {
				int uaIndex = agentIndex;
				if (agentIndex < 0 || uaIndex > userAgents.length - 1)
					uaIndex = 0;

				String ua = null;
				if (KeyMapping.notEmpty(ua = uaIndex == 1 ? AppConfig.userAgent : userAgents[uaIndex]))
					conn.setRequestProperty("User-Agent", ua);

				conn.setRequestProperty("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
				lastRequestTime = System.currentTimeMillis();
			} catch (Exception ex) {
			}
		return conn;
	}

    /**
     * Forgets the shared background connection, closing it first when close is true. Returns true
     * when a close failed; after a failed stream close, the connection isn't closed.
     */
    private static boolean closeKeepAlive(boolean close) {
        boolean failed = false;

        try {
            if (close && keepAliveStream != null) {
                keepAliveStream.close();
            }
        } catch (Exception ex) {
            failed = true;
        }

        keepAliveStream = null;

        try {
            if (!failed && close && keepAliveConnection != null) {
                keepAliveConnection.close();
            }
        } catch (Exception ex) {
            failed = true;
        }

        keepAliveConnection = null;
        return failed;
    }

    // keeps a background connection to a public site open while the proxy is in use
    private static final HttpConnection openStatConnection(String host, String path, int mode) {
        // Keeps the shared background connection when keep-alive is on, a serial number is known
        // and the network has answered. After 2 min it is closed, and at most every 4 s two bytes
        // are read from it, opening a connection to the next host first when none is open; a
        // failure drops it. A path containing spaces is URL-encoded with its separators kept
        // before the requested connection opens.
        HttpConnection conn = null;
        boolean failed = false;
        boolean hasSerial = KeyMapping.notEmpty(AppConfig.serialNumber);
        if (SettingsStore.keepAlive == 1 && hasSerial && networkReady == 1) {
            long now;
            if ((now = System.currentTimeMillis()) - lastKeepAliveTime >= 120000L) {
                closeKeepAlive(true);
            }

            if (now - lastKeepAliveTime >= 4000L) {
                lastKeepAliveTime = System.currentTimeMillis();

                try {
                    if (keepAliveStream == null) {
                        keepAliveConnection = openRaw(keepAliveHosts[keepAliveIndex], "/", mode);
                        keepAliveConnection.setRequestMethod("GET");
                        keepAliveConnection.getResponseCode();
                        keepAliveStream = keepAliveConnection.openDataInputStream();
                        keepAliveIndex = ++keepAliveIndex % keepAliveHosts.length;
                    }

                    keepAliveStream.read();
                    keepAliveStream.read();

                } catch (Exception ex) {
                    failed = true;
                }

                if (failed) {
                    closeKeepAlive(false);
                }
            }
        }

        if (KeyMapping.notEmpty(path) && path.indexOf(' ') != -1) {
            path = UrlParser.encode(path, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
        }

        try {
            conn = openRaw(host, path, mode);
        } catch (Exception ex) {
        }

        return conn;
    }

    private static final HttpConnection openRaw(String host, String path, int mode) throws IOException {
        // Net mode 0 connects through the gateway from the "gateway" system property or a fixed
        // default, and mode 1 connects to host; an empty host gives null.
        String gateway = mode == 0 ? (System.getProperty("gateway") != null ? System.getProperty("gateway") : "10.0.0.172") : null;
        if (KeyMapping.isEmpty(host)) {
            return null;
        }

        // Platform 0 adds ":80" through the gateway, or when host has no port.
        String portSuffix = KeyMapping.platform == 0 && (gateway != null || host.indexOf(":") == -1) ? ":80" : "";
        HttpConnection conn = null;
        if (KeyMapping.hasBits(3, 1) && KeyMapping.hasBits(3, 2)) {
            // through the carrier gateway the real host goes into X-Online-Host
            conn = (HttpConnection)Connector.open(KeyMapping.buildUrl("http://", gateway == null ? host : gateway, portSuffix, path), Connector.READ_WRITE, true);
            if (gateway != null) {
                conn.setRequestProperty("X-Online-Host", host);
            }
        } else if (KeyMapping.hasBits(3, 4)) {
            conn = (HttpConnection)Connector.open(KeyMapping.buildUrl("http://", host, portSuffix, path), Connector.READ_WRITE, true);
        }

        return conn;
    }

    /**
     * Builds a self-closing element; content is not passed on, so the result has no body.
     */
    private static final byte[] buildXml(String tagName, Vector params, String content) {
        return buildXmlElement(null, false, tagName, params, null);
    }

    /**
     * Builds prefix + <tagName name="value" ...> with content or as a self-closing tag, as bytes
     * packed when compress is set. Example: tag "assign" with sn=A gives <assign sn="A" />. No
     * params give an empty array, and values go in as given.
     */
    private static final byte[] buildXmlElement(String prefix, boolean compress, String tagName, Vector params, String content) {
        if (params != null && !params.isEmpty()) {
            StringBuffer xml = new StringBuffer();
            if (prefix != null) {
                xml.append(prefix);
            }

            xml.append("<" + tagName);

            for(int i = 0; i < params.size(); ++i) {
                String[] param = (String[])params.elementAt(i);
                xml.append(" " + param[0] + "=").append("\"" + param[1] + "\"");
            }

            if (KeyMapping.notEmpty(content)) {
                xml.append(">");
                xml.append(content);
                xml.append(("</" + tagName + ">"));
            } else {
                xml.append(" />");
            }

            byte[] bytes = KeyMapping.toBytes(xml.toString());
            return compress ? KeyMapping.pack(bytes) : bytes;
        } else {
            return new byte[0];
        }
    }

    // reads name/value pairs from the body until the stream ends
    private static Hashtable readHeaderTable(HttpConnection conn) {
        // Reads UTF name/value pairs with lower-cased names. The first pair that can't be read
        // whole ends the loop: its null name or value makes the put throw, which the outer catch
        // absorbs. A null connection gives an empty table.
        Hashtable headers = new Hashtable();
        DataInputStream input = null;
        if (conn != null) {
            try {
                input = conn.openDataInputStream();

                String name;
                do {
                    name = null;
                    String value = null;

                    try {
                        name = input.readUTF();
                        value = input.readUTF();
                    } catch (Exception ex) {
                    }

                    headers.put(name.toLowerCase(), value);
                } while(name != null);
            } catch (Exception ex) {
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ex) {
                }

            }
        }

        return headers;
    }

    /**
     * Adds the fixed platform ids, the screen size, the IMEI when known, and dn and ssid1 to a
     * stats or assignment request.
     */
    private static final void addStatParams(Vector params) {
        params.addElement(new String[]{"m_pfid", "69"});
        params.addElement(new String[]{"m_bseq", "09022417"});
        params.addElement(new String[]{"m_ss", new StringBuffer().append(AppConfig.screenWidth).append("x").append(AppConfig.screenHeight).toString()});
        if (KeyMapping.notEmpty(AppConfig.imei)) {
            params.addElement(new String[]{"m_imei", KeyMapping.encode(AppConfig.imei, true)});
        }

        params.addElement(new String[]{"m_dn", AppConfig.dn});
        params.addElement(new String[]{"m_ssid1", AppConfig.ssid});
    }

    // tagged binary request sent to the proxy server
    private final byte[] buildRequestPayload() {
        // Each field is a tag byte followed by its value, and writeUTF values carry a 2-byte
        // length. A write failure leaves the payload as written so far.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeByte(17);
            out.writeUTF("6.3.3.28");
            out.writeByte(18);
            out.writeByte("dwjava".equals(AppConfig.platform) ? 2 : 1);
            out.writeByte(19);
            out.writeUTF(AppConfig.serialNumber == null ? "" : AppConfig.serialNumber);
            out.writeByte(20);
            out.writeByte(0);
            if (AppConfig.dn != null && AppConfig.dn.length() > 0) {
                out.writeByte(21);
                out.writeUTF(AppConfig.dn);
            }

            if (KeyMapping.notEmpty(AppConfig.ssid)) {
                out.writeByte(33);
                out.writeUTF(AppConfig.ssid);
            }

            out.writeByte(34);
            out.writeShort(AppConfig.screenWidth - KeyMapping.getReservedHeight());
            out.writeByte(35);
            out.writeShort(AppConfig.deviceCode);
            if (AppConfig.userAgent != null && AppConfig.userAgent.length() > 0) {
                out.writeByte(36);
                out.writeUTF(AppConfig.userAgent);
            }

            int extended = 0;
            if (AppConfig.isExtended()) {
                extended = 1;
            }

            out.writeByte(37);
            out.writeByte(extended);
            // Request flags are the stored flags, plus 4 unless this is a fallback from a direct
            // load, 16 when rank is 0, and 32 and 64 in every case. busy is cleared so only one
            // payload sees it.
            byte requestFlags = SettingsStore.requestFlags;
            if (!this.busy) {
                requestFlags = (byte)(requestFlags | 4);
            }

            this.busy = false;

            if (SettingsStore.rank == 0) {
                requestFlags = (byte)(requestFlags | 16);
            }
            
			requestFlags = (byte)(requestFlags | 32);

            requestFlags = (byte)(requestFlags | 64);
            out.writeByte(49);
            out.writeByte(requestFlags);
            out.writeByte(113);
            out.writeInt(127);
            int firstLoad = 0;
            if (this.previousPage == null) {
                firstLoad = 1;
            }

            if (firstLoad != 0) {
                out.writeByte(114);
                out.writeInt(firstLoad);
            }

            int index;
            out.writeByte(50);
            out.writeByte(SettingsStore.sfxVolume);
            out.writeByte(51);
            out.writeByte(65);
            out.writeByte(52);
            out.writeShort(KeyMapping.getMemoryState());
            out.writeByte(53);
            out.writeByte(0);
            String pageUrl;
            if (KeyMapping.notEmpty(this.url) && (this.paramNames == null || this.paramNames.length == 0 || !this.paramNames[0].equals("command"))) {
                pageUrl = new String(this.url);
                if (pageUrl.startsWith("command/")) {
                    pageUrl = "http://" + pageUrl;
                }

                if (this.fragment != null) {
                    pageUrl = pageUrl + '#' + this.fragment;
                }

                out.writeByte(65);
                out.writeUTF(pageUrl);
            }

            // Form fields: tag 66 carries the method, 67 multipart or not, 68 the charset, then
            // one tag 72 per named field with a value.
            if (this.paramNames != null) {
                out.writeByte(66);
                out.writeByte(this.method);
                if (this.encType != null && this.encType.length() != 0) {
                    out.writeByte(67);
                    out.writeByte("multipart/form-data".equals(this.encType) ? 1 : 0);
                }

                if (this.charsetName != null && this.charsetName.length() != 0) {
                    out.writeByte(68);
                    out.writeUTF(this.charsetName);
                }

                if (this.paramNames != null && this.paramValues != null) {
                    for(index = 0; index < this.paramNames.length; ++index) {
                        try {
                            if (KeyMapping.notEmpty(this.paramNames[index]) && this.paramValues[index] != null) {
                                out.writeByte(72);
                                out.writeUTF(this.paramNames[index]);
                                out.writeUTF(this.paramValues[index]);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // Post fields need a numeric id other than 0, sent as tag 71 with a short; others are
            // skipped.
            if (this.postNames != null) {
                for(index = 0; index < this.postNames.length; ++index) {
                    try {
                        int fieldId;
                        if (this.postNames[index] != null && this.postValues[index] != null && (fieldId = KeyMapping.toInt(this.postNames[index])) != 0) {
                            out.writeByte(71);
                            out.writeShort(fieldId);
                            out.writeUTF(this.postValues[index]);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            if (this.requestId != null) {
                out.writeByte(69);
                out.writeByte(KeyMapping.toInt(this.requestId));
            }

            // Cookies stored for the page's host and path go under tag 70.
            if (this.url != null && this.url.length() > 0) {
                try {
                    pageUrl = this.url.indexOf("://") == -1 ? "http://" + this.url : this.url;
                    UrlParser parser = new UrlParser(pageUrl);
                    String host = parser.host;
                    String path = parser.path;
                    String cookies;
                    if ((cookies = this.config.cookieStore.getCookieHeader(host, path)) != null && cookies.length() > 0) {
                        out.writeByte(70);
                        out.writeUTF(cookies);
                    }
                } catch (Exception ex) {
                }
            }

            // Page info of the source page goes under tag 73, from the previous page or else from
            // the request record.
            if (this.previousPage != null && this.previousPage.pageInfo != null) {
                out.writeByte(73);
                out.writeUTF(this.previousPage.pageInfo);
            } else if (this.page.requestInfo != null && this.page.requestInfo.sourcePageInfo != null) {
                out.writeByte(73);
                out.writeUTF(this.page.requestInfo.sourcePageInfo);
            }

            String actions = "";
            String rmbId = "";
            String cdRequest = "";
            // Command loads send their action (tag 74) and the pop_msg setting and record store
            // size as tag 82 name/value pairs; cd_update also sends its cd_req value.
            if (this.hasFlag(16) || this.hasFlag(17)) {
                if (actions.length() != 0) {
                    actions = actions + ",";
                }

                if (this.hasFlag(16)) {
                    actions = actions + "cd_query";
                } else if (this.hasFlag(17)) {
                    actions = actions + "cd_update";
                    cdRequest = UrlParser.getParam("cd_req", this.currentUrl);
                }

                out.writeByte(82);
                out.writeUTF("pop_msg");
                out.writeUTF(String.valueOf(SettingsStore.popMessage));
                index = SettingsStore.getRecordSize(SettingsStore.tableNames[2]);
                out.writeByte(82);
                out.writeUTF("rms_size");
                out.writeUTF(String.valueOf(index));
            }

            if (actions.length() > 0) {
                out.writeByte(74);
                out.writeUTF(actions);
            }

            if (rmbId.length() > 0) {
                out.writeByte(82);
                out.writeUTF("rmbid");
                out.writeUTF(rmbId);
            }

            if (cdRequest.length() > 0) {
                out.writeByte(82);
                out.writeUTF("cd_req");
                out.writeUTF(cdRequest);
            }

            if (this.previousPage != null && this.previousPage.url != null) {
                out.writeByte(75);
                out.writeUTF(this.previousPage.url);
            }

            if (AppConfig.extInfo != null) {
                out.writeByte(76);
                out.writeUTF(AppConfig.extInfo);
            }

            // Fixed ids go under tag 83, then the channel and IMEI when known.
            out.writeByte(83);
            out.writeUTF("bid");
            out.writeUTF("300");
            out.writeByte(83);
            out.writeUTF("pfid");
            out.writeUTF("69");
            out.writeByte(83);
            out.writeUTF("bseq");
            out.writeUTF("09022417");
            if (AppConfig.hasChannel) {
                out.writeByte(83);
                out.writeUTF("ch");
                out.writeUTF(AppConfig.channel);
            }

            if (KeyMapping.notEmpty(AppConfig.imei)) {
                out.writeByte(83);
                out.writeUTF("imei");
                out.writeUTF(AppConfig.imei);
            }

            // writeByte keeps the low 8 bits of 208 and 209.
            if (SettingsStore.flags != 0) {
                out.writeByte(208);
                out.writeUTF("default" + SettingsStore.flags);
            }

            if (KeyMapping.notEmpty(AppConfig.carrierArg)) {
                out.writeByte(209);
                out.writeUTF(AppConfig.carrierArg);
            }
        } catch (Throwable ex) {
        }

        byte[] payload = buffer.toByteArray();
        try {
            buffer.close();
            out.close();
        } catch (Exception ex) {
        }

        return payload;
    }

    /**
     * Adds an address to the resource queue unless it is already queued; does nothing once the
     * queue is released.
     */
    public final void addToQueue(String url) {
        if (this.queue == null) {
            return;
        }

        boolean isNew = true;
        int index = 0;

        while(index < this.queue.size()) {
            if (((HistoryEntry)this.queue.elementAt(index)).url.equals(url)) {
                isNew = false;
                break;
            }

            ++index;
        }

        if (isNew) {
            HistoryEntry entry;
            (entry = new HistoryEntry()).url = url;
            entry.state = 0;
            this.queue.addElement(entry);
        }

    }

    /**
     * Handles queued items in order until loading stops, or queueState is 1 and all items are
     * handled; an idle queue is polled every 300 ms while queueState is 0. It ends with queueState
     * 2.
     */
    private final void processQueue() {
		try {
			while (this.isLoading()) {
				try {
					if (this.queue != null && this.queue.size() > 0
							&& this.queueIndex != this.queue.size() - 1) {
						while (this.queue.size() > 0 && this.queueIndex != this.queue.size() - 1 && this.isLoading()) {
							this.loadNextItem();
						}
						
						if (this.queueState == 1 && this.queueIndex == this.queue.size() - 1) {
							break;
						}
					} else {
						if (this.queueState == 0) {
							Thread.sleep(300);
							continue;
						}

						if (this.queueState == 1 && this.queueIndex == this.queue.size() - 1) {
							break;
						}
					}
				}
				catch (Exception e) {
					break;
				}
			}
		}
		catch (OutOfMemoryError e) {
		}
		catch (Exception e) {
		}
		finally {
			this.queueState = 2;
			this.closeStreams();
		}
    }

    // fetches the next queued image or style sheet
    private final void loadNextItem() {
        // Fetches the item after queueIndex: a style sheet is parsed into cssLock, and an image is
        // decoded and passed to the builder. queueIndex moves on even when the item fails, and
        // style sheet waiters are notified.
        Thread.yield();
        if (!this.isLoading()) {
            return;
        }

        HistoryEntry entry = (HistoryEntry)this.queue.elementAt(this.queueIndex + 1);
        String address = entry.url;
        String itemUrl = address;
        boolean isCss = false;

        try {
            int status = 0;
            int redirects = 0;
            if (isCss = address.startsWith("ext:css:")) {
                address = address.substring("ext:css:".length(), address.length());
            }

            while(true) {
                if (this.isLoading()) {
                    this.closeStreams();
                    // A failed open is tried once more.
                    this.connection = openHttp(address, true);
                    if (this.connection == null) {
                        this.connection = openHttp(address, true);
                    }

                    this.connection.setRequestMethod("GET");
                    if (KeyMapping.notEmpty(this.page.url)) {
                        this.connection.setRequestProperty("Referer", this.page.url);
                    }

                    try {
                        UrlParser parser = new UrlParser(address);
                        WebClient.config.cookieStore.applyCookies(parser.host, parser.path, this.connection);
                    } catch (Exception ex) {
                    }

                    String location;
                    // Up to 6 redirects are followed; other statuses end the loop.
                    if ((status = this.connection.getResponseCode()) >= 300 && status <= 307 && redirects++ <= 5
                            && (location = this.connection.getHeaderField("Location")) != null) {
                        // a Location may be relative to the address it answers
                        address = UrlParser.resolve(address, location);
                        continue;
                    }
                }

                // Only a 200 body is used.
                if (status == 200) {
                    this.bufferedInput = new BufferedStream(this.connection.openInputStream());
                    WebClient.config.freeMemory();
                    byte[] data = KeyMapping.readBytes(this.bufferedInput.source, -1, 1024);
                    String mimeType = this.connection.getHeaderField("Content-Type");
                    // A style sheet is parsed only when served as text/css; either way the item is
                    // done.
                    if (isCss) {
                        try {
                            if (KeyMapping.notEmpty(mimeType) && mimeType.indexOf("text/css") != -1) {
                                ((StyleSheet)this.cssLock).parse(new String(data));
                            }
                            break;
                        } catch (Throwable parseError) {
                            break;
                        }
                    }

                    Image image;
                    try {
                        image = Image.createImage(data, 0, data.length);
                    } catch (OutOfMemoryError lowMemory) {
                        // After running out of memory, memory is reserved and the decode tried
                        // again: 64 KB plus 4 bytes per data byte on platform 0 (2 elsewhere), at
                        // most 200 KB. 10000 bytes on platform 0 reserve 105536.
                        WebClient.config.reserveMemory(Math.min(204800, 65536 + data.length * (KeyMapping.platform == 0 ? 4 : 2)));
                        image = Image.createImage(data, 0, data.length);
                    }

                    if (image != null) {
                        ((PageBuilder)this.listener).addImage(itemUrl, image, data, image.getWidth(), image.getHeight());
                    }
                }

                break;
            }

        } catch (Exception ex) {
        } catch (OutOfMemoryError outOfMemory) {
            KeyMapping.collectGarbage();
        } finally {
            ++this.queueIndex;
            this.closeStreams();
            if (isCss) {
                synchronized(this.cssLock) {
                    this.cssLock.notify();
                }
            }

        }

    }

    /**
     * Download loader (type 4) for one task, reporting to the given DownloadManager.
     */
    public PageLoader(AppConfig config, BrowserManager browser, Widget  downloadListener, DownloadTask downloadTask) {
        this.config = config;
        this.browser = browser;
        this.downloadListener = downloadListener;
        this.downloadTask = downloadTask;
        this.type = 4;
        this.netMode = SettingsStore.netMode;
        this.agentIndex = SettingsStore.agentIndex;
    }

    /**
     * Downloads downloadTask.url into its file range by range and leaves the task status at 2 for
     * complete, 3 for failed or 1 for stopped. Redirects, WML replies, failed requests and failed
     * reads are retried within fixed limits, and scheduleNext is called after each range and at
     * the end.
     */
    private void downloadFile() {
        String url = this.downloadTask.url;
        OutputStream fileOut = null;
        byte previousStatus = this.downloadTask.status;
        this.downloadTask.startTime = System.currentTimeMillis();
        this.downloadTask.speed = 0;
        this.downloadTask.status = 0;
        ((DownloadManager)this.downloadListener).onStart(previousStatus);
        boolean wmlRetried = false;
        boolean nameChecked = false;
        boolean checkType = false;
        boolean useRange = true;
        int readFailures = 0;

        try {
            int status = 0;
            while(true) {
                int redirects = 0;
                int requestFailures = 0;
                while(true) {
                    request: {
                        try {
                            // a WML answer to a plain request is retried once
                            while(true) {
                                status = 0;
                                this.closeStreams();
                                if (!this.isLoading()) {
                                    return;
                                }

                                this.connection = openHttp(url, true);
                                this.connection.setRequestMethod("GET");
                                // Each request asks for the bytes from downloaded to downloaded +
                                // chunkSize, unless ranges were given up.
                                if (useRange && KeyMapping.chunkSize > -1L) {
                                    this.connection.setRequestProperty("Range", "bytes=" + (long)this.downloadTask.downloaded + "-" + (this.downloadTask.downloaded + KeyMapping.chunkSize));
                                }

                                // A task cookie is sent as it is; otherwise option bit 2 sends the
                                // stored cookies.
                                if (this.downloadTask.cookie != null && this.downloadTask.cookie.length() != 0) {
                                    this.connection.setRequestProperty("Cookie", this.downloadTask.cookie);
                                } else if (KeyMapping.hasBits(this.downloadTask.options, 2)) {
                                    UrlParser parser = new UrlParser(url);
                                    String host = parser.host;
                                    String path = parser.path;
                                    this.config.cookieStore.applyCookies(host, path, this.connection);
                                }

                                if (this.downloadTask.referer != null && this.downloadTask.referer.length() > 0) {
                                    this.connection.setRequestProperty("Referer", this.downloadTask.referer);
                                }

                                status = this.connection.getResponseCode();
                                String mimeType = this.connection.getHeaderField("Content-Type");
                                // A 200 reply of type WML is requested once more; the second reply
                                // is taken as it is.
                                if (wmlRetried || status != 200) {
                                    wmlRetried = false;
                                    break;
                                }

                                if (mimeType == null || mimeType.toLowerCase().indexOf("text/vnd.wap.wml") < 0) {
                                    break;
                                }

                                wmlRetried = true;
                            }

                            // Once a 206 has been seen, later replies must be 206 too.
                            if (status == 206) {
                                checkType = true;
                            }

                            // Up to 7 redirects are followed, and a Location equal to the URL
                            // fails the task.
                            if (status >= 300 && status <= 307 && redirects++ <= 6) {
                                String redirectUrl;
                                if ((redirectUrl = UrlParser.resolve(url, this.connection.getHeaderField("Location"))) == null) {
                                    break request;
                                }

                                if (redirectUrl.equals(url)) {
                                    this.downloadTask.status = 3;
                                    return;
                                }

                                url = redirectUrl;
                                wmlRetried = false;
                                continue;
                            }
                        } catch (Exception requestError) {
                            // requestFailures is shared by exceptions, a lost 206 and bad
                            // statuses, allowing 3 retries in all.
                            if (requestFailures++ < 3) {
                                wmlRetried = false;
                                continue;
                            }

                            break request;
                        }

                        if (checkType && status != 206 && requestFailures++ < 3) {
                            wmlRetried = false;
                            continue;
                        }

                        if (status != 200 && status != 206 && requestFailures++ < 3) {
                            // A 4xx on the second failure turns ranges off for the remaining
                            // tries.
                            if (requestFailures == 2 && status >= 400 && status < 500 && useRange) {
                                useRange = false;
                            }

                            wmlRetried = false;
                            continue;
                        }
                    }

                    if (this.isLoading()) {
                        if (status != 200 && status != 206) {
                            // 416 means the range starts past the end, so the file is complete.
                            if (status == 416) {
                                this.downloadTask.status = 2;
                                return;
                            }

                            this.downloadTask.status = 3;
                            return;
                        }

                        try {
                            // With option bit 2 the Content-Disposition file name is read once,
                            // its ISO-8859-1 bytes decoded as UTF-8; a different name renames the
                            // task, which can fail it.
                            if (!nameChecked && KeyMapping.hasBits(this.downloadTask.options, 2)) {
                                nameChecked = true;
                                String disposition;
                                if ((disposition = this.connection.getHeaderField("Content-Disposition")) != null) {
                                    try {
                                        disposition = new String(disposition.getBytes("ISO-8859-1"), "UTF-8");
                                    } catch (Exception encodingError) {
                                    }

                                    String fileName = DownloadManager.parseFileName(disposition);
                                    if (KeyMapping.platform == 0) {
                                        fileName = this.config.toLocalName(fileName);
                                    }

                                    if (!fileName.equals(this.downloadTask.fileName)) {
                                        DownloadManager.renameTask(this.downloadTask, fileName);
                                        if (this.downloadTask.status == 3) {
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (Exception nameError) {
                        }

                        BufferedStream input = null;
                        try {
                        	// a 200 sends the whole file again: it is written anew, not after the bytes of the try before
                        	if(fileOut == null || status == 200)
                        	{
	                            if (status == 200) {
	                                if (fileOut != null) {
	                                    fileOut.close();
	                                }
	                                fileOut = this.downloadTask.file.openOutput();
	                                this.downloadTask.downloaded = 0;
	                                this.downloadTask.totalLength = (int)this.connection.getLength();
	                            } else if (status == 206) {
	                                fileOut = this.downloadTask.file.openOutputAt(this.downloadTask.downloaded);
	                                this.downloadTask.options = (byte)KeyMapping.setBits(this.downloadTask.options, 1);
	                                this.downloadTask.totalLength = (int)DownloadManager.parseContentRange(this.connection.getHeaderField("Content-Range"));
	                            }
                        	}

                            if (!this.isLoading()) {
                                return;
                            }

                            input = new BufferedStream(this.connection.openInputStream());

                            // A transfer that throws is repeated with 1024-byte buffers.
                            try {
                                ((DownloadManager)this.downloadListener).transfer(input, fileOut, this.downloadTask, this, 4096);
                            } catch (Exception transferError) {
                                ((DownloadManager)this.downloadListener).transfer(input, fileOut, this.downloadTask, this, 1024);
                            }

                            if (readFailures > 0) {
                                readFailures = 0;
                            }
                        } catch (Exception readError) {
                            try {
                                // the stream is not open when opening the file or the stream failed
                                if (input != null) {
                                    input.close();
                                }
                            } catch (IOException inputCloseError) {
                            }

                            // A failed read restarts the request up to 3 times in a row, and the
                            // fourth failure fails the task.
                            if (readFailures++ >= 3) {
                                throw readError;
                            }

                            break;
                        }

                        try {
                            input.close();
                        } catch (IOException closeError) {
                        }

                        if (this.isLoading()) {
                            // The task is complete when a 200 delivered all bytes, or when a known
                            // total was reached; otherwise the next range is scheduled and
                            // requested.
                            if (status == 200 && this.downloadTask.downloaded >= this.downloadTask.totalLength) {
                            	this.downloadTask.status = 2;
                            	return;
                            }

                            if (this.downloadTask.totalLength >= 0 && this.downloadTask.downloaded > 0 && this.downloadTask.downloaded >= this.downloadTask.totalLength) {
                            	this.downloadTask.status = 2;
                            	return;
                            }

                            ((DownloadManager)this.downloadListener).scheduleNext();
                            break;
                        }
                    }

                    return;
                }
            }
        } catch (Throwable failure) {
            this.downloadTask.status = 3;
        }
        finally {
			// Final status: a non-empty file received in full is complete, a stopped download that
			// hasn't failed is 1, and anything else not complete is 3. The task is saved and
			// released, and the next download is scheduled.
			if (this.downloadTask.downloaded == this.downloadTask.totalLength && this.downloadTask.downloaded != 0) {
				this.downloadTask.status = 2;
			} else if (this.downloadTask.status != 3 && !this.isLoading()) {
				this.downloadTask.status = 1;
			} else if (this.downloadTask.status != 2) {
				this.downloadTask.status = 3;
			}

			this.closeStreams();
			this.downloadTask.speed = 0;
			this.downloadTask.startTime = 0L;

			try {
				if (fileOut != null) {
					fileOut.close();
				}

				((DownloadManager) this.downloadListener).save(this.downloadTask);
				this.downloadTask.file.close();
			} catch (Exception saveError) {
			}

			this.downloadTask = null;
			((DownloadManager) this.downloadListener).scheduleNext();
		}
    }

    /**
     * Counts a hit for key in primaryHits (type 0) or secondaryHits, adds it to totalHits, and
     * dates the first hit; synchronized so that loaders on different threads can count at once.
     */
    public static final synchronized void recordHit(String key, int type) {
        Hashtable hits = type == 0 ? primaryHits : secondaryHits;
        if (hits.containsKey(key)) {
            int[] counter = (int[])hits.get(key);
            ++counter[0];
        } else {
            hits.put(key, new int[]{1});
        }

        ++totalHits;
        if (firstHitTime == 0L) {
            firstHitTime = System.currentTimeMillis();
        }

    }

    /**
     * Uploads both hit tables as a packed "sync" XML element with a serial|time| prefix, but only
     * once the network has answered. Returns true when the "sync" header, or a "sync" entry in the
     * body, is "ok".
     */
    public static final boolean sendStats() {
        HttpConnection statsConnection = null;
        OutputStream requestOut = null;
        boolean synced = false;

        try {

            if (networkReady == 1 && (statsConnection = openUrl("st.portal.example:80", "/?dataver=m8")) != null) {
                statsConnection.setRequestMethod("POST");
                requestOut = statsConnection.openOutputStream();
                
                Vector params;
                (params = new Vector()).addElement(new String[]{"sn", AppConfig.serialNumber == null ? "" : AppConfig.serialNumber});
                params.addElement(new String[]{"m_ver", "6.3.3.28"});
                params.addElement(new String[]{"m_bid", "300"});
                addStatParams(params);
                AppConfig.addClientParams(params);
                if (AppConfig.hasChannel) {
                    params.addElement(new String[]{"m_ch", KeyMapping.encode(AppConfig.channel, true)});
                }

                StringBuffer body;
                appendStatXml(body = new StringBuffer(), "f", primaryHits);
                appendStatXml(body, "as", secondaryHits);
                StringBuffer prefix;
                (prefix = new StringBuffer()).append(AppConfig.serialNumber);
                prefix.append('|');
                prefix.append(String.valueOf(System.currentTimeMillis()));
                prefix.append('|');
                requestOut.write(buildXmlElement(prefix.toString(), true, "sync", params, body.toString()));
                requestOut.close();
                
                String syncHeader = statsConnection.getHeaderField("sync");
                synced = "ok".equals(syncHeader);
               
                Hashtable headers;
                if (syncHeader == null && (headers = readHeaderTable(statsConnection)) != null) {
                    String syncValue;
                    synced = KeyMapping.notEmpty(syncValue = (String)headers.get("sync")) && "ok".equals(syncValue.toLowerCase());
                }
            }
        } catch (IOException ioError) {
        } finally {
            if (requestOut != null) {
                try {
                    requestOut.close();
                } catch (IOException outCloseError) {
                }
            }

            if (statsConnection != null) {
                try {
                    statsConnection.close();
                } catch (IOException connCloseError) {
                }
            }
        }

        return synced;
    }

    /**
     * Writes <section> with one <nv><n>key</n><v>count</v></nv> per entry; a host with 3 hits
     * gives <nv><n>host</n><v>3</v></nv>.
     */
    private static final void appendStatXml(StringBuffer buffer, String section, Hashtable data) {
        buffer.append("<" + section + ">");
        Enumeration keys = data.keys();

        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            int[] values = (int[])data.get(key);
            buffer.append("<nv>");
            buffer.append("<n>").append(key).append("</n>");
            buffer.append("<v>").append(values[0]).append("</v>");
            buffer.append("</nv>");
        }

        buffer.append("</" + section + ">");
    }

    /**
     * Empties both tables and the counters and tells AppConfig.
     */
    private static final void resetStats() {
        primaryHits.clear();
        secondaryHits.clear();
        totalHits = 0;
        firstHitTime = 0L;
        AppConfig.onStatsReset();
    }

    /**
     * Writes each table as an int count followed by UTF key and int count pairs, then firstHitTime
     * and the usage counters; loadStats reads them in the same order.
     */
    public static final void saveStats(DataOutputStream out) throws IOException {
        out.writeInt(primaryHits.size());
        Enumeration keys = primaryHits.keys();

        int[] value;
        String key;
        while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            value = (int[])primaryHits.get(key);
            out.writeUTF(key);
            out.writeInt(value[0]);
        }

        out.writeInt(secondaryHits.size());
        keys = secondaryHits.keys();

        while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            value = (int[])secondaryHits.get(key);
            out.writeUTF(key);
            out.writeInt(value[0]);
        }

        out.writeLong(firstHitTime);
        out.writeInt(AppConfig.usageCount);
        out.writeInt(AppConfig.usageTime);
    }

    /**
     * Reads what saveStats wrote and adds every count read to totalHits, so counts 5 and 7 raise
     * it by 12.
     */
    public static final void loadStats(DataInputStream in) throws IOException {
        int len = in.readInt();

        int i;
		for(i = 0; i < len; ++i) {
            int value;
            primaryHits.put(in.readUTF(), new int[]{value = in.readInt()});
            totalHits += value;
        }

        len = in.readInt();
        for(i = 0; i < len; ++i) {
            int value;
            secondaryHits.put(in.readUTF(), new int[]{value = in.readInt()});
            totalHits += value;
        }

        firstHitTime = in.readLong();
        AppConfig.usageCount = in.readInt();
        AppConfig.usageTime = in.readInt();
    }
    
    
    // repaints the status line and progress of the loader's window
    final void refreshView() {
        if (this.browser != null) {
            this.browser.repaintStatus();
        }
    }

    // stops a resource loader: its queue is not read further
    final void cancel() {
        this.loading = 0;
    }

    /**
     * Clears all statistics, as resetStats does.
     */
    static  void clearStats()
    {
    	resetStats();
    }
    
    /**
     * Allows a new stats upload; the argument is not used, and 0 is returned.
     */
    static byte clearBusy(byte busy)
    {
    	statsBusy = 0;
    	return 0;
    }
    
}
