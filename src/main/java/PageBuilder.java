/*
 * Lays out a page by filling its Cell's twelve parallel item arrays, where index i of every array
 * describes item i. begin prepares the page, then addText, addLink, addBox, startBlock, endBlock
 * and newLine place items at a running pen (x, y, line, lineHeight), and finish records the
 * content height. addItem writes every item under the page's lock, and grow enlarges all the
 * arrays together. addImage returns later to items whose image entry is a String[] naming a url.
 * It puts the decoded image in place and moves the items after it to fit the image's real size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// lays out a page's text, links, fields and images into its Cell, line by line
final class PageBuilder {
    /**
     * Left inset in pixels; begin and the constructor start the pen and the indent here.
     */
    static final int MARGIN = 2;

    private final Cell page;
    /**
     * Used only for the half-line gap in startBlock; newLine and addText take their font from
     * fontOf(style).
     */
    Font font;
    /**
     * Right edge that text and boxes wrap at.
     */
    int width;
    /**
     * Pen position; newLine puts it back to indent.
     */
    int x = MARGIN;
    /**
     * Top of the current line; newLine adds lineHeight to it.
     */
    int y = 0;
    /**
     * Left edge each new line starts at; endBlock compares x with it to tell whether the line
     * holds anything.
     */
    int indent = MARGIN;
    /**
     * Line number stored with each item; appendWord and addImage match items by it.
     */
    int line = 0;
    /**
     * Tallest item on the current line plus 2; addItem raises it and newLine resets it.
     */
    int lineHeight;
    /**
     * Style stored with each item as a byte and passed to AppConfig.fontFor.
     */
    int style = 0;
    int color = -1;
    int background = -1;
    // the link the next items belong to, -1 for none
    int link = -1;
    /**
     * When set, addText keeps a word's leading spaces at the start of a line.
     */
    boolean pre = false;

    private PageBuilder(Cell page) {
        this.page = page;
        font = AppConfig.fontFor(0);
        lineHeight = font.getHeight() + 2;
        // The configured viewport width wins when it is positive; otherwise the screen width is
        // used, and the scrollbar and margin are taken off.
        width = (AppConfig.viewport[2] > 0 ? AppConfig.viewport[2] : AppConfig.screenWidth) - View.SCROLLBAR - MARGIN;
    }

    public static PageBuilder create(Cell page) {
        return new PageBuilder(page);
    }

    /**
     * Resets only the pen, not itemCount, so items already on the page stay and new ones follow
     * them. The arrays are sized for at least 16 items.
     */
    public final void begin(int capacity, int mode) {
        synchronized (page) {
            if (page.texts == null) {
                page.prepare(false);
            }
            // Grown under the lock because addImage may read the same arrays from another call.
            grow(Math.max(capacity, 16));
        }
        x = indent = MARGIN;
        y = line = 0;
    }

    /**
     * Returns early when itemKinds is already long enough. Its length stands for all twelve
     * arrays, which are always replaced together so they keep one length.
     */
    private void grow(int capacity) {
        if (page.itemKinds != null && page.itemKinds.length >= capacity) {
            return;
        }
        // Only the first itemCount entries hold items, so only they are copied.
        int n = page.itemCount;
        page.itemKinds = (byte[]) resize(page.itemKinds, new byte[capacity], n);
        page.itemStyles = (byte[]) resize(page.itemStyles, new byte[capacity], n);
        page.itemX = (short[]) resize(page.itemX, new short[capacity], n);
        page.itemY = (short[]) resize(page.itemY, new short[capacity], n);
        page.itemWidths = (short[]) resize(page.itemWidths, new short[capacity], n);
        page.itemHeights = (short[]) resize(page.itemHeights, new short[capacity], n);
        page.itemLines = (short[]) resize(page.itemLines, new short[capacity], n);
        page.itemIndents = (short[]) resize(page.itemIndents, new short[capacity], n);
        page.itemColors = (int[]) resize(page.itemColors, new int[capacity], n);
        page.itemBackgrounds = (int[]) resize(page.itemBackgrounds, new int[capacity], n);
        page.itemLinks = (int[]) resize(page.itemLinks, new int[capacity], n);
        page.itemOffsets = (int[]) resize(page.itemOffsets, new int[capacity], n);
    }

    /**
     * Copies the first n entries of old into fresh with System.arraycopy. When old is null, fresh
     * comes back empty, as on the first begin.
     */
    private static Object resize(Object old, Object fresh, int n) {
        if (old != null) {
            System.arraycopy(old, 0, fresh, 0, n);
        }
        return fresh;
    }

    final Font fontOf(int itemStyle) {
        return AppConfig.fontFor(itemStyle);
    }

    // adds one item at the current place and moves past it
    final int addItem(byte kind, int offset, int w, int h) {
        synchronized (page) {
            if (page.itemCount == page.itemKinds.length) {
                grow(page.itemCount * 2);
            }
            int i = page.itemCount;
            page.itemKinds[i] = kind;
            page.itemStyles[i] = (byte) style;
            page.itemX[i] = (short) x;
            page.itemY[i] = (short) y;
            page.itemWidths[i] = (short) w;
            page.itemHeights[i] = (short) h;
            page.itemLines[i] = (short) line;
            page.itemIndents[i] = (short) indent;
            page.itemColors[i] = color;
            page.itemBackgrounds[i] = background;
            page.itemLinks[i] = link;
            page.itemOffsets[i] = offset;
            page.itemCount = i + 1;
            // Moves the pen past the item and makes the line tall enough for it.
            x += w;
            if (h + 2 > lineHeight) {
                lineHeight = h + 2;
            }
            return i;
        }
    }

    /**
     * Closes any partly filled line, then leaves half a font height of gap, for example 7 px for a
     * font 14 px high. No gap is added at the top of the page.
     */
    public final void startBlock() {
        endBlock();
        if (y > 0) {
            y += font.getHeight() / 2;
        }
    }

    /**
     * Breaks only when something was placed on the line, so calling it twice adds no empty line.
     */
    public final void endBlock() {
        if (x > indent) {
            newLine();
        }
    }

    public final void newLine() {
        y += lineHeight;
        x = indent;
        line++;
        lineHeight = fontOf(style).getHeight() + 2;
    }

    /**
     * Falls back to the platform's default encoding if the UTF-8 decode throws.
     */
    public final void setTitle(byte[] title) {
        try {
            page.title = new String(title, "UTF-8").trim();
        } catch (Exception e) {
            page.title = new String(title).trim();
        }
    }

    // words go on the line while they fit; a word wider than the line is cut
    public final void addText(String text) {
        Font f = fontOf(style);
        int i = 0;
        while (i < text.length()) {
            // Each word keeps the spaces before it. For example, "a  bc" gives "a" and then "
            // bc".
            int end = i;
            while (end < text.length() && text.charAt(end) == ' ') {
                end++;
            }
            while (end < text.length() && text.charAt(end) != ' ') {
                end++;
            }
            String word = text.substring(i, end);
            // At the start of a line outside pre, the leading spaces are dropped so the line does
            // not begin indented.
            if (x == indent && !pre) {
                word = word.trim();
            }
            int w = f.stringWidth(word);
            // Wraps only when the line already holds something; a first word that is too wide is
            // cut below instead.
            if (x + w > width && x > indent) {
                newLine();
                word = pre ? word : word.trim();
                w = f.stringWidth(word);
            }
            // Cuts a word wider than the whole line. It finds the longest prefix that fits the
            // room left, keeping at least one character so each pass shortens the word. It places
            // that prefix and continues on a new line.
            while (w > width - indent && word.length() > 1) {
                int n = word.length() - 1;
                while (n > 1 && f.stringWidth(word.substring(0, n)) > width - x) {
                    n--;
                }
                appendWord(word.substring(0, n), f);
                newLine();
                word = word.substring(n);
                w = f.stringWidth(word);
            }
            if (word.length() > 0) {
                appendWord(word, f);
            }
            i = end;
        }
    }

    // joins the word to the last item when it continues it on the same line
    private void appendWord(String word, Font f) {
        int last = page.itemCount - 1;
        if (last >= 0 && page.itemKinds[last] == Cell.TEXT && page.itemLines[last] == line
                && page.itemLinks[last] == link && page.itemStyles[last] == style && page.itemColors[last] == color
                && page.itemBackgrounds[last] == background && page.itemX[last] + page.itemWidths[last] == x) {
            String joined = (String) page.texts.elementAt(page.itemOffsets[last]) + word;
            page.texts.setElementAt(joined, page.itemOffsets[last]);
            page.itemWidths[last] = (short) f.stringWidth(joined);
            x = page.itemX[last] + page.itemWidths[last];
            return;
        }
        // A new text item's offset is its index in page.texts.
        page.texts.addElement(word);
        addItem(Cell.TEXT, page.texts.size() - 1, f.stringWidth(word), f.getHeight());
    }

    /**
     * Every item the label makes carries the index of href in page.links. The link is then
     * cleared, and the width of one space is left after it.
     */
    public final void addLink(String label, String href) {
        page.links.addElement(href);
        link = page.links.size() - 1;
        addText(label);
        link = -1;
        x += fontOf(style).charWidth(' ');
    }

    // a box of w by h for an image or field; it goes on the next line when it does not fit
    final int addBox(byte kind, int offset, int w, int h) {
        // Never wider than the line from the indent, so a box placed right after a wrap always
        // fits.
        w = Math.min(w, width - indent);
        if (x + w > width && x > indent) {
            newLine();
        }
        return addItem(kind, offset, w, h);
    }

    // the image takes its place: the width kept within the screen, the items after it moved to make room
    public final void addImage(String url, Image image, byte[] data, int w, int h) {
        // Every placeholder whose url matches is updated, so one url used twice on a page is
        // filled in at both places.
        synchronized (page) {
            for (int i = 0; i < page.itemCount; i++) {
                Object entry = page.itemKinds[i] == Cell.IMAGE ? page.images.elementAt(page.itemOffsets[i]) : null;
                if (!(entry instanceof String[]) || !((String[]) entry)[0].equals(url)) {
                    continue;
                }
                // Scales the image down to the room right of the item, keeping its aspect ratio.
                // For example, 300×200 with 150 px of room becomes 150×100.
                int max = width - page.itemX[i];
                if (w > max) {
                    image = scale(image, max, h * max / w);
                    w = image.getWidth();
                    h = image.getHeight();
                }
                page.images.setElementAt(image, page.itemOffsets[i]);
                // dx is how much wider the item became. lineBefore and dy measure how much its
                // line's tallest item grew.
                int dx = w - page.itemWidths[i];
                int lineBefore = lineHeight(page.itemLines[i]);
                page.itemWidths[i] = (short) w;
                page.itemHeights[i] = (short) h;
                int dy = lineHeight(page.itemLines[i]) - lineBefore;
                // the items of its line that no longer fit wrap to a line of their own below it
                int shift = -1, wrap = 0;
                for (int k = i + 1; k < page.itemCount; k++) {
                    if (page.itemLines[k] == page.itemLines[i]) {
                        page.itemX[k] += dx;
                        // The first following item on the line that now passes the right edge
                        // fixes shift as its distance from its indent. It and every later item on
                        // the line move back by shift and down onto a new line below.
                        shift = shift == -1 && page.itemX[k] + page.itemWidths[k] > width ? page.itemX[k] - page.itemIndents[k] : shift;
                        if (shift != -1) {
                            page.itemX[k] -= shift;
                            page.itemY[k] += lineBefore + dy + 2;
                            page.itemLines[k]++;
                            wrap = Math.max(wrap, page.itemHeights[k] + 2);
                        }
                    } else if (page.itemY[k] > page.itemY[i]) {
                        page.itemY[k] += dy + wrap;
                        page.itemLines[k] += wrap > 0 ? 1 : 0;
                    }
                }
                page.contentHeight += dy + wrap;
                // Keeps the pen consistent when layout is still going on the image's own line.
                if (line == page.itemLines[i]) {
                    // still on the image's line: the next item goes after the last one, on the line its wrap made
                    y += wrap > 0 ? lineBefore + dy + 2 : 0;
                    x = page.itemX[page.itemCount - 1] + page.itemWidths[page.itemCount - 1];
                    lineHeight = wrap > 0 ? wrap : Math.max(lineHeight, h + 2);
                } else {
                    y += dy + wrap;
                }
                line += wrap > 0 ? 1 : 0;
            }
        }
        // Repaints only when the active view shows this page.
        if (WebClient.activeView != null && WebClient.activeView.getPage() == page) {
            WebClient.activeView.refresh();
        }
    }

    /**
     * Scans every item and returns the height of the tallest one on the given line, or 0 when none
     * is on it. Unlike lineHeight the field, it adds no 2.
     */
    private int lineHeight(int line) {
        int h = 0;
        for (int k = 0; k < page.itemCount; k++) {
            if (page.itemLines[k] == line) {
                h = Math.max(h, page.itemHeights[k]);
            }
        }
        return h;
    }

    /**
     * Nearest-neighbour scaling: target pixel (x, y) takes source pixel (x*sw/w, y*sh/h). For
     * example, going from 300 to 150 wide, x 10 reads source column 20. Alpha is kept.
     */
    private static Image scale(Image image, int w, int h) {
        int sw = image.getWidth(), sh = image.getHeight();
        int[] source = new int[sw * sh];
        image.getRGB(source, 0, sw, 0, 0, sw, sh);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = source[(y * sh / h) * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Ends the last line first, so its height is counted in y.
     */
    public final void finish() {
        endBlock();
        synchronized (page) {
            page.contentHeight = y;
        }
    }
}
