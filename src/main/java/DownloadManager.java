/*
 * Keeps the list of downloads: tasks saved in the settings store are read back when the manager is
 * built, and add() turns a request into a waiting task. Each task's state is written to one entry
 * keyed by its address, so saving again replaces the earlier record. scheduleNext() starts a
 * PageLoader on the first waiting task once the task it last started is no longer running, and
 * that loader feeds the file through transfer(). While the list screen is open, refresh() queues
 * run() on the display's event thread to rebuild its rows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// PageLoader's download listener: the tasks, one type-4 loader at a time, and their screen
public final class DownloadManager extends Widget implements CommandListener, Runnable {
    /**
     * Indexed by a task's status byte, so the order must follow the status numbers 0 to 4.
     */
    static final String[] STATUS = { "running", "stopped", "done", "failed", "waiting" };

    /**
     * In the order added; row i of the screen is task i, which commandAction relies on.
     */
    final Vector tasks = new Vector();
    /**
     * Saved records keyed by task address; every save writes the whole table back.
     */
    private final Hashtable entries = new Hashtable();
    /**
     * The task scheduleNext last started, or null; Stop and stopRunning act on it only while its
     * status is 0.
     */
    private DownloadTask running = null;
    private PageLoader loader = null;
    private List screen = null;
    final Command stop = new Command("Stop", Command.ITEM, 1);
    final Command resume = new Command("Resume", Command.ITEM, 2);
    private final Command back = new Command(WebClient.commandNames[1], Command.BACK, 3);

    /**
     * An entry that can't be read back is left out of the list but stays in the table; Hashtable
     * order is not fixed, so restored tasks may come in any order.
     */
    public DownloadManager(AppConfig session, BrowserManager renderer) {
        super(session, renderer);
        SettingsStore.loadEntries(entries);
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            DownloadTask task = fromEntry((RecordEntry) e.nextElement());
            if (task != null) {
                tasks.addElement(task);
            }
        }
    }

    // the first root of the phone's file system, where the files go
    static String folder() {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            return "file:///" + (roots.hasMoreElements() ? (String) roots.nextElement() : "");
        } catch (Throwable e) {
            return "file:///";
        }
    }

    // request: { address, referer, file name or null, cookie or null }
    final DownloadTask add(String[] request) {
        DownloadTask task = new DownloadTask();
        task.url = request[0];
        task.referer = request[1];
        task.cookie = request[3];
        // Without a given name, the last path segment with any query cut is decoded and used:
        // "/files/app.jar?v=2" gives "app.jar".
        String path = new UrlParser(task.url).path;
        path = path.indexOf('?') == -1 ? path : path.substring(0, path.indexOf('?'));
        renameTask(task, KeyMapping.notEmpty(request[2]) ? request[2] : UrlParser.decode(path.substring(path.lastIndexOf('/') + 1)));
        task.status = 4;
        tasks.addElement(task);
        // Saved before scheduling, so the record exists even if the start fails.
        save(task);
        scheduleNext();
        return task;
    }

    public final void attach(PageLoader loader) {
        this.loader = loader;
    }

    public final void onStart(byte previousStatus) {
        refresh();
    }

    public final void transfer(BufferedStream in, OutputStream out, DownloadTask task, PageLoader loader, int size) throws IOException {
        byte[] buffer = new byte[size];
        int n, shown = task.downloaded;
        // Ends when the loader stops loading or a read gives no bytes, whichever comes first.
        while (loader.isLoading() && (n = in.read(buffer, 0, size)) > 0) {
            out.write(buffer, 0, n);
            task.downloaded += n;
            // Average bytes per second since startTime: 32768 bytes after 4000 ms gives 8192; the
            // max keeps the divisor at least 1.
            task.speed = (int) (task.downloaded * 1000L / Math.max(1L, System.currentTimeMillis() - task.startTime));
            // The screen is redrawn once per 16384 new bytes, not on every read.
            if (task.downloaded - shown >= 16384) {
                shown = task.downloaded;
                refresh();
            }
        }
        out.flush();
    }

    // starts the first waiting task when no other is running
    public final synchronized void scheduleNext() {
        // A task still running keeps its place; only the screen is updated.
        if (running != null && running.status == 0) {
            refresh();
            return;
        }
        // A task that finished, failed or was stopped is let go before the search.
        running = null;
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (task.status == 4) {
                running = task;
                // attach comes first, since loader must name the new PageLoader before start is
                // called on it.
                attach(new PageLoader(session, renderer, this, task));
                loader.start();
                break;
            }
        }
        refresh();
    }

    public final void save(DownloadTask task) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Running (0) and waiting (4) are both stored as stopped (1), so after a restart no
            // task starts on its own and Resume picks it up.
            out.writeByte(task.status == 0 || task.status == 4 ? 1 : task.status);
            // The write order here must match the read order in fromEntry; the cookie is not
            // stored, so a restored task has none.
            out.writeInt(task.downloaded);
            out.writeInt(task.totalLength);
            out.writeUTF(KeyMapping.nullToEmpty(task.referer));
            out.writeByte(task.options);
            RecordEntry entry = new RecordEntry();
            entry.key = task.url;
            // a task with no name yet is saved with an empty one: a null stops the saving of every task
            entry.value = KeyMapping.nullToEmpty(task.fileName);
            entry.payload = bytes.toByteArray();
            // Keyed by address, so a second task with the same address replaces the first one's
            // record.
            entries.put(entry.key, entry);
            SettingsStore.saveEntries(entries);
        } catch (IOException e) {
        }
        refresh();
    }

    // a task as it was saved; one that was running when the browser ended is stopped
    static DownloadTask fromEntry(RecordEntry entry) {
        try {
            // Fields are read in the order save writes them; a short or missing payload throws and
            // the task is dropped.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) entry.payload));
            DownloadTask task = new DownloadTask();
            task.url = entry.key;
            renameTask(task, entry.value);
            task.status = in.readByte();
            task.downloaded = in.readInt();
            task.totalLength = in.readInt();
            task.referer = in.readUTF();
            task.options = in.readByte();
            return task;
        } catch (Exception e) {
            return null;
        }
    }

    // the file name of a Content-Disposition header
    public static String parseFileName(String header) {
        // Found in any case: 'attachment; filename="a b.pdf"' gives "a b.pdf", "filename=x.zip;
        // size=3" gives "x.zip"; an opening quote with no closing one runs to the end.
        int at = header.toLowerCase().indexOf("filename=");
        if (at == -1) {
            return null;
        }
        String name = header.substring(at + 9).trim();
        if (name.startsWith("\"")) {
            name = name.substring(1, name.indexOf('"', 1) == -1 ? name.length() : name.indexOf('"', 1));
        } else if (name.indexOf(';') != -1) {
            name = name.substring(0, name.indexOf(';')).trim();
        }
        return name;
    }

    // the whole length of "bytes 100-199/1000", or -1
    public static long parseContentRange(String header) {
        int slash = header == null ? -1 : header.indexOf('/');
        // Null or no slash gives -1 at once; otherwise the text after the slash goes to parseIntOr
        // with -1 as its fallback.
        return slash == -1 ? -1L : KeyMapping.parseIntOr(header.substring(slash + 1), -1);
    }

    // the task writes the file of that name in the download folder, its folder parts left out; an empty name fails it
    public static void renameTask(DownloadTask task, String name) {
        // Keeps what follows the last '/' or '\': "a/b\c.txt" gives "c.txt"; with neither present
        // the max is -1, so the whole name stays.
        name = name == null ? null : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A bare ".." is refused so the file can't name the folder's parent.
        if (KeyMapping.isEmpty(name) || name.equals("..")) {
            task.status = 3;
            return;
        }
        task.fileName = name;
        task.file = new DownloadFile(folder() + name);
    }

    final void show() {
        // screen is set before refresh(), which does nothing while it is null.
        screen = new List(WebClient.commandNames[10], List.IMPLICIT);
        screen.addCommand(stop);
        screen.addCommand(resume);
        screen.addCommand(back);
        screen.setCommandListener(this);
        refresh();
        session.display.setCurrent(screen);
    }

    // the screen's rows are rebuilt on the host's event thread
    private void refresh() {
        if (screen != null) {
            // The List is only touched from run() on the event thread, never from the loader
            // thread that calls refresh.
            session.display.callSerially(this);
        }
    }

    // the screen's rows: name, status and bytes of each task
    public final void run() {
        // Read once, since Back may null screen while this runs.
        List list = screen;
        if (list == null) {
            return;
        }
        // a new screen opens on the running task
        int selected = list.size() == 0 ? tasks.indexOf(running) : list.getSelectedIndex();
        list.deleteAll();
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask t = (DownloadTask) tasks.elementAt(i);
            // A row reads like "a.zip running 16384/100000"; with no known total only the byte
            // count shows.
            list.append(t.fileName + " " + STATUS[t.status] + " " + t.downloaded + (t.totalLength > 0 ? "/" + t.totalLength : ""), null);
        }
        if (selected >= 0 && selected < list.size()) {
            list.setSelectedIndex(selected, true);
        }
    }

    // the browser ends: the running task stops and keeps the bytes it has, to resume from them
    final void stopRunning() {
        if (running != null && running.status == 0) {
            // Stopped with the same flags as the Stop command; save then stores status 0 as 1.
            loader.stopLoad(true, false);
            save(running);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        int i = screen.getSelectedIndex();
        // No selection or an index past the list gives a null task, which only Back ignores.
        DownloadTask task = i < 0 || i >= tasks.size() ? null : (DownloadTask) tasks.elementAt(i);
        if (c == back) {
            screen = null;
            // Nulling screen also stops later refreshes from queuing run().
            session.display.setCurrent(session);
        } else if (c == stop && task != null && task == running && task.status == 0) {
            // Only the running task can be stopped, and its status is not changed here.
            loader.stopLoad(true, false);
        } else if (c == resume && task != null && (task.status == 1 || task.status == 3)) {
            // A stopped or failed task waits again with its byte count kept, and starts at once if
            // nothing else runs.
            task.status = 4;
            scheduleNext();
        }
    }
}
