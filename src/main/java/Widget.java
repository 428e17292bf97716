/**
 * Holds a widget's references to nodes, a view, an owning Cell, a session and a renderer, along
 * with slot position, count and index. Only link, setOwnerCell and the two-argument constructor
 * store anything. The other setters have empty bodies, and nothing in this class changes the
 * static counters.
 */
public class Widget {
    Node first = null;
    Node second = null;
    View view = null;

    AppConfig session = null;

    BrowserManager renderer = null;
    String label = null;
    short slotX = -1;
    short slotY = -1;
    Node left = null;
    Node right = null;
    Cell owner = null;
    int count = 0;
    int index = -1;

    public static int createdCount = 0;
    public static int destroyedCount = 0;

    public Widget() {
        super();
    }

    public Widget(AppConfig session, BrowserManager renderer) {
        this.session = session;
        this.renderer = renderer;
    }

    public void setState(Cell cell) {
    }

    public void setParent(Node parent) {
    }

    public void setIndex(int index) {
    }

    public void setLevel(byte level) {
    }

    public void setLevelWithValue(byte level, Object value) {
    }

    public void link(Node left, Node right) {
        this.left = left;
        this.right = right;
    }

    public final void setOwnerCell(Cell cell) {
        owner = cell;
    }
}
