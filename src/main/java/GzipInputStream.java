import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

// a gzip body, inflated by the host's java.util.zip; at most limit bytes are given out
public final class GzipInputStream extends GZIPInputStream {
    public int limit = Integer.MAX_VALUE;
    private int produced = 0;

    public GzipInputStream(InputStream in) throws IOException {
        super(in);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (produced >= limit) {
            return -1;
        }
        int n = super.read(b, off, Math.min(len, limit - produced));
        if (n > 0) {
            produced += n;
        }
        return n;
    }
}
