/*
 * Byte output stream whose toByteArray hands back the internal buffer uncopied, possibly longer
 * than the bytes written.
 */
import java.io.ByteArrayOutputStream;

public final class BufferView extends ByteArrayOutputStream {
    public BufferView() {
        super();
    }

    public BufferView(int size) {
        super(size);
    }

    public final byte[] toByteArray() {
        return buf;
    }
}
