import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

// one parse of a loader's answer into its page
final class PageRenderer {
    private final AppConfig config;
    private final BrowserManager browser;
    private final Cell page;
    private DataInputStream in;
    private BufferedStream buffered;
    private final Hashtable attributes = new Hashtable();
    private int options = 0;
    PageLoader loader = null;
    ErrorPageBuilder parser = null;
    StyleSheet styleSheet = null;

    PageRenderer(AppConfig config, BrowserManager browser, Cell page, DataInputStream in, BufferedStream buffered) {
        this.config = config;
        this.browser = browser;
        this.page = page;
        this.in = in;
        this.buffered = buffered;
    }

    final void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    final void setOptions(int options) {
        this.options = options;
    }

    // type 1 is WML, 2 XHTML or HTML; consumed bytes of the start ("<?") were read already
    final void render(int type, int consumed) throws IOException {
        PageBuilder builder = PageBuilder.create(page);
        builder.begin(64, options);
        styleSheet = new StyleSheet();
        parser = new ErrorPageBuilder(config, browser, builder, styleSheet, page);
        parser.renderer = this;
        parser.prefix = consumed == 2 ? "<?" : "";
        // the proxy's body (type 0) comes in the charset it declares, not that of the page's own answer
        parser.charset = loader == null || type == 0 ? null : loader.charset;
        String siteBar = (String) attributes.get("show_site_bar");
        if (siteBar != null) {
            builder.addLink(WebClient.commandNames[6], siteBar);
            builder.newLine();
        }
        parser.parse(buffered);
        page.charset = parser.charset;
        builder.finish();
        if (loader != null) {
            loader.notifyReady();
        }
    }

    // the page the proxy sent after its records
    final void finish() throws IOException {
        render(0, 0);
    }

    final void close() {
        in = null;
        buffered = null;
    }
}
