/*
 * Wraps one JSR-75 FileConnection to a download's target, reopened read-write for each output and
 * created if absent. openOutput starts the file over from zero, while openOutputAt cuts off
 * anything past offset and writes on from there. close drops the connection and ignores any error
 * from closing it.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// the file a download writes, through JSR-75 FileConnection
final class DownloadFile {
    final String url;
    private FileConnection connection = null;

    DownloadFile(String url) {
        this.url = url;
    }

    private FileConnection open() throws IOException {
        // Any earlier connection is closed first, so one object holds at most one open connection.
        close();
        connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        if (!connection.exists()) {
            connection.create();
        }
        return connection;
    }

    final OutputStream openOutput() throws IOException {
        FileConnection fc = open();
        fc.truncate(0);
        return fc.openOutputStream();
    }

    final OutputStream openOutputAt(long offset) throws IOException {
        FileConnection fc = open();
        if (fc.fileSize() > offset) {
            fc.truncate(offset);
        }
        return fc.openOutputStream(offset);
    }

    final void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }
}
