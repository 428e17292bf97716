/*
 * Wraps an InputStream with a 2048-byte buffer: reads take bytes from the buffer and refill it
 * with a single source read only once it is empty, so many small reads cost few source calls.
 */
import java.io.IOException;
import java.io.InputStream;

public final class BufferedStream extends InputStream {
    public InputStream source;
    private final byte[] buffer = new byte[2048];
    private int count = 0;
    private int pos = 0;

    public BufferedStream(InputStream source) {
        this.source = source;
    }

    private boolean fill() throws IOException {
        if (pos < count) {
            return true;
        }
        // the source's end (-1) leaves nothing in the buffer
        count = Math.max(0, source.read(buffer, 0, buffer.length));
        pos = 0;
        return count > 0;
    }

    public int read() throws IOException {
        return fill() ? buffer[pos++] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A read returns at most the bytes already buffered and never refills twice, so it can
        // return fewer than len.
        int n = Math.min(len, count - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        // Buffered bytes plus the source's own estimate.
        return count - pos + source.available();
    }

    public void close() throws IOException {
        source.close();
    }
}
