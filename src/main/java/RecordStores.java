/*
 * Static helpers that save and load byte arrays in an MIDP RecordStore and pack ints and shorts
 * big-endian into byte arrays. saveRecord and loadRecord both map a page and slot to a record id
 * the same way, except when page is -1. Each opens the store, does one operation and closes it. A
 * failure gives false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStores
{

    public static int maxSize = 100;

    public RecordStores()
    {
    }

    /**
     * Record ids follow (slot-1)*3 + page + 1, or (slot-3)*3 + page + 1 when slot is above 2. For
     * example, slot 1 page 0 gives id 1, and slot 2 page 1 gives id 5. A page and slot of -1 use
     * id 1. It tells whether the record was written.
     */
    public static boolean saveRecord(String storeName, int page, int slot, byte data[], int offset, int len)
    {
        RecordStore recordStore = null;
        int recordId = 1;
        if(page == -1 && slot == -1)
            recordId = 1;
        else
        if(slot > 2)
            recordId = (slot - 3) * 3 + page + 1;
        else
            recordId = (slot - 1) * 3 + page + 1;
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // Record ids start at 1. An empty store first gets 1 record for page -1, or 6 copies
            // otherwise, so that setRecord can target ids 1 to 6.
            if(recordStore.getNumRecords() <= 0)
                if(page == -1)
                    recordStore.addRecord(data, offset, len);
                else
                    for(int i = 0; i < 6; i++)
                        recordStore.addRecord(data, offset, len);

            recordStore.setRecord(recordId, data, offset, len);
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        }
        catch(Exception e)
        {
            try { if(recordStore != null) recordStore.closeRecordStore(); } catch(Exception e1) { }
            recordStore = null;
        }
        return false;
    }

    public static byte[] loadRecord(String storeName, int page, int slot)
    {
        byte record[] = null;
        RecordStore recordStore = null;
        int recordId = 1;
        // Unlike saveRecord, page -1 alone picks id 1, whatever the slot is.
        if(page == -1)
            recordId = 1;
        else
        if(slot > 2)
            recordId = (slot - 3) * 3 + page + 1;
        else
            recordId = (slot - 1) * 3 + page + 1;
        try
        {
            // The store is not created here. A missing store throws, and the method returns null.
            recordStore = RecordStore.openRecordStore(storeName, false);
            if(recordStore.getNumRecords() > 0)
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(recordId));
                DataInputStream dis = new DataInputStream(bis);
                // For a ByteArrayInputStream, available is the whole record length.
                record = new byte[dis.available()];
                dis.read(record, 0, record.length);
                dis.close();
                dis = null;
            }
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(Exception e)
        {
            try { if(recordStore != null) recordStore.closeRecordStore(); } catch(Exception e1) { }
            recordStore = null;
        }
        // This is null when the store is missing or empty, or when any call throws.
        return record;
    }

    public static int toUnsigned(byte value)
    {
        // -1 gives 255, and 0 to 127 are returned as they are.
        return (value >= 0 ? ((int) (value)) : ((int) (value)) + 256);
    }

    public static short readShort(byte data[], int offset)
    {
        // Bytes 0xFF,0xFE give -2 once cast to short, while readUnsignedShort gives 65534 for
        // them.
        return (short) (((data[offset + 0] & 0xff) << 8) | ((data[offset + 1] & 0xff) << 0));
    }

    /**
     * Writes value as 4 big-endian bytes. The cast keeps only the low 8 bits, so the sign-extending
     * shift does not matter.
     */
    public static void writeInt(byte data[], int offset, int value)
    {
        data[offset + 0] = (byte) ((value & 0xff000000) >> 24);
        data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xff00) >> 8);
        data[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Only the low 16 bits of value are stored, big-endian.
     */
    public static void writeShort(byte data[], int offset, int value)
    {
        data[offset + 0] = (byte) ((value & 0xff00) >> 8);
        data[offset + 1] = (byte) (value & 0xff);
    }

    public static int readInt(byte data[], int offset)
    {
        // Bytes 0x00,0x00,0x01,0x02 give 258.
        return ((data[offset + 0] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static int readUnsignedShort(byte data[], int offset)
    {
        return ((data[offset + 0] & 0xff) << 8) | ((data[offset + 1] & 0xff) << 0);
    }
}
