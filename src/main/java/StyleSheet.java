import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// a page's CSS rules, and the multipart body of a form
public final class StyleSheet {
    public static final String BOUNDARY = "----------izQ290kHh6g3Yn2IeyJCoc";
    PageLoader loader = null;
    final Vector rules = new Vector();

    public final void parse(String css) {
        rules.addElement(css);
    }

    public static void writeMultipart(String[] names, String[] values, String charset, DataOutputStream out) throws IOException {
        for (int i = 0; names != null && i < names.length; i++) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"\r\n\r\n").getBytes(charset));
            out.write((values[i] == null ? "" : values[i]).getBytes(charset));
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(charset));
    }
}
