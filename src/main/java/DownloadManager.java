import java.io.IOException;
import java.io.OutputStream;

// PageLoader's download listener
public final class DownloadManager extends Widget {

    public DownloadManager(AppConfig session, BrowserManager renderer) {
        super(session, renderer);
    }

    public final void attach(PageLoader loader) {
    }

    public final void onStart(byte previousStatus) {
    }

    public final void transfer(BufferedStream in, OutputStream out, DownloadTask task, PageLoader loader, int size) throws IOException {
        byte[] buffer = new byte[size];
        int n;
        while (loader.isLoading() && (n = in.read(buffer, 0, size)) > 0) {
            out.write(buffer, 0, n);
            task.downloaded += n;
        }
        out.flush();
    }

    public final void scheduleNext() {
    }

    public final void save(DownloadTask task) {
    }

    // the file name of a Content-Disposition header
    public static String parseFileName(String header) {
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
        return slash == -1 ? -1L : KeyMapping.parseIntOr(header.substring(slash + 1), -1);
    }

    public static void renameTask(DownloadTask task, String name) {
        task.fileName = name;
    }
}
