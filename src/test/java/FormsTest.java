/*
 * Fills and submits forms as a user would. A field of the page is focused, KEY_NUM5 opens a
 * TextBox or List as its editor, and the editor is answered through AppConfig.commandAction. The
 * submit link then sends the form to /done, whose card titled Done marks the load as finished. The
 * site's request records are compared with the expected method, address, referer and body. The
 * cases cover GET and POST, url-encoded and multipart bodies, the page's charset, WML variables
 * and postfields, and the values KeyMapping gathers for the proxy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {
    static TestSite site;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        // Every form here sends to /done, so submit can recognise the finished load by its title.
        site.page("/done", "text/vnd.wap.wml", "<wml><card title=\"Done\"><p>sent</p></card></wml>");
        site.page("/get.xhtml", "application/xhtml+xml", "<html><body><form action=\"/done\"><p>Find "
                + "<input type=\"text\" name=\"q\"/><input type=\"hidden\" name=\"h\" value=\"1\"/>"
                + "<input type=\"submit\" name=\"go\" value=\"Search\"/></p></form></body></html>");
        site.started("/get.xhtml");
    }

    // Fire on link k of the page, and the editor it opens answered with OK
    static void fill(int k, String text, int choice) throws Exception {
        // Focus is set directly by index rather than moved with keys.
        WebClient.browser.getPage().focusIndex = k;
        TestSite.press(Canvas.KEY_NUM5);
        // A null text stands for a select, edited in a List; any other field is edited in a
        // TextBox.
        Displayable editor = TestSite.shown(text == null ? List.class : TextBox.class);
        if (text != null) {
            ((TextBox) editor).setString(text);
            WebClient.config.commandAction(new Command("OK", Command.OK, 1), editor);
        } else {
            ((List) editor).setSelectedIndex(choice, true);
            WebClient.config.commandAction(List.SELECT_COMMAND, editor);
        }
        // Returns only once the browser canvas is back, so the next fill or submit acts on the
        // page.
        TestSite.shown(AppConfig.class);
    }

    static String submit(int k) throws Exception {
        // The count is taken before the press, so the returned record is the first request the
        // submit caused, not a later repeat or refresh.
        int before = site.requests.size();
        WebClient.browser.getPage().focusIndex = k;
        TestSite.press(Canvas.KEY_NUM5);
        WebClient.browser.activeLoader.join(10000);
        assertEquals("Done", TestSite.loaded().title);
        return site.requests.get(before);
    }

    @Test
    public void aGetFormIsFilledWithTheKeysAndSent() throws Exception {
        Cell page = site.open("/get.xhtml");
        // Focus moves onto the text field, and KEY_NUM5 opens its TextBox.
        TestSite.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        TextBox box = (TextBox) TestSite.shown(TextBox.class);
        box.setString("caf\u00e9 & co");
        WebClient.config.commandAction(new Command("OK", Command.OK, 1), box);
        assertEquals(WebClient.config, TestSite.shown(AppConfig.class));
        // Slot 4 of an input's array holds its shown value, kept as typed before any encoding.
        assertEquals("caf\u00e9 & co", ((String[]) page.inputs.elementAt(0))[4]);
        TestSite.press(Canvas.KEY_NUM8);
        assertEquals(1, page.focusIndex);
        // The query is UTF-8 percent-encoded: é becomes %C3%A9, & becomes %26 and spaces become +,
        // followed by the hidden h=1 and the submit's name and value.
        assertTrue(submit(1).startsWith("GET /done?q=caf%C3%A9+%26+co&h=1&go=Search null " + site.url("/get.xhtml")));
        // an option left open ends at the next one and at the select's end
        site.page("/pick.xhtml", "application/xhtml+xml; charset=iso-8859-1", "<html><body><form action=\"/done\"><select name=\"c\">"
                + "<option value=\"r\">Red<option selected=\"selected\">Gr\u00fcn</select><input type=\"submit\"/></form></body></html>");
        page = site.open("/pick.xhtml");
        // The option with no value is read up to the select's end, and its text Grün is shown.
        assertEquals("Gr\u00fcn", ((String[]) page.inputs.elementAt(0))[4]);
        // at the first start a request is made twice, the parameters on its address once each time
        Field first = PageLoader.class.getDeclaredField("lastRequestTime");
        first.setAccessible(true);
        // Setting PageLoader's static lastRequestTime to 0 makes the next request count as the
        // first one.
        first.setLong(null, 0L);
        // (in the page's charset, as a POST)
        assertTrue(submit(1).startsWith("GET /done?c=Gr%FCn null"));
        assertTrue(site.requests.get(site.requests.size() - 1).startsWith("GET /done?c=Gr%FCn null"));
    }

    @Test
    public void aPostFormIsSentUrlEncodedInThePageCharset() throws Exception {
        site.page("/post.xhtml", "application/xhtml+xml; charset=iso-8859-1", "<html><body><form method=\"post\" action=\"done\">"
                + "<input name=\"who\"/><input type=\"password\" name=\"pw\"/><select name=\"c\"><option value=\"r\">Red</option>"
                + "<option value=\"g\">Green</option></select><textarea name=\"t\">old</textarea><input type=\"submit\"/></form></body></html>");
        Cell page = site.open("/post.xhtml");
        // fill indexes on this page: 0 is who, 1 pw, 2 the select c, 3 the textarea t and 4 the
        // submit.
        fill(0, "\u00e9t\u00e9", 0);
        fill(1, "secret", 0);
        // Six typed characters show as six asterisks, while the body below carries the real value.
        assertEquals("******", ((String[]) page.inputs.elementAt(1))[4]);
        // Before any choice the select shows its first option's label.
        assertEquals("Red", ((String[]) page.inputs.elementAt(2))[4]);
        // Choice 1 picks Green, and its value g, not the label, is sent.
        fill(2, null, 1);
        assertEquals("Green", ((String[]) page.inputs.elementAt(2))[4]);
        fill(3, "new text", 0);
        // Here é is %E9, one iso-8859-1 byte, and the body follows the referer after a space in
        // the record.
        String post = "POST /done null " + site.url("/post.xhtml") + " who=%E9t%E9&pw=secret&c=g&t=new+text";
        assertEquals(post, submit(4));
        // Refresh on the answer posts the same fields again
        TestSite.press(Canvas.KEY_STAR);
        WebClient.browser.activeLoader.join(10000);
        assertEquals(post, site.requests.get(site.requests.size() - 1));
        // the page a refresh on the answer leads to is asked for plainly, the form not sent again
        site.page("/thanks", "application/xhtml+xml", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=done\"/></head></html>");
        site.page("/again.xhtml", "application/xhtml+xml", "<html><body><form method=\"post\" action=\"thanks\">"
                + "<input name=\"a\" value=\"1\"/><input type=\"submit\"/></form></body></html>");
        site.open("/again.xhtml");
        assertTrue(submit(1).startsWith("POST /thanks null"));
        assertTrue(site.requests.get(site.requests.size() - 1).startsWith("GET /done null"));
    }

    @Test
    public void aMultipartFormIsSentInParts() throws Exception {
        site.page("/multi.xhtml", "application/xhtml+xml", "<html><body><form method=\"post\" enctype=\"multipart/form-data\" "
                + "action=\"/done\"><input name=\"a\" value=\"1\"/><input type=\"submit\" name=\"s\" value=\"Up\"/></form></body></html>");
        site.open("/multi.xhtml");
        fill(0, "x y", 0);
        // Every part begins with this line, and the body ends with it followed by --.
        String b = "------------izQ290kHh6g3Yn2IeyJCoc";
        // The typed x y goes into its part raw, unencoded, and the submit's name s and value Up
        // form a part of their own.
        assertEquals("POST /done null " + site.url("/multi.xhtml") + " " + b + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nx y\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"s\"\r\n\r\nUp\r\n" + b + "--\r\n", submit(1));
    }

    @Test
    public void wmlVariablesTakeTheValuesTyped() throws Exception {
        // $(n) and $n both stand for the input n, and &amp; is the escaped & between the query's
        // two parameters.
        site.page("/card.wml", "text/vnd.wap.wml", "<wml><card><p>Name <input name=\"n\"/>"
                + "<anchor>get<go href=\"/done?n=$(n)&amp;m=$n\"/></anchor>"
                + "<do type=\"accept\" label=\"post\"><go href=\"/done?u=$(n)\" method=\"post\"><postfield name=\"p\" value=\"$(n)!\"/>"
                + "<postfield name=\"k\" value=\"\u00e9t\u00e9\"/></go></do> Later <input name=\"after\"/></p></card></wml>");
        site.open("/card.wml");
        fill(0, "a b", 0);
        // a b is url-encoded as a+b in both places.
        assertTrue(submit(1).startsWith("GET /done?n=a+b&m=a+b null"));
        site.open("/card.wml");
        fill(0, "x&y", 0);
        // the go sends its postfields only, the address with the typed value
        String post = submit(2);
        // In the address the & of x&y becomes %26. The postfields are UTF-8, so é is %C3%A9 and !
        // is %21, and neither n nor after appears in the body.
        assertTrue(post, post.startsWith("POST /done?u=x%26y ") && post.endsWith(" p=x%26y%21&k=%C3%A9t%C3%A9"));
    }

    @Test
    public void theValuesAFormHandsToTheProxyAreCollected() throws Exception {
        site.page("/proxy.xhtml", "application/xhtml+xml", "<html><body><form><input name=\"a\" value=\"1\"/>"
                + "<input type=\"hidden\" name=\"h\" value=\"2\"/><input name=\"17\" value=\"n\"/><input type=\"submit\" name=\"s\"/>"
                + "</form></body></html>");
        Cell page = site.open("/proxy.xhtml");
        String[][] values = new String[2][];
        // values[0] receives the names and values[1] the values of the visible inputs, in page
        // order; the hidden h and the submit s are left out.
        KeyMapping.getFormValues(values, page);
        assertArrayEquals(new String[] { "a", "17" }, values[0]);
        // The hidden field is appended after the visible ones, in both arrays.
        KeyMapping.addHiddenValues(values, page);
        assertArrayEquals(new String[] { "a", "17", "h" }, values[0]);
        assertArrayEquals(new String[] { "1", "n", "2" }, values[1]);
        String[][] post = new String[2][];
        // Of this form only the input named 17, with its value n, is returned.
        KeyMapping.getPostValues(post, page);
        assertArrayEquals(new String[] { "17" }, post[0]);
        assertArrayEquals(new String[] { "n" }, post[1]);
    }
}
