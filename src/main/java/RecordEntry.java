import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RecordEntry {
    public String key = null;
    public String value = null;
    public Object payload = null;
    public byte kind = 0;

    // the key and value of a record that SettingsStore wrote, starting at offset
    public static Object[] decodeFields(byte[] data, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            return new Object[] { in.readUTF(), in.readUTF() };
        } catch (Exception e) {
            return new Object[] { null, null };
        }
    }
}
