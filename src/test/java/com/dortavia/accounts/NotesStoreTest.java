package com.dortavia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotesStore store;

    @Before
    public void openStore() throws Exception {
        store = NotesTesting.freshStore();
    }

    @Test
    public void notesArePutReadWrittenAndPinnedEncrypted() throws Exception {
        NotesStore.Note note = NotesStore.Note.create("geheime boodschappen");
        store.put(note);
        store.setPin(note.id, true);
        List<NotesStore.Note> notes = store.read();
        assertEquals(1, notes.size());
        assertEquals("geheime boodschappen", notes.get(0).body);
        assertTrue(notes.get(0).pinned);
        File file = new File(context.getNoBackupFilesDir(), "notes.enc");
        byte[] raw = Files.readAllBytes(file.toPath());
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("geheime"));
        raw[raw.length - 1] ^= 1;
        Files.write(file.toPath(), raw);
        assertThrows(Exception.class, store::read);
    }
}
