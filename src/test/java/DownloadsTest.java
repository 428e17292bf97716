/*
 * Exercises the download manager against a TestSite and, in one test, a bare socket server.
 * Downloads are started from a followed link, from startDownload, from add, or from a download
 * descriptor. Each test then polls the shared task list until its task reaches the wanted status
 * and compares the saved file with the bytes served. The assertions use status 1 after a stop, 2
 * for a finished task and 3 for a task that fails. Files are read back from the emulator's
 * downloads folder under the user's home. The task list and that folder are shared, and each test
 * uses a file name of its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadsTest {
    static TestSite site;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        site.page("/files.wml", "text/vnd.wap.wml", "<wml><card><p><a href=\"small.bin\">small</a></p></card></wml>");
        site.started("/files.wml");
    }

    /**
     * Builds n chars, each the low byte of i*seed + i/7, so every char is 0..255 and is one byte
     * in ISO-8859-1. With seed 255, i=1 gives 255 + 0 = 0xFF; with seed 7, i=8 gives 56 + 1 = 57.
     */
    static String bytes(int n, int seed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append((char) ((i * seed + i / 7) & 0xFF));
        }
        return sb.toString();
    }

    static byte[] file(String name) throws Exception {
        // The path is the downloads folder of the emulator's file system inside the user's home
        // directory.
        return Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/filesystem/downloads/" + name).toPath());
    }

    /**
     * Rescans the task list up to 200 times, 50 ms apart (about 10 s), waiting for a task with
     * that file name to appear. If none shows, it throws an AssertionError that carries the name.
     */
    static DownloadTask task(String name) throws Exception {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Object t : WebClient.config.downloads.tasks) {
                if (name.equals(((DownloadTask) t).fileName)) {
                    return (DownloadTask) t;
                }
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Waits up to 200 polls of 50 ms for the status, then asserts it. Each poll calls task again,
     * which may itself wait, so the worst case runs past 10 s.
     */
    static DownloadTask finish(String name, int status) throws Exception {
        for (int i = 0; i < 200 && task(name).status != status; i++) {
            Thread.sleep(50);
        }
        assertEquals(status, task(name).status);
        return task(name);
    }

    // a Command of the download manager's screen on the task at index
    static void command(int index, Command command) throws Exception {
        // Acts on whatever List the display shows, so the download manager's screen must be
        // current when this is called.
        List list = (List) Display.getDisplay(WebClient.config.midlet).getCurrent();
        list.setSelectedIndex(index, true);
        // The selection is set first so that the command applies to the task at index.
        WebClient.config.downloads.commandAction(command, list);
    }

    @Test
    public void aLinkedFileIsDownloadedWhole() throws Exception {
        // its second byte is 0xFF
        String data = bytes(250000, 255);
        // With charset iso-8859-1 each char of data is one byte, so the file must equal
        // data.getBytes("ISO-8859-1").
        site.page("/small.bin", "application/octet-stream; charset=iso-8859-1", data);
        Cell page = site.open("/files.wml");
        // The browser canvas is made current and the loop waits until it is shown, because key
        // events are sent to it directly next.
        WebClient.config.display.setCurrent(WebClient.config);
        while (!WebClient.config.isShown()) {
            Thread.sleep(20);
        }
        page.focusIndex = 0;
        // History is copied before the press so the download can be shown to have added no entry.
        Object[] history = WebClient.browser.history.toArray();
        // the key is let go once the download screen shows: past the 800 ms a held key repeats
        WebClient.config.keyPressed('5');
        finish("small.bin", 2);
        // The key stays held a further second, past the repeat delay, yet only one task for
        // small.bin may exist, as asserted below.
        Thread.sleep(1000);
        WebClient.config.keyReleased('5');
        // the file's address is no page of the history
        assertArrayEquals(history, WebClient.browser.history.toArray());
        // historyIndex must still point at the last entry, the page the link was on.
        assertEquals(history.length - 1, WebClient.browser.historyIndex);
        assertArrayEquals(data.getBytes("ISO-8859-1"), file("small.bin"));
        // Once the download has started, the manager's List stays on screen.
        assertTrue(Display.getDisplay(WebClient.config.midlet).getCurrent() instanceof List);
        assertEquals(1, WebClient.config.downloads.tasks.stream().filter(t -> ((DownloadTask) t).url.endsWith("/small.bin")).count());
    }

    @Test
    public void aStoppedDownloadResumesWithARange() throws Exception {
        String data = bytes(400000, 7);
        site.page("/big.bin", "application/octet-stream; charset=iso-8859-1", data);
        // The answer for /big.bin is slowed with delay 400 so the stop can land mid-transfer;
        // delay goes back to 0 before the resume.
        site.delayed = "/big.bin";
        site.delay = 400;
        // The tests fill slot 0 of the five-slot array with the address and slot 1 with a referer,
        // leaving the rest null.
        WebClient.config.startDownload(WebClient.browser, new String[] { site.url("/big.bin"), null, null, null, null });
        DownloadTask task = task("big.bin");
        // Waits in 20 ms steps until the first bytes arrive, so the stop cuts a transfer that has
        // started.
        while (task.downloaded == 0) {
            Thread.sleep(20);
        }
        int index = WebClient.config.downloads.tasks.indexOf(task);
        command(index, WebClient.config.downloads.stop);
        finish("big.bin", 1);
        assertTrue(task.downloaded < data.length());
        site.delay = 0;
        // The range is built from the count kept at the stop. For example, 65536 bytes kept gives
        // " range=bytes=65536-", which the resumed request must carry.
        String range = " range=bytes=" + task.downloaded + "-";
        command(index, WebClient.config.downloads.resume);
        finish("big.bin", 2);
        // The file must equal the whole data, so the resumed bytes were appended after the kept
        // ones.
        assertArrayEquals(data.getBytes("ISO-8859-1"), file("big.bin"));
        assertTrue(site.requests.stream().anyMatch(r -> r.startsWith("GET /big.bin") && r.contains(range)));
    }

    @Test
    public void aFileCutShortIsWrittenAnewWhenItComesWholeAgain() throws Exception {
        // a server that leaves Range out: its first answer breaks off, the next ones are whole
        byte[] data = bytes(300000, 7).getBytes("ISO-8859-1");
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // k counts connections. The first answer announces all 300000 bytes but sends 100000;
            // every later answer sends them all.
            for (int k = 0; !server.isClosed(); k++) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    // Reads header lines up to the blank line that ends the request; the request
                    // itself, Range included, is ignored.
                    while (in.readLine().length() > 0) {
                    }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                            + data.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                    s.getOutputStream().write(data, 0, k == 0 ? 100000 : data.length);
                } catch (Exception e) {
                }
            }
        }).start();
        WebClient.config.startDownload(WebClient.browser, new String[] { "http://127.0.0.1:" + server.getLocalPort() + "/cut.bin", null, null, null, null });
        // A finished task whose file equals all 300000 bytes shows that the 100000 bytes of the
        // cut answer were not kept in front of the whole one.
        finish("cut.bin", 2);
        server.close();
        assertArrayEquals(data, file("cut.bin"));
    }

    @Test
    public void contentDispositionNamesTheFile() throws Exception {
        // an address with no name of its own
        site.page("/cd/", "application/octet-stream", "named", "Content-Disposition: attachment; filename=\"report 1.txt\"");
        WebClient.config.startDownload(WebClient.browser, new String[] { site.url("/cd/"), null, null, null, null });
        finish("report 1.txt", 2);
        assertArrayEquals("named".getBytes(), file("report 1.txt"));
        // a name with folder parts is written in the download folder
        site.page("/up/", "application/octet-stream", "up", "Content-Disposition: attachment; filename=\"../up.txt\"");
        WebClient.config.startDownload(WebClient.browser, new String[] { site.url("/up/"), null, null, null, null });
        // Only the last part, up.txt, names the task, and finish looks it up by that name.
        finish("up.txt", 2);
        assertArrayEquals("up".getBytes(), file("up.txt"));
        // A quoted name is read up to its closing quote, an unquoted one up to the next semicolon.
        assertEquals("a b.jar", DownloadManager.parseFileName("attachment; filename=\"a b.jar\"; size=3"));
        assertEquals("c.jar", DownloadManager.parseFileName("inline; filename=c.jar; x=y"));
    }

    @Test
    public void contentRangeGivesTheWholeLength() {
        // The total after the slash is returned; * or a missing header gives -1.
        assertEquals(1000L, DownloadManager.parseContentRange("bytes 100-199/1000"));
        assertEquals(-1L, DownloadManager.parseContentRange("bytes 100-199/*"));
        assertEquals(-1L, DownloadManager.parseContentRange(null));
    }

    @Test
    public void aDownloadDescriptorDownloadsItsObjectUnderItsName() throws Exception {
        // The descriptor names its object Game.jar and points at obj/g.jar, relative to the
        // descriptor's address.
        site.page("/game.dd", "application/vnd.oma.dd+xml", "<?xml version=\"1.0\"?><media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">"
                + "<type>application/java-archive</type><name>Game.jar</name><size>4</size><objectURI>obj/g.jar</objectURI></media>");
        site.page("/obj/g.jar", "application/java-archive", "JAR!");
        site.open("/files.wml");
        // Navigating to the descriptor must create a task named from its name element, not from
        // g.jar in the object's address.
        WebClient.browser.navigate(site.url("/game.dd"), null);
        finish("Game.jar", 2);
        assertArrayEquals("JAR!".getBytes(), file("Game.jar"));
    }

    @Test
    public void tasksAreSavedAndLoaded() throws Exception {
        site.page("/kept.bin", "application/octet-stream", "kept");
        // Slot 1 carries a referer, so it can be checked after the tasks are loaded again.
        WebClient.config.startDownload(WebClient.browser, new String[] { site.url("/kept.bin"), site.url("/x"), null, null, null });
        finish("kept.bin", 2);
        // a task with no name (its address ends in / and no Content-Disposition names it) fails, and is saved with the others
        site.page("/nameless/", "application/octet-stream", "none");
        // add is called directly because the task returned has no name for finish to look up, so
        // its status is polled instead.
        DownloadTask nameless = WebClient.config.downloads.add(new String[] { site.url("/nameless/"), null, null, null, null });
        for (int i = 0; i < 200 && nameless.status != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, nameless.status);
        // A second manager built on the same config must load every saved task, the failed one
        // included, with the kept task's name, status, size and referer.
        DownloadManager again = new DownloadManager(WebClient.config, WebClient.browser);
        DownloadTask kept = null;
        for (Object t : again.tasks) {
            // Keeps the last task whose url is that of kept.bin; if none matches, kept stays null.
            kept = ((DownloadTask) t).url.equals(site.url("/kept.bin")) ? (DownloadTask) t : kept;
        }
        assertEquals(WebClient.config.downloads.tasks.size(), again.tasks.size());
        assertEquals("kept.bin", kept.fileName);
        assertEquals(2, kept.status);
        assertEquals(4, kept.downloaded);
        assertEquals(site.url("/x"), kept.referer);
    }
}
