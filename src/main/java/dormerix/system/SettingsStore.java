package dormerix.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store kept as one record: a reader gets it as a stream, and a writer's stream
 * replaces it on close.
 */
public final class SettingsStore
{
    /**
     * Null when opening failed, for example for a reader on a store that does not exist yet.
     */
    private RecordStore store;
    private ByteArrayOutputStream written;

    private SettingsStore(String name, boolean create)
    {
        try
        {
            store = RecordStore.openRecordStore(name, create);
        }
        catch(RecordStoreException recordstoreexception)
        {
            store = null;
        }
    }

    public static SettingsStore openForReading(String name)
    {
        return new SettingsStore(name, false);
    }

    public static SettingsStore openForWriting(String name)
    {
        SettingsStore settingsstore = new SettingsStore(name, true);
        // Only a writer has this buffer. close uses it to tell the two apart.
        settingsstore.written = new ByteArrayOutputStream();
        return settingsstore;
    }

    /** The record, or null where the store has none yet. */
    public DataInputStream getInputStream()
        throws IOException
    {
        try
        {
            if(store == null || store.getNumRecords() == 0)
                return null;
            // The data lives in record 1, the first id a record store hands out.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        catch(RecordStoreException recordstoreexception)
        {
            throw new IOException(recordstoreexception.toString());
        }
    }

    public DataOutputStream getOutputStream()
    {
        return new DataOutputStream(written);
    }

    /** For a writer, stores what was written as the one record, replacing the one before. */
    public void close()
        throws IOException
    {
        try
        {
            if(written != null)
            {
                byte data[] = written.toByteArray();
                // The first write adds record 1, and later writes replace it.
                if(store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            // The store is closed for readers as well as writers.
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception exception)
        {
            // Record store errors are passed on as IOException, so callers handle one kind of
            // failure.
            throw new IOException(exception.toString());
        }
    }
}
