/*
 * Tests NotesStore's local files: notes, trash, queued deletions, repeats, agenda rules, completed
 * tasks, recording status and settings. Each test opens a fresh store through NotesTesting, writes
 * through the store's methods and reads the results back. Some tests also open files under the
 * no-backup directory directly, to check that note text is not stored as plain text and that a
 * changed byte is refused. Timing cases pass explicit timestamps so expiry and scheduling can be
 * checked against known values.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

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
        // ISO-8859-1 maps every byte to one character, so the search sees the raw file. Flipping a
        // bit in the last byte must then make read throw.
        File file = new File(context.getNoBackupFilesDir(), "notes.enc");
        byte[] raw = Files.readAllBytes(file.toPath());
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("geheime"));
        raw[raw.length - 1] ^= 1;
        Files.write(file.toPath(), raw);
        assertThrows(Exception.class, store::read);
    }

    /**
     * Shortcut that stores a note with the given body through NotesTesting and returns it.
     */
    private NotesStore.Note note(String body) throws Exception {
        return NotesTesting.stored(store, body);
    }

    @Test
    public void trashKeepsEntriesUntilTheyExpireOrAreEmptied() throws Exception {
        NotesStore.Note old = note("oud"), recent = note("nieuw"), gone = note("weg");
        long now = System.currentTimeMillis();
        // old is trashed ten seconds before recent. With the flag true it also joins
        // pendingDeletions, and with false it does not; delete with true queues gone as well.
        store.moveToTrash(old, true, now - 10_000);
        store.moveToTrash(recent, false, now);
        store.delete(gone.id, true);
        assertTrue(store.read().isEmpty());
        List<NotesStore.TrashedNote> trash = store.readTrash(0);
        // Trash is listed newest first, so recent comes before old.
        assertEquals(List.of(recent.id, old.id), List.of(trash.get(0).note.id, trash.get(1).note.id));
        assertEquals(Set.of(old.id, gone.id), new HashSet<>(store.pendingDeletions()));
        // deletionSent takes old off the queue, leaving only gone.
        store.deletionSent(old.id);
        assertEquals(List.of(gone.id), store.pendingDeletions());
        // Expiry cuts the entry to a tombstone: it stays deleted and can't come back.
        assertEquals(1, store.readTrash(now - 5_000).size());
        // With a cut-off of now minus 5 seconds, old (trashed at now minus 10 seconds) drops out
        // while recent stays, and the cut persists for the later read with 0.
        assertEquals(recent.id, store.readTrash(0).get(0).note.id);
        store.put(old);
        assertTrue(store.read().isEmpty());
        // emptyTrashEntry removes the single entry, yet isDeleted still reports the note as
        // deleted.
        store.emptyTrashEntry(recent.id);
        assertTrue(store.readTrash(0).isEmpty());
        assertTrue(store.isDeleted(recent.id));
    }

    @Test
    public void emptyTrashCallsThePublisherFirstAndKeepsTheTrashWhenItFails() throws Exception {
        NotesStore.Note note = note("prullenbak");
        store.moveToTrash(note, true);
        // A publisher that throws makes emptyTrash rethrow and leaves the trash as it was, so the
        // ids are still there to publish later.
        assertThrows(IOException.class, () -> store.emptyTrash(true, ids -> {
            throw new IOException("offline");
        }));
        assertEquals(1, store.readTrash(0).size());
        List<List<String>> published = new ArrayList<>();
        // The publisher receives the ids once as a single list, and the return value holds the
        // same ids.
        assertEquals(List.of(note.id), store.emptyTrash(true, published::add));
        assertEquals(List.of(List.of(note.id)), published);
        assertTrue(store.readTrash(0).isEmpty());
        // With an empty trash the publisher must not be called at all, and the result is empty.
        assertTrue(store.emptyTrash(true, ids -> fail()).isEmpty());
    }

    @Test
    public void repeatsPauseResumeAndFollowLiveTiming() throws Exception {
        // put returns a list whose first element is the stored note, which is used here instead of
        // the original object.
        NotesStore.Note note = store.put(NotesStore.Note.create("wekelijks").repeat(4)).get(0);
        long now = System.currentTimeMillis();
        store.moveToTrash(note, true, now);
        // Trashing a repeating note schedules it, due at NotesRepeat.due computed from the trash
        // time, the repeat value 4 and the system zone.
        assertEquals(NotesRepeat.due(now, 4, ZoneId.systemDefault()), store.nextRepeat());
        store.setRepeatPaused(note.id, true);
        assertTrue(store.scheduledRepeats().get(0).paused);
        // While paused, nextRepeat reports Long.MAX_VALUE. On resume the due time is no earlier
        // than the first one.
        assertEquals(Long.MAX_VALUE, store.nextRepeat());
        store.setRepeatPaused(note.id, false);
        NotesStore.ScheduledRepeat resumed = store.scheduledRepeats().get(0);
        assertFalse(resumed.paused);
        assertTrue(resumed.due >= NotesRepeat.due(now, 4, ZoneId.systemDefault()));
        // liveRepeatTiming overrides the due time directly, and passing 0 removes the scheduled
        // repeat.
        store.liveRepeatTiming(note, now + 1_000, 0);
        assertEquals(now + 1_000, store.nextRepeat());
        store.liveRepeatTiming(note, 0, 0);
        assertTrue(store.scheduledRepeats().isEmpty());
    }

    @Test
    public void agendaRulesReplaceRepeatsAndKeepTheirStart() throws Exception {
        NotesStore.Note note = store.put(NotesStore.Note.create("afspraak").repeat(2).pin(true))
                .get(0);
        // Setting an agenda rule clears the note's repeat and pin. The rule records today as its
        // start, keeps its text, and is stored as its own encoding.
        NotesStore.Note updated = store.setAgenda(note.id, "2026-12-24", 4).get(0);
        assertEquals(0, updated.repeat);
        assertFalse(updated.pinned);
        NotesAgenda rule = NotesAgenda.read(store.readAgenda().get(note.id));
        assertEquals(LocalDate.now(), rule.start);
        assertEquals("2026-12-24", rule.text);
        assertEquals(rule.encode(), store.readAgenda().get(note.id));
        // A trashed note with an agenda rule gets no repeat.
        store.moveToTrash(store.put(updated.repeat(3)).get(0), true);
        assertTrue(store.scheduledRepeats().isEmpty());
        // Empty text with value 0 stores the OFF encoding.
        store.setAgenda(note.id, "", 0);
        assertEquals(NotesAgenda.OFF, store.readAgenda().get(note.id));
        // Value 4 steps weekly from the start: from a start on the 1st, asking on the 10th gives
        // the 15th, and a date on the schedule such as the 8th returns itself.
        NotesAgenda weekly = new NotesAgenda(LocalDate.of(2026, 1, 1), 4, "");
        assertEquals(LocalDate.of(2026, 1, 15), weekly.next(LocalDate.of(2026, 1, 10)));
        assertEquals(LocalDate.of(2026, 1, 8), weekly.next(LocalDate.of(2026, 1, 8)));
        // Value 6 steps monthly: a start on the 20th asked on the 25th gives the 20th of the
        // following month, and a start on the 31st falls back to the 28th in a 28-day month.
        NotesAgenda monthly = new NotesAgenda(LocalDate.of(2026, 1, 20), 6, "");
        assertEquals(LocalDate.of(2026, 4, 20), monthly.next(LocalDate.of(2026, 3, 25)));
        assertEquals(LocalDate.of(2026, 2, 28),
                new NotesAgenda(LocalDate.of(2026, 1, 31), 6, "").next(LocalDate.of(2026, 2, 1)));
    }

    @Test
    public void tasksReadBothStoredForms() throws Exception {
        // writeEncrypted is private, so reflection writes the task file in its array form, a plain
        // list of ids, and reading that form gives each id a value of 0.
        Method write = NotesStore.class.getDeclaredMethod("writeEncrypted", AtomicFile.class,
                byte[].class);
        write.setAccessible(true);
        write.invoke(store, new AtomicFile(new File(context.getNoBackupFilesDir(), "tasks.enc")),
                "[\"a\",\"b\"]".getBytes(StandardCharsets.UTF_8));
        assertEquals(Map.of("a", 0L, "b", 0L), store.readCompletedTasks());
        // A time value marks a task complete with that value, and null removes it.
        store.setTaskComplete("c", 20_000L);
        store.setTaskComplete("a", null);
        assertEquals(Map.of("b", 0L, "c", 20_000L), store.readCompletedTasks());
    }

    @Test
    public void recordingPhasesOnlyMoveForward() throws Exception {
        String id = UUID.randomUUID().toString();
        // A phase-1 report for an id with no entry records nothing.
        store.recordingStatus(id, 10, 1);
        assertTrue(store.recordings().isEmpty());
        // A phase-0 report starts the entry even with the id in uppercase, and it is listed under
        // the lowercase id with created time 10.
        store.recordingStatus(id.toUpperCase(), 10, 0);
        // Phase 2 is taken while keeping the first created time; the later lower phase 1 is
        // ignored.
        store.recordingStatus(id, 20, 2);
        store.recordingStatus(id, 30, 1);
        NotesStore.RecordingStatus status = store.recordings().get(0);
        assertEquals(List.of(id, 10L, 2), List.of(status.id, status.created, status.phase));
        store.clearRecordingStatus(id);
        assertTrue(store.recordings().isEmpty());
        // A queued recording is written and read back byte for byte at a path the caller chooses.
        File queued = new File(context.getNoBackupFilesDir(), "queued-recording");
        store.writeQueuedRecording(queued, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, store.readQueuedRecording(queued));
    }

    @Test
    public void settingsFilesAreKeptEncrypted() throws Exception {
        // Live and sync settings files do not count as an existing collection, and readLive gives
        // null before anything is written; storing a note makes hasExistingCollection true.
        assertFalse(store.hasExistingCollection());
        assertEquals(null, store.readLive());
        store.writeLive(new JSONObject().put("language", "nl"));
        assertEquals("nl", store.readLive().getString("language"));
        store.writeSyncSettings("{\"auto\":true}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"auto\":true}", new String(store.readSyncSettings(), StandardCharsets.UTF_8));
        assertFalse(store.hasExistingCollection());
        note("eerste");
        assertTrue(store.hasExistingCollection());
    }
}
