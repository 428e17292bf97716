import javax.microedition.lcdui.Font;

final class ItemTable {
    // the text sizes the browser can show a page in
    static final int[] items = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    private ItemTable() {
    }
}
