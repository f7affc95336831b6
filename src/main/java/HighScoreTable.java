/*
 * Keeps seven high-score entries ordered by falling score. They persist in record store
 * fbhighscore as one record holding a UTF name, an int level and an int score per entry. load
 * replaces the entries from that record, save rewrites the whole store, and insert places a new
 * entry by score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HighScoreTable {
    private HighScoreEntry[] entries = new HighScoreEntry[7];

    public HighScoreTable() {
        for (int i = 0; i < 7; i++)
            this.entries[i] = new HighScoreEntry();
    }

    public final void load() {
        String[] stores = RecordStore.listRecordStores();
        // A null list means no stores exist at all; the name check avoids opening a store that is
        // absent.
        if (stores == null)
            return;

        boolean found = false;
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].equals("fbhighscore")) {
                found = true;
                break;
            }
        }
        if (!found)
            return;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fbhighscore", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Entries are replaced one at a time, so a read failure keeps those already read and
            // leaves the rest unchanged.
            for (int i = 0; i < 7; i++)
                this.entries[i] = new HighScoreEntry(in.readUTF(), in.readInt(), in.readInt());
            store.closeRecordStore();
            return;
        } catch (Exception ignored) {
            close(store);
        }
    }

    public final void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            for (int i = 0; i < 7; i++) {
                HighScoreEntry e = this.entries[i];
                out.writeUTF(e.name);
                out.writeInt(e.level);
                out.writeInt(e.score);
            }

            // Deleting and recreating the store makes addRecord assign the new record id 1, which
            // is the id load reads.
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].equals("fbhighscore")) {
                        RecordStore.deleteRecordStore("fbhighscore");
                        break;
                    }
                }
            }

            store = RecordStore.openRecordStore("fbhighscore", true);
            byte[] data = buf.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
            close(store);
        }
    }

    /** Closes a store that a failed load or save left open, so that save can delete it later. */
    private static void close(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public final int lowestScore() {
        return this.entries[6].score;
    }

    /**
     * Finds the first entry with a strictly lower score, shifts it and those below it down one
     * place, and drops the last. Ties land below existing equal scores, and an entry beating none
     * is ignored. Example: with scores 90 and 80 on top, inserting 85 lands at index 1.
     */
    public final void insert(HighScoreEntry entry) {
        for (int i = 0; i < 7; i++) {
            if (entry.score > this.entries[i].score) {
                for (int j = 6; j > i; j--)
                    this.entries[j] = this.entries[j - 1];
                this.entries[i] = entry;
                return;
            }
        }
    }

    public final HighScoreEntry get(int index) {
        return this.entries[index];
    }
}
