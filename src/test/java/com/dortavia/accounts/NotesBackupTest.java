/*
 * Exercises encrypted backups end to end. A NotesBackup.Writer wraps an output stream with a
 * password, NotesStore.exportBackup fills it, and finish is called before the writer closes.
 * NotesStore.importBackup then reads the bytes into a store and returns the settings as JSON. Each
 * test starts from NotesTesting.freshStore and swaps in another fresh store midway, so the import
 * lands somewhere else. The cases cover merging with local data, and refusing a wrong password,
 * altered or cut-off bytes, and invalid settings.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesBackupTest {
    /**
     * Project id in lowercase UUID form, matching the form the board code accepts.
     */
    private static final String PROJECT = "0f0f0f0f-1111-2222-3333-444444444444";
    private final Context context = RuntimeEnvironment.getApplication();
    private NotesStore store;

    @Before
    public void openStore() throws Exception {
        store = NotesTesting.freshStore();
    }

    /**
     * finish runs inside the try block, before close, and the byte array is taken only after the
     * writer has been closed.
     */
    private byte[] export(char[] password) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (NotesBackup.Writer writer = new NotesBackup.Writer(
                new DataOutputStream(bytes), password)) {
            store.exportBackup(context, writer);
            writer.finish();
        }
        return bytes.toByteArray();
    }

    /**
     * Imports into whatever store the field holds at call time, so reassigning store beforehand
     * decides where the backup lands.
     */
    private JSONObject restore(byte[] backup, String password) throws Exception {
        return store.importBackup(context, new DataInputStream(new ByteArrayInputStream(backup)),
                password.toCharArray());
    }

    @Test
    public void aBackupMergesIntoAnotherStoreWhereLocalDataWins() throws Exception {
        // A trash retention of 48 hours is set before export so the test can check that settings
        // travel inside the backup and come back from importBackup.
        context.getSharedPreferences("notes-preferences", Context.MODE_PRIVATE).edit()
                .putInt("trashHours", 48).commit();
        NotesStore.Note kept = NotesStore.Note.create("uit de reservekopie");
        NotesStore.Note trashed = NotesStore.Note.create("in de prullenbak");
        // Giving this note a repeat of 6 means that, once trashed, it must reappear in
        // scheduledRepeats after the restore.
        NotesStore.Note repeating = NotesStore.Note.create("maandelijks").repeat(6);
        NotesStore.Note inProject = NotesStore.Note.create("in een project");
        for (NotesStore.Note note : List.of(kept, trashed, repeating, inProject)) store.put(note);
        store.moveToTrash(trashed, true);
        store.moveToTrash(repeating, true);
        // The board order holds only inProject, and that note is a member of the project; both
        // must survive the restore.
        NotesBoardLayout layout = new NotesBoardLayout();
        layout.order.add(inProject.id);
        layout.projects.put(PROJECT, new NotesBoardLayout.Project(PROJECT, "Thuis", 0));
        layout.membership.put(inProject.id, PROJECT);
        store.saveBoard(layout);
        byte[] backup = export("wachtwoord".toCharArray());

        // Another device: fresh files and key, with its own version of one note.
        store = NotesTesting.freshStore();
        // Same id and creation time as kept but a different body, so the merge meets a conflict
        // and must keep this local body.
        store.put(new NotesStore.Note(kept.id, kept.created, "lokaal"));
        NotesStore.Note local = NotesStore.Note.create("alleen hier");
        store.put(local);

        assertEquals(48, restore(backup, "wachtwoord").getInt("trashHours"));
        List<NotesStore.Note> notes = store.read();
        // Expected main list: kept (local copy) first, then the local-only note, then the restored
        // inProject. The two trashed notes stay out of it and come back as the two trash entries.
        assertEquals(List.of(kept.id, local.id, inProject.id),
                List.of(notes.get(0).id, notes.get(1).id, notes.get(2).id));
        assertEquals("lokaal", notes.get(0).body);
        assertEquals(2, store.readTrash(0).size());
        assertEquals(repeating.id, store.scheduledRepeats().get(0).note.id);
        assertEquals(PROJECT, store.readBoard().membership.get(inProject.id));
        // The restored board order lists only inProject; the local-only note is not added to it.
        assertEquals(List.of(inProject.id), store.readBoard().order);
    }

    @Test
    public void wrongPasswordsChangedBytesTruncationAndBadSettingsAreRefused() throws Exception {
        store.put(NotesStore.Note.create("bewaard"));
        byte[] backup = export("juist".toCharArray());
        store = NotesTesting.freshStore();
        // A wrong password may fail with any exception type.
        assertThrows(Exception.class, () -> restore(backup, "fout"));
        byte[] changed = backup.clone();
        // Flipping one bit in the middle must be detected; again any exception type is accepted.
        changed[changed.length / 2] ^= 1;
        assertThrows(Exception.class, () -> restore(changed, "juist"));
        // Dropping the last 20 bytes must specifically raise IOException.
        assertThrows(IOException.class, () -> restore(
                Arrays.copyOf(backup, backup.length - 20), "juist"));

        // Hand-built backup whose notes and board are well formed but whose settings hold a
        // trashHours of 0, which importBackup must reject.
        String id = UUID.randomUUID().toString();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (NotesBackup.Writer writer = new NotesBackup.Writer(
                new DataOutputStream(bytes), "juist".toCharArray())) {
            writer.put("notes", ("[{\"id\":\"" + id + "\",\"created\":1,\"body\":\"x\"}]")
                    .getBytes(StandardCharsets.UTF_8));
            writer.put("board", "{\"order\":[],\"projects\":[],\"members\":{}}"
                    .getBytes(StandardCharsets.UTF_8));
            writer.put("settings", "{\"trashHours\":0}".getBytes(StandardCharsets.UTF_8));
            writer.finish();
        }
        // The bad settings reject the whole backup: the valid note from the notes entry is not
        // stored either, so the store stays empty.
        assertThrows(IOException.class, () -> restore(bytes.toByteArray(), "juist"));
        assertTrue(store.read().isEmpty());
    }

}
