/*
 * Draws the canvas for one page: a title bar at the top, the page's laid-out items clipped to the
 * area between that bar and a bottom strip of the same height, a scroll bar when the content is
 * taller, and an optional centered message box. paint also stores that page area in
 * AppConfig.viewport, which BrowserManager.scrollTo reads, so the stored values reflect the last
 * paint. A timed message is dropped by a repaint that a Timer task forces just after it expires.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// shows one page (Cell) in the main canvas, with a message box over it when there is one
public class View {
    static final int SCROLLBAR = 4;
    static final int LINK = 0x0000CC, FOCUS = 0x2F63D8, TEXT = 0x000000, PAPER = 0xFFFFFF, BAR = 0xDDE6EE;

    Cell currentPage = null;
    String[] message = null;
    /**
     * 0 keeps the message until it is dismissed; otherwise it is the time in milliseconds when the
     * message expires.
     */
    private long messageUntil = 0L;

    public Cell getPage() {
        return currentPage;
    }

    public void refresh() {
        if (WebClient.config != null) {
            WebClient.config.repaint();
        }
    }

    // lines shown in a box over the page; for seconds, or until a key when seconds is 0
    public void showMessage(String[] lines, int type, int seconds) {
        message = lines;
        // Multiplying by 1000L keeps the product in long arithmetic.
        messageUntil = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
        refresh();
        if (seconds > 0) {
            // paint drops the box once its time is past: a repaint just after it
            WebClient.config.timer.schedule(new TimerTask() {
                public void run() {
                    refresh();
                }
            }, seconds * 1000L + 1);
        }
    }

    final boolean dismissMessage() {
        // Returns whether a box was shown and repaints only in that case.
        boolean shown = message != null;
        message = null;
        if (shown) {
            refresh();
        }
        return shown;
    }

    void paint(Renderer r, int width, int height) {
        Graphics g = r.graphics;
        Font font = AppConfig.fontFor(0);
        int top = font.getHeight() + 2;
        AppConfig.viewport[0] = 0;
        AppConfig.viewport[1] = top;
        AppConfig.viewport[2] = width;
        // The page area loses a font-height-plus-two strip at the top for the title and one at the
        // bottom, where BrowserManager draws its status bar.
        AppConfig.viewport[3] = height - top * 2;
        g.setColor(PAPER);
        g.fillRect(0, 0, width, height);
        // The host's clip is saved so that paintPage's narrower clip is undone before the title
        // bar is drawn.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        Cell page = currentPage;
        if (page != null) {
            // Holds the page's lock, the same lock the synchronized Cell.prepare takes, so a reset
            // cannot replace the item arrays during the draw.
            synchronized (page) {
                paintPage(g, page, top, width, AppConfig.viewport[3]);
            }
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(BAR);
        g.fillRect(0, 0, width, top);
        g.setColor(TEXT);
        g.setFont(font);
        String title = page == null ? null : page.title != null && page.title.length() > 0 ? page.title : page.url;
        g.drawString(title == null ? "" : title, 2, 1, Graphics.TOP | Graphics.LEFT);
        // An expired timed message is cleared here during paint, not by the timer task.
        if (message != null && messageUntil != 0L && System.currentTimeMillis() > messageUntil) {
            message = null;
        }
        if (message != null) {
            int h = message.length * font.getHeight() + 8;
            int y = (height - h) / 2;
            g.setColor(BAR);
            g.fillRect(4, y, width - 8, h);
            g.setColor(TEXT);
            g.drawRect(4, y, width - 9, h - 1);
            for (int i = 0; i < message.length; i++) {
                g.drawString(message[i], width / 2, y + 4 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void paintPage(Graphics g, Cell page, int top, int width, int height) {
        // within the host's clip: a repaint of a part of the screen leaves the rest as it is
        g.clipRect(0, top, width, height);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < page.itemCount; i++) {
            // Item positions are in page coordinates; scrollY shifts them up into the area below
            // the title bar.
            int y = top + page.itemY[i] - page.scrollY;
            int x = page.itemX[i];
            int w = page.itemWidths[i];
            int h = page.itemHeights[i];
            // Items wholly above or below the area are skipped; one that crosses an edge is still
            // drawn and clipped.
            if (y + h < top || y > top + height) {
                continue;
            }
            // Focus is a link index, so every item of the focused link is highlighted.
            boolean focused = page.itemLinks[i] != -1 && page.itemLinks[i] == page.focusIndex;
            int color = page.itemColors[i] != -1 ? page.itemColors[i] : page.itemLinks[i] != -1 ? LINK : TEXT;
            if (focused || page.itemBackgrounds[i] != -1) {
                g.setColor(focused ? FOCUS : page.itemBackgrounds[i]);
                g.fillRect(x, y, w, h);
                // A focused item gets a FOCUS fill and paper-colored text; an item with a
                // background keeps its own text color.
                color = focused ? PAPER : color;
            }
            g.setColor(color);
            Font font = AppConfig.fontFor(page.itemStyles[i]);
            g.setFont(font);
            switch (page.itemKinds[i]) {
            case Cell.TEXT:
                g.drawString((String) page.texts.elementAt(page.itemOffsets[i]), x, y, Graphics.TOP | Graphics.LEFT);
                if (page.itemLinks[i] != -1 || (page.itemStyles[i] & Cell.UNDERLINE) != 0) {
                    g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                }
                break;
            case Cell.IMAGE:
                Object image = page.images.elementAt(page.itemOffsets[i]);
                if (image instanceof Image) {
                    g.drawImage((Image) image, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRect(x, y, w - 1, h - 1);
                    // An image still loading draws a box with element 1 of the String[] stored in
                    // its place.
                    g.drawString(((String[]) image)[1], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case Cell.FIELD:
                String[] input = (String[]) page.inputs.elementAt(page.itemOffsets[i]);
                g.drawRect(x, y, w - 1, h - 1);
                // Field text is clipped to its box, and then the saved page clip is restored.
                g.clipRect(x, y, w, h);
                g.drawString(input[4], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
                break;
            default:
                // RULE and any other kind draw a horizontal line through the middle of the item.
                g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
                break;
            }
        }
        if (page.contentHeight > height) {
            // The thumb height scales with the visible share of content, at least 8 pixels; an
            // area of 200 with content of 800 gives 50, and at scrollY 300 of 600 the thumb sits
            // 75 pixels below the top.
            int barH = Math.max(8, height * height / page.contentHeight);
            int barY = top + (height - barH) * page.scrollY / Math.max(1, page.contentHeight - height);
            g.setColor(BAR);
            g.fillRect(width - SCROLLBAR, top, SCROLLBAR, height);
            g.setColor(FOCUS);
            g.fillRect(width - SCROLLBAR, barY, SCROLLBAR, barH);
        }
    }
}
