/*
 * Keeps one string array, such as the user, password and token that Launcher.showPage passes in,
 * as the single record of an RMS store. save writes the count and then each string as modified
 * UTF-8, and load reads them back in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The account the portal's login answered (user, password, token), kept in the record store
 * "account".
 */
final class AccountStore {

    private static final String STORE = "account";

    /**
     * Returns the stored account, or null when none is stored or it cannot be read.
     */
    static String[] load() {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, false);
            // Record 1 is the record that save adds to the empty store and then overwrites.
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record's bytes are already in memory, so the store can close before parsing.
            store.closeRecordStore();
            final String[] account = new String[in.readInt()];
            for (int i = 0; i < account.length; i++) {
                account[i] = in.readUTF();
            }
            return account;
        } catch (Exception e) {
            // A missing store, a missing record or truncated data all end up here as null.
            return null;
        }
    }

    static void save(String[] account) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // A null element makes writeUTF throw, so nothing is stored.
        out.writeInt(account.length);
        for (int i = 0; i < account.length; i++) {
            out.writeUTF(account[i]);
        }
        final byte[] data = bytes.toByteArray();
        final RecordStore store = RecordStore.openRecordStore(STORE, true);
        // The first save adds the record, and every later save replaces it.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
