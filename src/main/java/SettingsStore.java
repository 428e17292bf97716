/*
 * Keeps game settings and byte blobs in MIDP record stores named by tableNames. The static
 * settings fields are shared state: serializeSettings and readSettingsRecord turn them, the two
 * AppConfig strings and one short per MenuCanvas entry into a single record in store 0. Stores 1,
 * 3, 4 and 5 hold byte arrays through writeStore and readStore, which treat the record with the
 * highest id as the current value. Store 2 is kept apart for keyed RecordEntry records, handled by
 * writeEntries, findEntry and readEntries. Every access opens the store, works on it and closes it
 * in a finally block, and every public method is synchronized on the class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
    /**
     * Positions matter more than letters: index 2 is the one store that writeStore and readStore
     * refuse and the only one the entry methods accept.
     */
    public static final String[] tableNames = new String[] { "A", "B", "C", "D", "E", "F" };

    /**
     * Every field from musicVolume to flags is written and read in the fixed order of
     * serializeSettings and readSettingsRecord, so adding a persisted field means changing both
     * methods the same way.
     */
    public static byte musicVolume = 0;
    public static byte sfxVolume = 3;
    public static byte netMode = 0;
    public static byte agentIndex = 4;
    public static byte startLevel = 0;
    public static byte selectedSlot = 1;
    public static byte lastSlot = 1;
    public static byte popMessage = 1;
    public static boolean musicOn = true;
    public static boolean vibrationOn = false;
    public static byte bonusCount = 0;
    public static byte rotation = 0;
    public static byte coins = 0;
    public static byte selectedItem = -1;
    public static byte retryCount = 0;
    public static byte requestFlags = 1;
    public static boolean hintsOn = true;
    public static boolean tutorialDone = true;
    public static byte keepAlive = 0;
    public static byte rank = 1;
    public static byte assignIndex = 0;
    public static byte flags = 0;
    /**
     * lastUpdateCheck, updateInterval and renderOptions are not serialized and applyDefaults does
     * not touch them, so a reset keeps their values and a restart begins from these initializers.
     */
    public static long lastUpdateCheck = 0;
    public static long updateInterval = 86400000L;
    public static int renderOptions = 0;

    private SettingsStore() {
    }

    /**
     * append is true, so writeStore deletes store 0 and adds one fresh record. If
     * serializeSettings returns null, writeStore returns false before deleting anything.
     */
    private static synchronized boolean writeSettingsRecord() {
        return writeStore(tableNames[0], serializeSettings(), true);
    }

    private static synchronized boolean readSettingsRecord() {
        byte[] buffer = readStore(tableNames[0]);
        if (buffer == null) {
            return false;
        }

        boolean success = false;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
        DataInputStream dataStream = new DataInputStream(byteStream);
        // Fields are assigned as they are read, so a record that ends early updates the fields
        // read so far, leaves the rest unchanged and returns false.
        try {
            AppConfig.serialNumber = dataStream.readUTF();
            AppConfig.userCode = dataStream.readUTF();
            musicVolume = dataStream.readByte();
            sfxVolume = dataStream.readByte();
            netMode = dataStream.readByte();
            agentIndex = dataStream.readByte();
            startLevel = dataStream.readByte();
            lastSlot = dataStream.readByte();
            bonusCount = dataStream.readByte();
            rotation = dataStream.readByte();
            coins = dataStream.readByte();
            selectedItem = dataStream.readByte();
            retryCount = dataStream.readByte();
            requestFlags = dataStream.readByte();
            keepAlive = dataStream.readByte();
            rank = dataStream.readByte();
            assignIndex = dataStream.readByte();
            flags = dataStream.readByte();
            popMessage = dataStream.readByte();
            selectedSlot = dataStream.readByte();
            musicOn = dataStream.readBoolean();
            vibrationOn = dataStream.readBoolean();
            hintsOn = dataStream.readBoolean();
            tutorialDone = dataStream.readBoolean();
            // The stored count drives the loop, but entries are indexed from MenuCanvas.entries,
            // so a count larger than that array throws and the load returns false. Only index 1 of
            // each entry's short array is restored. When entries is null the shorts are skipped
            // and the load still reports success.
            int count = dataStream.readInt();
            if (MenuCanvas.entries != null) {
                for (int i = 0; i < count; i++) {
                    Object[] entry = (Object[]) MenuCanvas.entries[i];
                    short[] stats = (short[]) entry[1];
                    stats[1] = dataStream.readShort();
                }
            }
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try { dataStream.close(); } catch (IOException e) {}
            try { byteStream.close(); } catch (IOException e) {}
        }
        return success;
    }

    /**
     * Field order here must match readSettingsRecord exactly. With two four-character ASCII
     * strings and three menu entries the record has 6 + 6 bytes of strings, 18 bytes, 4 booleans,
     * a 4-byte count and 3 shorts of 2 bytes each, 44 bytes in all; 200 is only the starting
     * buffer capacity. Any exception, for example writeUTF on a null AppConfig string, leaves the
     * result null.
     */
    private static byte[] serializeSettings() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(200);
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        byte[] result = null;
        try {
            dataStream.writeUTF(AppConfig.serialNumber);
            dataStream.writeUTF(AppConfig.userCode);
            dataStream.writeByte(musicVolume);
            dataStream.writeByte(sfxVolume);
            dataStream.writeByte(netMode);
            dataStream.writeByte(agentIndex);
            dataStream.writeByte(startLevel);
            dataStream.writeByte(lastSlot);
            dataStream.writeByte(bonusCount);
            dataStream.writeByte(rotation);
            dataStream.writeByte(coins);
            dataStream.writeByte(selectedItem);
            dataStream.writeByte(retryCount);
            dataStream.writeByte(requestFlags);
            dataStream.writeByte(keepAlive);
            dataStream.writeByte(rank);
            dataStream.writeByte(assignIndex);
            dataStream.writeByte(flags);
            dataStream.writeByte(popMessage);
            dataStream.writeByte(selectedSlot);
            dataStream.writeBoolean(musicOn);
            dataStream.writeBoolean(vibrationOn);
            dataStream.writeBoolean(hintsOn);
            dataStream.writeBoolean(tutorialDone);
            // A null entry list is written as a count of 0, so the matching load runs no loop.
            int count = MenuCanvas.entries == null ? 0 : MenuCanvas.entries.length;
            dataStream.writeInt(count);
            for (int i = 0; i < count; i++) {
                Object[] entry = (Object[]) MenuCanvas.entries[i];
                short[] stats = (short[]) entry[1];
                dataStream.writeShort(stats[1]);
            }
            result = byteStream.toByteArray();
        } catch (Exception e) {
        } finally {
            try { dataStream.close(); } catch (IOException e) {}
            try { byteStream.close(); } catch (IOException e) {}
        }
        return result;
    }

    public static synchronized boolean saveSettings() {
        return writeSettingsRecord();
    }

    public static synchronized boolean loadSettings() {
        return readSettingsRecord();
    }

    /**
     * The backup and recovery variants read and write the same store 0 record as saveSettings and
     * loadSettings.
     */
    public static synchronized boolean saveSettingsBackup() {
        return writeSettingsRecord();
    }

    public static synchronized boolean loadSettingsBackup() {
        return readSettingsRecord();
    }

    public static synchronized boolean saveSettingsRecovery() {
        return writeSettingsRecord();
    }

    /**
     * Store 1 is always written with append true, so it is deleted first and then holds data as
     * its only record.
     */
    public static synchronized boolean saveSlotOne(byte[] data) {
        return writeStore(tableNames[1], data, true);
    }

    public static synchronized byte[] loadSlotOne() {
        return readStore(tableNames[1]);
    }

    /**
     * Slots 3, 4 and 5 follow the same rule. With append true the store is deleted and recreated
     * with data as its only record. With append false the record with the highest id is
     * overwritten, or data is added when the store is empty.
     */
    public static synchronized boolean saveSlotThree(byte[] data, boolean append) {
        return writeStore(tableNames[3], data, append);
    }

    public static synchronized byte[] loadSlotThree() {
        return readStore(tableNames[3]);
    }

    public static synchronized boolean saveSlotFour(byte[] data, boolean append) {
        return writeStore(tableNames[4], data, append);
    }

    public static synchronized byte[] loadSlotFour() {
        return readStore(tableNames[4]);
    }

    public static synchronized boolean saveSlotFive(byte[] data, boolean append) {
        return writeStore(tableNames[5], data, append);
    }

    public static synchronized byte[] loadSlotFive() {
        return readStore(tableNames[5]);
    }

    /**
     * Changes the values in memory only; call saveSettings afterwards to persist them.
     */
    public static synchronized void resetSettings() {
        applyDefaults();
    }

    /**
     * Most defaults match the field initializers. selectedItem is the exception: it becomes the
     * last index of ItemTable.items rather than -1, for example 4 when that array holds five
     * items. startLevel keeps its current value.
     */
    private static synchronized void applyDefaults() {
        AppConfig.serialNumber = "";
        AppConfig.userCode = "";
        AppConfig.sessionName = "";
        AppConfig.sessionCode = "";
        musicVolume = 0;
        sfxVolume = 3;
        netMode = 0;
        agentIndex = 4;
        coins = 0;
        selectedSlot = 1;
        lastSlot = 1;
        musicOn = true;
        vibrationOn = false;
        retryCount = 0;
        hintsOn = true;
        tutorialDone = true;
        requestFlags = 1;
        keepAlive = 0;
        rank = 1;
        bonusCount = 0;
        rotation = 0;
        selectedItem = (byte) (ItemTable.items.length - 1);
        flags = 0;
        assignIndex = 0;
        popMessage = 1;
        AppConfig.reset();
        MenuCanvas.rebuildEntries();
    }

    /**
     * deleteStore, unlike writeStore and readStore, has no store 2 guard, so it can remove the
     * keyed-entry store.
     */
    public static synchronized boolean clearSlotTwo() {
        return deleteStore(tableNames[2]);
    }

    /**
     * Returns the bytes available to the store, or -1 when opening or querying it fails. A failure
     * while closing is not caught here and reaches the caller as RecordStoreException.
     */
    public static synchronized int getStoreFreeSpace(String name) throws RecordStoreException {
        int freeSpace = -1;
        RecordStore store = null;
        try {
            store = openStore(name);
            if (store != null) {
                freeSpace = store.getSizeAvailable();
            }
        } catch (Exception e) {
            freeSpace = -1;
        } finally {
            if (store != null) {
                closeStore(store);
            }
        }
        return freeSpace;
    }

    /**
     * Returns the number of records, not a byte size, or -1 on failure; errors while closing are
     * swallowed. Because openStore creates missing stores, a name that never existed yields 0.
     */
    public static synchronized int getRecordSize(String name) {
        int count = -1;
        RecordStore store = null;
        try {
            store = openStore(name);
            if (store != null) {
                count = store.getNumRecords();
            }
        } catch (Exception e) {
            count = -1;
        } finally {
            if (store != null) {
                try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
            }
        }
        return count;
    }

    public static synchronized int getSlotTwoRecordCount() {
        return getRecordSize(tableNames[2]);
    }

    /**
     * A null name counts as not store 2, so the guards let it through and openStore then rejects
     * it.
     */
    private static boolean isNotSlotTwo(String name) {
        return !tableNames[2].equals(name);
    }

    /**
     * Opens with createIfNecessary true, private auth mode and no write access for other suites,
     * so a missing store is created rather than reported. Any failure is rethrown as a plain
     * Exception naming the table, and every caller catches Exception.
     */
    private static synchronized RecordStore openStore(String name) throws Exception {
        if (name == null) {
            throw new IllegalArgumentException("openRMSStore(null)");
        }
        RecordStore store = null;
        String error = null;
        try {
            store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);
        } catch (Exception e) {
            error = e.toString();
        }
        if (error != null) {
            throw new Exception("openRecordStore[table:" + name + "] fail>>" + error);
        }
        return store;
    }

    private static synchronized void closeStore(RecordStore store) throws RecordStoreException {
        if (store == null) {
            throw new IllegalArgumentException("closeRMS(null)");
        }
        store.closeRecordStore();
    }

    private static synchronized byte[] readRecord(RecordStore store, int id) throws RecordStoreException {
        return store.getRecord(id);
    }

    private static synchronized void addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        store.addRecord(data, 0, data.length);
    }

    private static synchronized void updateRecord(RecordStore store, byte[] data, int id) throws RecordStoreException {
        store.setRecord(id, data, 0, data.length);
    }

    /**
     * The records are deleted one by one, then the store itself. Only
     * RecordStore.deleteRecordStore decides the result, so errors while clearing records are
     * ignored. The finally block closes the store first because deleteRecordStore fails on a store
     * that is still open. A name that never existed is created by openStore and then deleted,
     * which returns true.
     */
    public static synchronized boolean deleteStore(String name) {
        if (name == null) {
            return false;
        }
        RecordStore store = null;
        try {
            store = openStore(name);
            if (store != null) {
                // With no filter or comparator the enumeration visits records in no set order,
                // which does not matter here because every id is deleted.
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration != null) {
                    int count = enumeration.numRecords();
                    for (int i = 0; i < count; i++) {
                        int id = enumeration.nextRecordId();
                        store.deleteRecord(id);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
            }
        }

        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refuses store 2 and null data. With append true, a failed delete returns false before
     * anything is written. When the store already holds records 1, 2 and 5, record 5 is replaced
     * and records 1 and 2 stay.
     */
    private static synchronized boolean writeStore(String name, byte[] data, boolean append) {
        if (isNotSlotTwo(name) && data != null) {
            boolean success = false;
            boolean cleared = false;
            if (append) {
                cleared = deleteStore(name);
            }
            if (!append || (append && cleared)) {
                RecordStore store = null;
                try {
                    store = openStore(name);
                    if (store != null) {
                        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                        if (enumeration != null) {
                            int count = enumeration.numRecords();
                            if (count == 0) {
                                addRecord(store, data);
                            } else {
                                // Ids arrive in no set order, so finding the largest means
                                // scanning all of them.
                                int maxId = 0;
                                for (int i = 0; i < count; i++) {
                                    maxId = Math.max(maxId, enumeration.nextRecordId());
                                }
                                updateRecord(store, data, maxId);
                            }
                        }
                        success = true;
                    }
                } catch (Exception e) {
                    success = false;
                } finally {
                    if (store != null) {
                        try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
                    }
                }
            }
            return success;
        }
        return false;
    }

    /**
     * Returns the highest-id record, the same one writeStore overwrites. It returns null for store
     * 2, for an empty store and on any failure. MIDP record ids start at 1, so maxId left at -1
     * means the store is empty.
     */
    private static synchronized byte[] readStore(String name) {
        if (!isNotSlotTwo(name)) {
            return null;
        }
        byte[] result = null;
        RecordStore store = null;
        try {
            store = openStore(name);
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration != null) {
                    int count = enumeration.numRecords();
                    int maxId = -1;
                    for (int i = 0; i < count; i++) {
                        int currentId = enumeration.nextRecordId();
                        maxId = Math.max(maxId, currentId);
                    }
                    if (maxId != -1) {
                        result = readRecord(store, maxId);
                    }
                }
            }
        } catch (Exception e) {
            result = null;
        } finally {
            if (store != null) {
                try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
            }
        }
        return result;
    }

    /**
     * Store 2 is rebuilt from scratch on every save.
     */
    public static synchronized boolean saveEntries(Hashtable entries) {
        return writeEntries(tableNames[2], entries, true);
    }

    /**
     * Returns false for any store other than 2 and for a null or empty table, so saving an empty
     * table never clears stored entries. The store is deleted first, and nothing is written if
     * that fails.
     */
    private static synchronized boolean writeEntries(String name, Hashtable entries, boolean append) {
        if (isNotSlotTwo(name) || (entries != null ? (entries.size() == 0) : true)) {
            return false;
        }
        boolean success = false;
        boolean cleared = false;
        cleared = deleteStore(name);
        if (cleared) {
            RecordStore store = null;
            try {
                store = openStore(name);
                if (store != null) {
                    // One record is added per value, in Hashtable enumeration order. A value that
                    // is not a RecordEntry, or a null from serializeEntry that makes addRecord
                    // throw, ends the loop with false and keeps the records already added.
                    Enumeration enumeration = entries.elements();
                    if (enumeration != null) {
                        while (enumeration.hasMoreElements()) {
                            RecordEntry entry = (RecordEntry) enumeration.nextElement();
                            byte[] serialized = serializeEntry(entry);
                            addRecord(store, serialized);
                        }
                        success = true;
                    }
                }
            } catch (Exception e) {
                success = false;
            } finally {
                if (store != null) {
                    try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
                }
            }
        }
        return success;
    }

    /**
     * Writes the key and value as UTF, then a 4-byte length, then the payload bytes, in the order
     * deserializeEntry reads them. kind itself is not stored.
     */
    private static byte[] serializeEntry(RecordEntry entry) {
        byte[] result = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(entry.key);
            dataStream.writeUTF(entry.value);
            byte[] payload = null;
            // The payload is written empty when it is not a byte array or when kind is 1, so such
            // entries load back with a zero-length payload.
            if (entry.payload == null || !(entry.payload instanceof byte[])) {
                payload = new byte[0];
            } else {
                payload = entry.kind == 1 ? new byte[0] : (byte[]) entry.payload;
            }
            dataStream.writeInt(payload.length);
            dataStream.write(payload, 0, payload.length);
            result = byteStream.toByteArray();
        } catch (Exception e) {
            result = null;
        } finally {
            if (dataStream != null) {
                try { dataStream.close(); } catch (IOException e) {}
            }
            if (byteStream != null) {
                try { byteStream.close(); } catch (IOException e) {}
            }
        }
        return result;
    }

    /**
     * Scans the whole of store 2 and returns the last record whose key matches. It returns null
     * when no record matches, when KeyMapping.isEmpty reports the key empty, or when reading
     * fails.
     */
    public static synchronized RecordEntry loadEntry(String key) {
        return findEntry(tableNames[2], key);
    }

    private static synchronized RecordEntry findEntry(String name, String key) {
        if (isNotSlotTwo(name) || KeyMapping.isEmpty(key)) {
            return null;
        }
        RecordEntry entry = null;
        RecordStore store = null;
        try {
            store = openStore(name);
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration != null) {
                    while (enumeration.hasNextElement()) {
                        byte[] data = enumeration.nextRecord();
                        // Only the first decoded field is compared, so the full record is parsed
                        // only for matching keys.
                        String storedKey = (String) RecordEntry.decodeFields(data, 0)[0];
                        if (key.equals(storedKey)) {
                            entry = deserializeEntry(data);
                        }
                    }
                }
            }
        } catch (Exception e) {
            entry = null;
        } finally {
            if (store != null) {
                try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
            }
        }
        return entry;
    }

    public static synchronized boolean loadEntries(Hashtable entries) {
        return readEntries(tableNames[2], entries);
    }

    /**
     * Fills the caller's table from store 2 and replaces its contents; null tables and other
     * stores return false.
     */
    private static synchronized boolean readEntries(String name, Hashtable entries) {
        if (isNotSlotTwo(name) || entries == null) {
            return false;
        }
        // The table is cleared before reading, so after a failure it may hold only the records
        // read so far. When several records share a key, the later one replaces the earlier one in
        // the table.
        if (!entries.isEmpty()) {
            entries.clear();
        }
        RecordStore store = null;
        boolean success = false;
        try {
            store = openStore(name);
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration != null) {
                    while (enumeration.hasNextElement()) {
                        byte[] data = enumeration.nextRecord();
                        // A record that fails to parse gives null, and entry.key then throws,
                        // which ends the load with false.
                        RecordEntry entry = deserializeEntry(data);
                        entries.put(entry.key, entry);
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            success = false;
        } finally {
            if (store != null) {
                try { closeStore(store); } catch (RecordStoreNotOpenException e) {} catch (RecordStoreException e) {} catch (IllegalArgumentException e) {}
            }
        }
        return success;
    }

    /**
     * Reads the fields back in the order serializeEntry wrote them. kind is not restored. A
     * negative stored length throws, and the method returns null.
     */
    private static RecordEntry deserializeEntry(byte[] data) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        String key = null;
        String value = null;
        byte[] payload = null;
        RecordEntry entry = null;
        try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            key = dataStream.readUTF();
            value = dataStream.readUTF();
            int payloadLength = dataStream.readInt();
            payload = new byte[payloadLength];
            // A single read call is used to fill payload from the in-memory stream.
            dataStream.read(payload);
            entry = new RecordEntry();
            entry.key = key;
            entry.value = value;
            entry.payload = payload;
        } catch (Exception e) {
            entry = null;
        } finally {
            if (dataStream != null) {
                try { dataStream.close(); } catch (IOException e) {}
            }
            if (byteStream != null) {
                try { byteStream.close(); } catch (IOException e) {}
            }
        }
        return entry;
    }
}
