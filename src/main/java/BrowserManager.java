/*
 * Holds the browser window's state on top of View: the active PageLoader, a status text with
 * progress and target, and a load state that decides what the bottom bar shows. Navigation is
 * passed to AppConfig.startLoad. showPage swaps the shown page after cancelling loaders held in
 * the old page's resources. cancelLoad and setLoadState(0) reset the progress. paint draws View's
 * page first and then a status bar over the bottom font-height-plus-two pixels, the strip that
 * repaintStatus asks AppConfig to redraw by itself.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a browser window: the page it shows, the loader that fills it, its status line and history
public final class BrowserManager extends View {
    private final AppConfig config;
    PageLoader activeLoader = null;
    String status = null;
    int progress = 0;
    int progressTarget = 100;
    private int loadState = 0;
    final Vector history = new Vector();
    int historyIndex = -1;

    public BrowserManager(AppConfig config) {
        this.config = config;
    }

    public final void navigate(String url, String referer) {
        config.startLoad(referer, url, null, 0, null, (byte) 1, 0);
    }

    public final void showPage(Cell page, boolean reset) {
        if (reset) {
            page.scrollY = 0;
        }
        Cell left = currentPage;
        // Cancels each PageLoader among the outgoing page's resources, unless the same page is
        // being shown again; the new page's own loaders keep running.
        for (int i = 0; left != null && left != page && left.resources != null && i < left.resources.size(); i++) {
            if (left.resources.elementAt(i) instanceof PageLoader) {
                ((PageLoader) left.resources.elementAt(i)).cancel();
            }
        }
        currentPage = page;
        refresh();
    }

    public final void cancelLoad() {
        // The loader is moved to a local and the field is cleared first, so activeLoader is
        // already null while stopLoad runs.
        PageLoader loader = activeLoader;
        activeLoader = null;
        status = null;
        if (loader != null) {
            loader.stopLoad(true, false);
        }
        setLoadState(0);
        refresh();
    }

    public final void setStatus(String text, int progress, int total) {
        status = text;
        // A progress of 0 or less keeps the earlier value, so the text can change without moving
        // the bar; total is always taken.
        if (progress > 0) {
            this.progress = progress;
        }
        progressTarget = total;
    }

    public final boolean isStatusShown() {
        return loadState != 0;
    }

    public final void setLoadState(int state) {
        loadState = state;
        // Leaving the loading state sets progress back to 0, so the next load's bar starts empty.
        if (state == 0) {
            progress = 0;
        }
    }

    public final void repaintStatus() {
        // Uses the same height that paint gives the status bar: font height plus 2, at the bottom
        // of the canvas.
        int h = AppConfig.fontFor(0).getHeight() + 2;
        config.repaint(0, config.getHeight() - h, config.getWidth(), h);
    }

    // the page and its focus: link k of page is scrolled into the view, no lower than maxY
    public static void scrollTo(Cell page, int k, int maxY) {
        int i = page.itemOfLink(k);
        if (i == -1) {
            return;
        }
        // Focus moves even when the item is already visible and no scroll follows.
        page.focusIndex = k;
        int height = AppConfig.viewport[3];
        int y = page.itemY[i];
        if (y < page.scrollY || y + page.itemHeights[i] > page.scrollY + height) {
            // Scrolls only when the item is not wholly visible, placing it a third of the viewport
            // down, clamped to 0 and to the smaller of maxY and the last scroll position; e.g.
            // height 300, y 900, contentHeight 1000: limit 700, y - 100 = 800, so scrollY is 700.
            int limit = Math.min(maxY, Math.max(0, page.contentHeight - height));
            page.scrollY = Math.max(0, Math.min(y - height / 3, limit));
        }
    }

    public final void applyKeyBindings() {
        config.refreshCommands();
    }

    public final void onKeyHeld(int key) {
        config.holdRepeat(key);
    }

    final void paint(Renderer r, int width, int height) {
        super.paint(r, width, height);
        Graphics g = r.graphics;
        Font font = AppConfig.fontFor(0);
        int h = font.getHeight() + 2;
        int y = height - h;
        g.setColor(BAR);
        g.fillRect(0, y, width, h);
        if (loadState != 0) {
            g.setColor(FOCUS);
            // A 2-pixel strip along the top of the bar; progress is clamped to 0..100 and divided
            // by progressTarget (at least 1), so progress 40 of 100 on a 240-pixel width fills 96
            // pixels.
            g.fillRect(0, y, width * Math.max(0, Math.min(progress, 100)) / Math.max(1, progressTarget), 2);
        }
        g.setColor(TEXT);
        g.setFont(font);
        // While loading, or when a status text is set, the status is shown (a null status draws as
        // empty); otherwise the page's address is shown.
        String text = loadState != 0 || status != null && status.length() > 0 ? status : currentPage == null ? null : currentPage.url;
        g.drawString(text == null ? "" : text, 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }
}
