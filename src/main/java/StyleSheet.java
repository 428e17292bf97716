/*
 * Parses CSS text into rules, each a lowercased selector paired with a { color, background } array
 * in which -1 means unset. colors resolves an element by applying matching rules in rising
 * specificity and then its inline style. Color values are read as #rgb, #rrggbb, rgb(r,g,b) or one
 * of eighteen names. writeMultipart stands apart: it writes form fields as multipart/form-data
 * parts, delimited by BOUNDARY lines, in the given charset.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// a page's CSS rules: element, class and id selectors with color and background-color;
// and the multipart body of a form
public final class StyleSheet {
    /**
     * The multipart delimiter; the request's Content-Type must name this same boundary.
     */
    public static final String BOUNDARY = "----------izQ290kHh6g3Yn2IeyJCoc";
    private static final String[] NAMES = { "black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver",
            "maroon", "navy", "purple", "olive", "teal", "lime", "aqua", "fuchsia", "orange" };
    private static final int[] VALUES = { 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080,
            0xC0C0C0, 0x800000, 0x000080, 0x800080, 0x808000, 0x008080, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500 };

    PageLoader loader = null;
    // { selector, int[] { color, background } }
    final Vector rules = new Vector();

    public final synchronized void parse(String css) {
        StringBuffer sb = new StringBuffer(css);
        for (int start; (start = sb.toString().indexOf("/*")) != -1;) {
            int end = sb.toString().indexOf("*/", start + 2);
            sb.delete(start, end == -1 ? sb.length() : end + 2);
        }
        // Splitting on '}' gives one block per rule; a block with no '{' is skipped.
        String[] blocks = KeyMapping.split(sb.toString(), "}");
        for (int i = 0; i < blocks.length; i++) {
            int brace = blocks[i].indexOf('{');
            if (brace == -1) {
                continue;
            }
            int[] colors = declarations(blocks[i].substring(brace + 1), new int[] { -1, -1 });
            String[] selectors = KeyMapping.split(blocks[i].substring(0, brace), ",");
            for (int k = 0; k < selectors.length; k++) {
                // Every selector of a comma list shares the same colors array.
                rules.addElement(new Object[] { selectors[k].trim().toLowerCase(), colors });
            }
        }
    }

    // "color: red; background-color: #ff0" into colors
    static int[] declarations(String text, int[] colors) {
        String[] decls = KeyMapping.split(text, ";");
        for (int i = 0; i < decls.length; i++) {
            int colon = decls[i].indexOf(':');
            if (colon == -1) {
                continue;
            }
            String property = decls[i].substring(0, colon).trim().toLowerCase();
            int color = parseColor(decls[i].substring(colon + 1).trim().toLowerCase());
            if (color != -1 && (property.equals("color") || property.equals("background-color") || property.equals("background"))) {
                // Both background and background-color set the background, but only when the value
                // parses as a color.
                colors[property.equals("color") ? 0 : 1] = color;
            }
        }
        return colors;
    }

    static int parseColor(String value) {
        try {
            if (value.startsWith("#") && value.length() == 4) {
                int rgb = Integer.parseInt(value.substring(1), 16);
                // A #rgb value doubles each digit: #f80 gives 15*0x110000 + 8*0x1100 + 0 =
                // 0xFF8800.
                return (rgb >> 8) * 0x110000 + (rgb >> 4 & 15) * 0x1100 + (rgb & 15) * 0x11;
            }
            if (value.startsWith("#")) {
                // A longer hex value uses its first six digits; one shorter than six throws and
                // gives -1.
                return Integer.parseInt(value.substring(1, 7), 16);
            }
            if (value.startsWith("rgb(")) {
                String[] parts = KeyMapping.split(value.substring(4, value.indexOf(')')), ",");
                // Components are not clamped to 0..255; a non-numeric one counts as 0, and a
                // missing one throws and gives -1.
                return KeyMapping.toInt(parts[0]) << 16 | KeyMapping.toInt(parts[1]) << 8 | KeyMapping.toInt(parts[2]);
            }
        } catch (Exception e) {
            return -1;
        }
        // Anything else is looked up among NAMES; an unknown name gives -1.
        int k = ErrorPageBuilder.indexOf(NAMES, value);
        return k == -1 ? -1 : VALUES[k];
    }

    // the { color, background } of an element: element, then class, then id rules, then its own style; -1 where none applies
    public final synchronized int[] colors(String tag, String classes, String id, String style) {
        int[] result = { -1, -1 };
        String cls = " " + KeyMapping.nullToEmpty(classes).toLowerCase() + " ";
        // Three passes, for element, class and id selectors, so a later pass overwrites an earlier
        // one, and within a pass the later rule wins.
        for (int rank = 0; rank < 3; rank++) {
            for (int i = 0; i < rules.size(); i++) {
                Object[] rule = (Object[]) rules.elementAt(i);
                String sel = (String) rule[0];
                int hash = sel.indexOf('#'), dot = sel.indexOf('.');
                int selRank = hash != -1 ? 2 : dot != -1 ? 1 : 0;
                String element = sel.substring(0, hash != -1 ? hash : dot != -1 ? dot : sel.length());
                // Selectors containing a space never match; an empty element part matches any tag;
                // tag must be lowercase; a class matches only as a whole word in the space-padded
                // class list.
                boolean matches = sel.indexOf(' ') == -1 && (element.length() == 0 || element.equals(tag))
                        && (hash == -1 || sel.substring(hash + 1).equalsIgnoreCase(id))
                        && (dot == -1 || cls.indexOf(" " + sel.substring(dot + 1) + " ") != -1);
                if (matches && selRank == rank) {
                    int[] colors = (int[]) rule[1];
                    result[0] = colors[0] != -1 ? colors[0] : result[0];
                    result[1] = colors[1] != -1 ? colors[1] : result[1];
                }
            }
        }
        return style == null ? result : declarations(style, result);
    }

    public static void writeMultipart(String[] names, String[] values, String charset, DataOutputStream out) throws IOException {
        for (int i = 0; names != null && i < names.length; i++) {
            // Names and values are written unescaped, a null value becomes an empty part, and the
            // closing boundary is written even when there are no names.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"\r\n\r\n").getBytes(charset));
            out.write((values[i] == null ? "" : values[i]).getBytes(charset));
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(charset));
    }
}
