import javax.microedition.lcdui.Graphics;

// the Graphics that KeyCanvas hands to onRender, kept for the views that paint on it
public final class Renderer {
    Graphics graphics;

    public Renderer(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
