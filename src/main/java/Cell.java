import java.util.Vector;

// one page: its address and the items PageBuilder laid out
public final class Cell {
    static final byte TEXT = 0, IMAGE = 1, FIELD = 2, RULE = 3;
    static final byte BOLD = 1, ITALIC = 2, UNDERLINE = 4, BIG = 8, SMALL = 16;

    String url = null;
    String title = null;
    String charset = null;
    String pageInfo = null;
    boolean serverFlag = false;
    RequestInfo requestInfo = null;
    int loadFlags = 0;
    int statusFlags = 0;
    int renderMode = 1;
    int bufferSize = 0;
    // the focused entry of links, -1 for none
    int focusIndex = -1;
    int scrollY = 0;
    int contentHeight = 0;

    // the text of each text item
    Vector texts = null;
    // a String address, or an Integer index of inputs for a form field
    Vector links = null;
    // javax.microedition.lcdui.Image, or the String address while it loads
    Vector images = null;
    // String[] { action, method, enctype }
    Vector forms = null;
    // String[] { type, name, value, form index, shown text }
    Vector inputs = null;
    // String[] { input index, label, value }
    Vector options = null;
    // String[] { id, y } of named places in the page
    Vector anchors = null;
    Vector styles = null;
    Vector resources = null;

    int itemCount = 0;
    byte[] itemKinds = null;
    byte[] itemStyles = null;
    short[] itemX = null;
    short[] itemY = null;
    short[] itemWidths = null;
    short[] itemHeights = null;
    short[] itemLines = null;
    short[] itemIndents = null;
    int[] itemColors = null;
    int[] itemBackgrounds = null;
    int[] itemLinks = null;
    // the index of the item's text, image or input
    int[] itemOffsets = null;

    public final void setUrl(String url) {
        this.url = url;
    }

    // empties the page for a new load; full also forgets its address and the proxy's page state
    public final synchronized void prepare(boolean full) {
        texts = new Vector();
        links = new Vector();
        images = new Vector();
        forms = new Vector();
        inputs = new Vector();
        options = new Vector();
        anchors = new Vector();
        styles = new Vector();
        itemCount = 0;
        itemKinds = itemStyles = null;
        itemX = itemY = itemWidths = itemHeights = itemLines = itemIndents = null;
        itemColors = itemBackgrounds = itemLinks = itemOffsets = null;
        title = null;
        focusIndex = -1;
        scrollY = 0;
        contentHeight = 0;
        if (full) {
            url = null;
            pageInfo = null;
            serverFlag = false;
        }
    }

    // a copy of a byte[], short[] or int[] of newLength elements, starting at offset
    public static Object resizeArray(Object array, int newLength, int offset) {
        Object result;
        int length;
        if (array instanceof byte[]) {
            length = ((byte[]) array).length;
            result = new byte[newLength];
        } else if (array instanceof short[]) {
            length = ((short[]) array).length;
            result = new short[newLength];
        } else {
            length = ((int[]) array).length;
            result = new int[newLength];
        }
        System.arraycopy(array, offset, result, 0, Math.max(0, Math.min(newLength, length - offset)));
        return result;
    }

    // the first item of link k, or -1
    final int itemOfLink(int k) {
        for (int i = 0; i < itemCount; i++) {
            if (itemLinks[i] == k) {
                return i;
            }
        }
        return -1;
    }
}
