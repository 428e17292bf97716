/*
 * Reads the whole stream into memory, decodes it by the charset named in its head, and walks it
 * tag by tag, handing the text gathered between tags to the builder through flush() before each
 * tag is acted on. Each start tag pushes the builder's style, link, indent and colors onto open,
 * and the matching end tag pops back to them, so unclosed inner tags close with their parent.
 * Links, forms, inputs and options go into the page's vectors, and later entries point to them by
 * index. Images and style sheets are queued on a second PageLoader thread, and only one WML card
 * of a deck is shown. buildErrorPage builds a one-card WML deck as a byte stream.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// the markup parser: a WML deck or an XHTML/HTML page into a PageBuilder (mode 0),
// or an OMA download descriptor into document (mode 1)
public final class ErrorPageBuilder {
    /**
     * Looked up as " name " with spaces on both sides, so "h1" can't match inside a longer name; a
     * new entry needs those spaces too.
     */
    private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li tr table ul ol form blockquote center dl dt dd pre fieldset address card ";
    /**
     * ENTITY_CHARS holds one char per name here, at the same index, so the two must stay aligned.
     */
    private static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy" };
    private static final String ENTITY_CHARS = "&<>\"'\u00A0\u00A9";
    /**
     * Elements whose content is not shown; looked up with the same space padding.
     */
    private static final String SKIPPED = " script style template noscript ";

    private final PageBuilder builder;
    private final StyleSheet styleSheet;
    private final Cell page;
    /**
     * Filled only in mode 1, so it must be set before such a parse.
     */
    public PageDocument document = null;
    public int mode = 0;
    // the page's resource loader: images and style sheets
    PageLoader loader = null;
    PageRenderer renderer = null;
    // what the loader read of the start already ("<?")
    String prefix = "";
    /**
     * Read by decode: a value set beforehand wins over the document's own; afterwards it holds the
     * charset used.
     */
    String charset = null;

    /**
     * One { name, saved builder state } pair per open element, innermost last.
     */
    private final Vector open = new Vector();
    /**
     * Depth of skipped elements; while above 0 only the end tag named by element counts.
     */
    private int skip = 0;
    private boolean inTitle = false;
    /**
     * cardShown: a card was shown, so later ones are skipped; inCard: still inside it, so text
     * after its end is dropped.
     */
    private boolean cardShown = false;
    private boolean inCard = false;
    // the card the address names after '#' (the loader's fragment), if the deck holds it; else the first card is shown
    private String card = null;
    /**
     * Text since the last tag, entities already decoded.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * In mode 1 the element whose text is read; otherwise the skipped element whose end tag is
     * awaited.
     */
    private String element = null;
    private String timerUrl = null;
    // the link of the WML anchor or do being read, whose go or prev gives its address
    private int anchor = -1;
    // the form being read, the select or textarea whose text is read, the option being read
    private int form = -1;
    private int field = -1;
    private String[] option = null;
    private boolean selected = false;

    public ErrorPageBuilder(AppConfig config, BrowserManager browser, PageBuilder builder, StyleSheet styleSheet, Cell page) {
        this.builder = builder;
        this.styleSheet = styleSheet;
        this.page = page;
    }

    public static InputStream buildErrorPage(int code, String message, String url) {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml><card id=\"error\" title=\"");
        // Message and address are escaped before going into the markup.
        sb.append(WebClient.texts[0]).append(' ').append(code).append("\"><p>").append(escape(message)).append("</p><p>");
        sb.append(escape(url)).append("</p><p>");
        // The retry link appears only with an address; the back link to "ext:back" always does.
        if (url != null) {
            sb.append("<a href=\"").append(escape(url)).append("\">").append(WebClient.texts[1]).append("</a> ");
        }
        sb.append("<a href=\"ext:back\">").append(WebClient.texts[2]).append("</a></p></card></wml>");
        return new ByteArrayInputStream(KeyMapping.toBytes(sb.toString()));
    }

    static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        // Null gives ""; only &, <, > and " are replaced: "a<b" becomes "a&lt;b".
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            int k = "&<>\"".indexOf(c);
            sb.append(k == -1 ? String.valueOf(c) : new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }[k]);
        }
        return sb.toString();
    }

    public final void parse(BufferedStream in) throws IOException {
        byte[] data = KeyMapping.readBytes(in, -1, 2048);
        String doc = decode(data);
        // Put back only when the rest doesn't start with '<' itself: "<?" and "xml ..." give
        // "<?xml ...".
        if (prefix.length() > 0 && !doc.startsWith("<")) {
            doc = prefix + doc;
        }
        String id = renderer == null || renderer.loader == null ? null : renderer.loader.fragment;
        // A plain text search for id="x" in double quotes; without a hit card stays null.
        card = id != null && doc.indexOf("id=\"" + id + "\"") != -1 ? id : null;
        int i = 0;
        int n = doc.length();
        while (i < n) {
            int lt = doc.indexOf('<', i);
            // A '<' that startsTag refuses stays in the text, and the search moves to the next
            // one.
            while (lt != -1 && lt + 1 < n && !startsTag(doc, lt + 1)) {
                lt = doc.indexOf('<', lt + 1);
            }
            if (lt == -1) {
                // No tag left: the rest of the document is text.
                lt = n;
            }
            if (lt > i) {
                text.append(entities(doc.substring(i, lt)));
            }
            if (lt >= n) {
                break;
            }
            if (doc.startsWith("<!--", lt)) {
                // Comments are dropped whole; an unclosed one runs to the end.
                int end = doc.indexOf("-->", lt + 4);
                i = end == -1 ? n : end + 3;
                continue;
            }
            if (doc.startsWith("<![CDATA[", lt)) {
                int end = doc.indexOf("]]>", lt);
                // CDATA goes into the text raw, with no entity decoding.
                text.append(doc.substring(lt + 9, end == -1 ? n : end));
                i = end == -1 ? n : end + 3;
                continue;
            }
            int gt = tagEnd(doc, lt);
            String tag = doc.substring(lt + 1, gt);
            i = gt + 1;
            // Declarations and processing instructions such as <!DOCTYPE html> and <?xml ...?> are
            // passed over.
            if (tag.startsWith("!") || tag.startsWith("?")) {
                continue;
            }
            // Inside a skipped element every tag but its own end tag is ignored.
            if (skip > 0 && !isSkipEnd(tag)) {
                continue;
            }
            // Earlier text goes out first, under the style of the elements still open.
            flush();
            if (tag.startsWith("/")) {
                endTag(tag.substring(1).trim().toLowerCase());
            } else {
                // A trailing '/' marks an empty element: <br/> is read as <br> followed by </br>.
                boolean empty = tag.endsWith("/");
                Hashtable attrs = new Hashtable();
                String name = attributes(empty ? tag.substring(0, tag.length() - 1) : tag, attrs);
                startTag(name, attrs);
                // Void elements are closed at once, so their saved state pops straight back.
                if (empty || name.equals("br") || name.equals("img") || name.equals("hr") || name.equals("meta")
                        || name.equals("link") || name.equals("input")) {
                    endTag(name);
                }
            }
        }
        // Text after the last tag.
        flush();
        if (loader != null) {
            // run() empties queueState when it starts; the page is done once it has
            for (int k = 0; k < 100 && loader.loading == 0 && loader.isAlive(); k++) {
                KeyMapping.sleep(10);
            }
            KeyMapping.sleep(10);
            loader.queueState = 1;
        }
    }

    // the '>' that ends the tag at lt, past quoted values
    private static int tagEnd(String doc, int lt) {
        // quote holds the open quote char, 0 outside quotes: in title="a>b" the inner '>' doesn't
        // end the tag.
        char quote = 0;
        for (int i = lt + 1; i < doc.length(); i++) {
            char c = doc.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        // A tag with no closing '>' runs to the end of the document.
        return doc.length();
    }

    // whether the '<' before at starts a tag: in a skipped element (a script's "i<n") only its own end tag or a
    // comment does, elsewhere a name, '/', '!' or '?' (a '<' in text, as in "x < 5", stays text)
    private boolean startsTag(String doc, int at) {
        char c = doc.charAt(at);
        if (skip > 0) {
            // Case is ignored, so "</SCRIPT>" ends a script.
            return c == '!' || doc.regionMatches(true, at, "/" + element, 0, element.length() + 1);
        }
        return c == '/' || c == '!' || c == '?' || Character.isLowerCase(c) || Character.isUpperCase(c);
    }

    private boolean isSkipEnd(String tag) {
        if (!tag.startsWith("/")) {
            return false;
        }
        String name = tag.substring(1).trim().toLowerCase();
        return element != null && name.equals(element);
    }

    private String decode(byte[] data) {
        // Only the first 1024 bytes, read with the platform default charset, are searched for a
        // declared one.
        String head = new String(data, 0, Math.min(data.length, 1024)).toLowerCase();
        String cs = charset;
        int at = head.indexOf("encoding=");
        // An XML encoding counts only with "?>" after it; its value runs to the matching quote:
        // encoding="utf-8" gives utf-8.
        if (cs == null && at != -1 && head.indexOf("?>") > at) {
            cs = head.substring(at + 10, head.indexOf(head.charAt(at + 9), at + 10));
        }
        at = head.indexOf("charset=");
        if (cs == null && at != -1) {
            // A quote after "charset=" is stepped over and the value ends at a quote, ';', space,
            // '/' or '>': "text/html; charset=koi8-r" gives koi8-r.
            at += "\"'".indexOf(head.charAt(at + 8)) != -1 ? 9 : 8;
            int end = at;
            while (end < head.length() && "\"'; />".indexOf(head.charAt(end)) == -1) {
                end++;
            }
            cs = head.substring(at, end);
        }
        // A UTF-8 byte order mark is left out when decoding with the charset.
        int skipBom = data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF ? 3 : 0;
        try {
            // No declared charset means UTF-8; an unsupported name throws and lands in the catch.
            charset = cs == null ? "utf-8" : cs;
            return new String(data, skipBom, data.length - skipBom, charset);
        } catch (Exception e) {
            charset = "iso-8859-1";
            return new String(data);
        }
    }

    // the element's name; its attributes go into attrs with lower-case names
    private static String attributes(String tag, Hashtable attrs) {
        int i = 0;
        int n = tag.length();
        // The name ends at the first white space; each attribute may be key=value, key="value",
        // key='value' or a bare key worth "": "input type=text name='q' disabled" gives input with
        // type text, name q and disabled "".
        while (i < n && !isSpace(tag.charAt(i))) {
            i++;
        }
        String name = tag.substring(0, i).toLowerCase();
        while (i < n) {
            while (i < n && isSpace(tag.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && tag.charAt(i) != '=' && !isSpace(tag.charAt(i))) {
                i++;
            }
            String key = tag.substring(start, i).toLowerCase();
            while (i < n && isSpace(tag.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                while (i < n && isSpace(tag.charAt(i))) {
                    i++;
                }
                if (i < n && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    // An unclosed quote runs to the end of the tag.
                    int end = tag.indexOf(tag.charAt(i), i + 1);
                    end = end == -1 ? n : end;
                    value = tag.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < n && !isSpace(tag.charAt(i))) {
                        i++;
                    }
                    value = tag.substring(start, i);
                }
            }
            // An empty key, as from a stray '=', is dropped; a later duplicate replaces an earlier
            // one.
            if (key.length() > 0) {
                attrs.put(key, entities(value));
            }
        }
        return name;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    static String entities(String s) {
        // Most text has no '&' and comes back unchanged.
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Only an '&' with a ';' at most 10 chars on starts a reference; "a & b" stays as it
            // is.
            if (semi == -1 || semi - i > 10) {
                sb.append(c);
                i++;
                continue;
            }
            String name = s.substring(i + 1, semi);
            int k = indexOf(ENTITY_NAMES, name);
            // "&#x41;" gives 'A' by hex and "&#65;" by decimal; a bad number gives '?' in both
            // forms.
            if (name.startsWith("#x") || name.startsWith("#X")) {
                try {
                    sb.append((char) Integer.parseInt(name.substring(2), 16));
                } catch (NumberFormatException e) {
                    sb.append('?');
                }
            } else if (name.startsWith("#")) {
                sb.append((char) KeyMapping.parseIntOr(name.substring(1), '?'));
            } else if (k != -1) {
                sb.append(ENTITY_CHARS.charAt(k));
            } else {
                // An unknown name such as "&euro;" is kept as written, ';' included.
                sb.append(s.substring(i, semi + 1));
            }
            i = semi + 1;
        }
        return sb.toString();
    }

    static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // hands the gathered text to the builder, white space folded outside <pre>
    private void flush() {
        if (text.length() == 0) {
            return;
        }
        String s = text.toString();
        text.setLength(0);
        // Title text becomes the page title only and never goes into the body.
        if (inTitle) {
            builder.setTitle(KeyMapping.toBytes(fold(s).trim()));
            return;
        }
        if (mode == 1) {
            // In mode 1 the text fills the field of the element it sits in.
            setDocumentField(element, s.trim());
            return;
        }
        if (skip > 0 && "style".equals(element)) {
            // Style text feeds the style sheet, then is dropped with the other skipped text below.
            styleSheet.parse(s);
        }
        // Text in a skipped element, or after the shown card ended, is dropped.
        if (skip > 0 || cardShown && !inCard) {
            return;
        }
        // Inside a select the text names the open option; inside a textarea it becomes both its
        // value and shown text.
        if (field != -1) {
            String[] input = (String[]) page.inputs.elementAt(field);
            if (option != null) {
                option[1] += s;
            } else if ("textarea".equals(input[0])) {
                input[2] = input[4] = input[2] + s;
            }
            return;
        }
        // In pre each newline starts a new line and spaces are kept as they are.
        if (builder.pre) {
            String[] lines = KeyMapping.split(s, "\n");
            for (int j = 0; j < lines.length; j++) {
                if (j > 0) {
                    builder.newLine();
                }
                builder.addText(lines[j]);
            }
        } else {
            builder.addText(fold(s));
        }
    }

    private static String fold(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each run of spaces, tabs, line ends and no-break spaces becomes one space: "a \t b"
            // gives "a b"; leading and trailing runs remain one space.
            if (isSpace(c) || c == '\u00A0') {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    // the page loads address after seconds: the loader waits for it once this page is shown
    private void refresh(String seconds, String address) {
        PageLoader main = renderer == null ? null : renderer.loader;
        if (main != null && address != null) {
            // Stored as seconds, ';' and the address resolved against the page: "5;url=/home"
            // gives 5, ';' and /home resolved.
            main.url = KeyMapping.toInt(seconds) + ";" + UrlParser.resolve(page.url, address);
            main.pendingUrl = true;
            // the page it leads to is asked for plainly: the form that brought this one is not sent again
            main.method = 0;
            main.paramNames = main.paramValues = null;
        }
    }

    // the page's resource loader, started with its first address, fetches the images and style sheets
    private void queue(String url) {
        if (loader == null) {
            loader = new PageLoader(page, builder);
            loader.cssLock = styleSheet;
            styleSheet.loader = loader;
            // The loader is kept in page.resources, made on first use.
            page.resources = page.resources == null ? new Vector() : page.resources;
            page.resources.addElement(loader);
            loader.start();
        }
        loader.addToQueue(url);
    }

    // an input of the form being read: { type, name, value, form, shown text }
    private int addInput(String type, String name, String value) {
        String v = KeyMapping.nullToEmpty(value);
        // A password shows one '*' per character in place of its value.
        page.inputs.addElement(new String[] { type, name, v, String.valueOf(form), type.equals("password") ? stars(v) : v });
        return page.inputs.size() - 1;
    }

    static String stars(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    private void setDocumentField(String name, String value) {
        // Names come lower-cased from attributes, so objectURI is matched as "objecturi"; other
        // elements are ignored, and an unreadable size becomes -1.
        if ("name".equals(name)) {
            document.name = value;
        } else if ("type".equals(name)) {
            document.type = value;
        } else if ("size".equals(name)) {
            document.size = KeyMapping.parseIntOr(value, -1);
        } else if ("objecturi".equals(name)) {
            document.objectURI = value;
        }
    }

    private void startTag(String name, Hashtable attrs) {
        if (mode == 1) {
            // Only the innermost element name is kept, since flush runs before every tag; text
            // after an end tag finds element null and is ignored.
            element = name;
            return;
        }
        if (SKIPPED.indexOf(" " + name + " ") != -1) {
            // These push nothing onto open, so no builder state is saved or restored for them.
            skip++;
            element = name;
            return;
        }
        if (name.equals("card")) {
            // Any card after a shown one, or one whose id differs from the chosen card, is skipped
            // like a script.
            if (cardShown || card != null && !card.equals(attrs.get("id"))) {
                skip++;
                element = name;
                return;
            }
            inCard = cardShown = true;
            String title = (String) attrs.get("title");
            if (title != null) {
                builder.setTitle(KeyMapping.toBytes(title));
            }
        }
        if (name.equals("title")) {
            inTitle = true;
            return;
        }
        if (name.equals("meta") && "refresh".equalsIgnoreCase((String) attrs.get("http-equiv"))) {
            String content = KeyMapping.nullToEmpty((String) attrs.get("content"));
            // "5; url='/home'" gives 5 seconds and /home; "10" with no '=' reloads the page itself
            // after 10.
            int semi = content.indexOf(';');
            int eq = content.indexOf('=', semi);
            String to = eq == -1 ? page.url : content.substring(eq + 1).trim();
            // the address may stand in quotes: url='/home'
            refresh(semi == -1 ? content : content.substring(0, semi), to.startsWith("'") || to.startsWith("\"") ? to.substring(1, Math.max(1, to.length() - 1)) : to);
        } else if (name.equals("card")) {
            timerUrl = (String) attrs.get("ontimer");
        } else if (name.equals("timer") && timerUrl != null) {
            // The timer value is in tenths of a second; integer division makes 25 into 2 seconds.
            refresh(String.valueOf(KeyMapping.toInt((String) attrs.get("value")) / 10), timerUrl);
        } else if (name.equals("go") && anchor != -1) {
            // A go inside an anchor or do becomes a form from its href and method, and that link
            // now holds the Integer index of a "go" input in place of an address.
            page.forms.addElement(new String[] { (String) attrs.get("href"), (String) attrs.get("method"), null });
            form = page.forms.size() - 1;
            page.links.setElementAt(new Integer(addInput("go", null, null)), anchor);
        } else if (name.equals("prev") && anchor != -1) {
            // prev turns the link into a step back.
            page.links.setElementAt("ext:back", anchor);
        } else if (name.equals("postfield")) {
            // A postfield joins the form read last, through addInput.
            addInput("postfield", (String) attrs.get("name"), (String) attrs.get("value"));
        } else if (name.equals("form")) {
            page.forms.addElement(new String[] { (String) attrs.get("action"), (String) attrs.get("method"), (String) attrs.get("enctype") });
            form = page.forms.size() - 1;
        } else if (name.equals("input") || name.equals("select") || name.equals("textarea")) {
            // Input types are lower case, "text" when missing; select and textarea use their tag
            // name as type.
            String type = name.equals("input") ? KeyMapping.nullToEmpty((String) attrs.get("type")).toLowerCase() : name;
            type = type.length() == 0 ? "text" : type;
            String value = KeyMapping.nullToEmpty((String) attrs.get("value"));
            // A submit with no value is labeled with a command name.
            int i = addInput(type, (String) attrs.get("name"), type.equals("submit") && value.length() == 0 ? WebClient.commandNames[3] : value);
            // Hidden fields get no box and no link.
            if (!type.equals("hidden")) {
                page.links.addElement(new Integer(i));
                builder.link = page.links.size() - 1;
                Font f = builder.fontOf(builder.style);
                int size = KeyMapping.parseIntOr((String) attrs.get("size"), 12);
                // A submit is as wide as its label plus 6; other fields take size (12 by default)
                // half 'm' widths plus 6: size 20 with an 8 px 'm' gives 86.
                builder.addBox(Cell.FIELD, i, type.equals("submit") ? f.stringWidth(((String[]) page.inputs.elementAt(i))[4]) + 6 : size * f.charWidth('m') / 2 + 6, f.getHeight() + 2);
                builder.x += 2;
                builder.link = -1;
            }
            // Only a select or textarea takes the text that follows; any other input ends field.
            field = type.equals("select") || type.equals("textarea") ? i : -1;
        } else if (name.equals("option") && field != -1) {
            // an option left open ends where the next one starts
            if (option != null) {
                endTag("option");
            }
            // { select's input index, gathered text, value or null }.
            option = new String[] { String.valueOf(field), "", (String) attrs.get("value") };
            selected = attrs.get("selected") != null;
            page.options.addElement(option);
        }
        // a list item left open ends where the next one starts
        if (name.equals("li") && open.size() > 0 && "li".equals(((Object[]) open.lastElement())[0])) {
            endTag("li");
        }
        // The state before this tag's own changes, restored at its end tag.
        int[] saved = { builder.style, builder.link, builder.indent, builder.color, builder.background };
        open.addElement(new Object[] { name, saved });
        // A -1 color keeps the inherited one.
        int[] colors = styleSheet.colors(name, (String) attrs.get("class"), (String) attrs.get("id"), (String) attrs.get("style"));
        builder.color = colors[0] != -1 ? colors[0] : builder.color;
        builder.background = colors[1] != -1 ? colors[1] : builder.background;
        if (BLOCKS.indexOf(" " + name + " ") != -1) {
            builder.startBlock();
            if (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
                // h1 and h2 are bold and big, h3 to h6 bold only.
                builder.style |= Cell.BOLD | (name.charAt(1) <= '2' ? Cell.BIG : 0);
            } else if (name.equals("pre")) {
                builder.pre = true;
            } else if (name.equals("li") || name.equals("blockquote") || name.equals("dd")) {
                // li, blockquote and dd indent 8 more, and the line starts at the new indent.
                builder.indent += 8;
                builder.x = builder.indent;
            }
        } else if (name.equals("br")) {
            builder.newLine();
        } else if (name.equals("hr")) {
            builder.endBlock();
            builder.addBox(Cell.RULE, 0, builder.width, 4);
            builder.newLine();
        } else if (name.equals("a") && attrs.get("href") != null || name.equals("anchor") || name.equals("do")) {
            page.links.addElement(name.equals("a") ? attrs.get("href") : "");
            builder.link = page.links.size() - 1;
            anchor = name.equals("a") ? -1 : builder.link;
            if (name.equals("do")) {
                String label = (String) attrs.get("label");
                builder.addText(KeyMapping.notEmpty(label) ? label : KeyMapping.nullToEmpty((String) attrs.get("type")));
            }
        } else if (name.equals("b") || name.equals("strong")) {
            builder.style |= Cell.BOLD;
        } else if (name.equals("i") || name.equals("em")) {
            builder.style |= Cell.ITALIC;
        } else if (name.equals("u")) {
            builder.style |= Cell.UNDERLINE;
        } else if (name.equals("big")) {
            builder.style |= Cell.BIG;
        } else if (name.equals("small")) {
            builder.style |= Cell.SMALL;
        } else if (name.equals("img") && attrs.get("src") != null) {
            String url = UrlParser.resolve(page.url, (String) attrs.get("src"));
            String alt = KeyMapping.nullToEmpty((String) attrs.get("alt"));
            Font f = builder.fontOf(builder.style);
            page.images.addElement(new String[] { url, alt });
            // Width falls back to the alt text's width plus 4, height to the font height plus 2.
            builder.addBox(Cell.IMAGE, page.images.size() - 1, KeyMapping.parseIntOr((String) attrs.get("width"), f.stringWidth(alt) + 4),
                    KeyMapping.parseIntOr((String) attrs.get("height"), f.getHeight() + 2));
            queue(url);
        } else if (name.equals("link") && "stylesheet".equalsIgnoreCase((String) attrs.get("rel")) && attrs.get("href") != null) {
            // The parse waits, up to 5 seconds or until the style sheet object is notified,
            // holding its lock while the address is queued.
            synchronized (styleSheet) {
                queue("ext:css:" + UrlParser.resolve(page.url, (String) attrs.get("href")));
                try {
                    styleSheet.wait(5000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void endTag(String name) {
        if (mode == 1) {
            element = null;
            return;
        }
        // While skipping, only the end tag of the skipped element lowers the depth.
        if (skip > 0) {
            if (name.equals(element)) {
                skip--;
                element = null;
            }
            return;
        }
        if (name.equals("title")) {
            inTitle = false;
            return;
        }
        // and the last one where its select ends
        if (name.equals("select") && option != null) {
            endTag("option");
        }
        // Searches open from the top for the nearest element of that name; all entries above it go
        // too, so </div> also closes an unclosed <b> inside it, and an end tag with no match is
        // ignored.
        for (int k = open.size() - 1; k >= 0; k--) {
            Object[] entry = (Object[]) open.elementAt(k);
            if (name.equals(entry[0])) {
                int[] saved = (int[]) entry[1];
                open.setSize(k);
                builder.style = saved[0];
                builder.link = saved[1];
                builder.indent = saved[2];
                builder.color = saved[3];
                builder.background = saved[4];
                if (BLOCKS.indexOf(" " + name + " ") != -1) {
                    builder.endBlock();
                    // pre ends only with a pre.
                    builder.pre = name.equals("pre") ? false : builder.pre;
                }
                if (name.equals("card")) {
                    inCard = false;
                } else if (name.equals("anchor") || name.equals("do")) {
                    anchor = -1;
                } else if (name.equals("option") && option != null) {
                    String[] input = (String[]) page.inputs.elementAt(field);
                    // The text is folded, and a missing value takes it: <option>Red</option> gives
                    // value "Red".
                    option[1] = fold(option[1]).trim();
                    option[2] = option[2] == null ? option[1] : option[2];
                    // The selected option, or any option while the shown text is still empty, sets
                    // the field's value and shown text.
                    if (selected || input[4].length() == 0) {
                        input[2] = option[2];
                        input[4] = option[1];
                    }
                    option = null;
                } else if (name.equals("select") || name.equals("textarea")) {
                    field = -1;
                } else if (name.equals("form") || name.equals("go")) {
                    form = -1;
                }
                return;
            }
        }
    }
}
