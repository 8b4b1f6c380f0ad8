/*
 * Robolectric tests of the trash job and of the repeat arithmetic it relies on; each test starts
 * from NotesTesting.freshStore(), so files, key store and the store's single instance are new. The
 * first runs NotesTrashJob through onStartJob against a store holding a repeating note removed 30
 * hours ago and a plain note just removed, then checks the restored note, the rescheduled job and
 * the broadcast. The second lowers trash keeping to one hour and calls update directly. The third
 * checks NotesRepeat.due across a daylight-saving change and a month end, and how out-of-range
 * intervals are clamped or rejected.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesTrashJobTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3_600_000L;
    private final Application context = RuntimeEnvironment.getApplication();
    private NotesStore store;

    @Before
    public void openStore() throws Exception {
        store = NotesTesting.freshStore();
    }

    /**
     * Jobs pending with the JobScheduler of the Robolectric application; the tests read from it
     * whether, and how far ahead, the job scheduled its next run.
     */
    private List<JobInfo> pending() {
        return context.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    @Test
    public void theHostsJobReturnsADueRepeatAndSchedulesTheNextExpiry() throws Exception {
        long now = System.currentTimeMillis();
        NotesStore.Note repeating = new NotesStore.Note(java.util.UUID.randomUUID().toString(),
                now, "Planten water geven").repeat(1);
        store.put(repeating);
        // With repeat 1 the note is due one calendar day after removal, so a removal 30 hours ago
        // makes it already due, about 6 hours in the past, when the job runs.
        long removed = now - 30 * HOUR;
        store.moveToTrash(repeating, true, removed);
        NotesStore.ScheduledRepeat scheduled = store.scheduledRepeats().get(0);
        assertEquals(NotesRepeat.due(removed, 1, ZoneId.systemDefault()), scheduled.due);
        NotesStore.Note plain = NotesStore.Note.create("Weg");
        store.put(plain);
        // Trashed at now, this note is not yet expired, so it stays in the trash and its expiry
        // sets the job's next run.
        store.moveToTrash(plain, true, now);

        NotesTrashJob job = Robolectric.buildService(NotesTrashJob.class).create().bind().get();
        // A true result tells JobScheduler the work goes on after onStartJob returns, which is why
        // the test polls below instead of checking at once.
        assertTrue(job.onStartJob(new JobParameters(null, null, 34_657, new PersistableBundle(),
                new Bundle(), null, 0, false, false, false, null, null, null)));
        // Polls at most 100 times at 50 ms, about 5 seconds, until the next run is scheduled, then
        // drains the main looper so work posted there, such as the broadcast, has run.
        for (int wait = 0; wait < 100 && pending().isEmpty(); wait++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        // The returned note comes back under NotesStore.restoreId of its old id, not the old id
        // itself, and the store no longer lists it as a scheduled repeat.
        assertEquals(NotesStore.restoreId(repeating.id), store.read().get(0).id);
        assertTrue(store.scheduledRepeats().isEmpty());
        assertEquals(plain.id, store.readTrash(0).get(0).note.id);
        long delay = pending().get(0).getMinLatencyMillis();
        // The window of more than 71 and at most 72 hours leaves room for the time that passed
        // since now was read.
        assertTrue(delay > 71 * HOUR && delay <= 72 * HOUR);
        Intent changed = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(NotesStore.CHANGED, changed.getAction());
    }

    @Test
    public void updateCutsExpiredTrashToATombstoneAndCancelsWhenNothingIsDue() throws Exception {
        // One hour of trash keeping, so the note below, trashed two hours ago, is past it.
        context.getSharedPreferences("notes-preferences", Context.MODE_PRIVATE).edit()
                .putInt("trashHours", 1).commit();
        NotesStore.Note note = NotesStore.Note.create("Oud");
        store.put(note);
        store.moveToTrash(note, true, System.currentTimeMillis() - 2 * HOUR);
        // Nothing is left to schedule, so update returns an empty list; the note leaves only a
        // tombstone: isDeleted is true and its id waits in pendingDeletions.
        assertTrue(NotesTrashJob.update(context, store).isEmpty());
        assertTrue(store.readTrash(0).isEmpty());
        assertTrue(store.isDeleted(note.id));
        assertEquals(List.of(note.id), store.pendingDeletions());
        assertTrue(pending().isEmpty());
    }

    @Test
    public void repeatsCountInTheZonesCalendar() throws Exception {
        ZoneId zone = ZoneId.of("Europe/Amsterdam");
        // The night of 29 March 2026 is an hour short; the note still comes back at noon.
        ZonedDateTime noon = ZonedDateTime.of(2026, 3, 28, 12, 0, 0, 0, zone);
        long removed = noon.toInstant().toEpochMilli();
        assertEquals(noon.plusDays(1).toInstant().toEpochMilli(), NotesRepeat.due(removed, 1, zone));
        // The due time adds a calendar day in the zone, not 24 hours: noon to noon across the
        // short night is 23 × HOUR.
        assertEquals(23 * HOUR, NotesRepeat.due(removed, 1, zone) - removed);
        // Interval 6 from 31 January 09:00 lands on 28 February 09:00, the last day of the shorter
        // month; interval 5 from the same start adds two weeks.
        ZonedDateTime january = ZonedDateTime.of(2026, 1, 31, 9, 0, 0, 0, zone);
        assertEquals(ZonedDateTime.of(2026, 2, 28, 9, 0, 0, 0, zone).toInstant().toEpochMilli(),
                NotesRepeat.due(january.toInstant().toEpochMilli(), 6, zone));
        assertEquals(january.plusWeeks(2).toInstant().toEpochMilli(),
                NotesRepeat.due(january.toInstant().toEpochMilli(), 5, zone));
        // Out-of-range repeats fall back to 0 instead of throwing: valid(9) and repeat(-1) both
        // give 0, whereas NotesAgenda.read rejects intervals 0 and 9 and accepts 8.
        assertEquals(0, NotesRepeat.valid(9));
        assertEquals(0, new NotesStore.Note("id", 0, "x").repeat(-1).repeat);
        assertThrows(Exception.class, () -> NotesAgenda.read(
                "{\"start\":\"2026-01-01\",\"interval\":0,\"text\":\"\"}"));
        assertThrows(Exception.class, () -> NotesAgenda.read(
                "{\"start\":\"2026-01-01\",\"interval\":9,\"text\":\"\"}"));
        assertEquals(8, NotesAgenda.read("{\"start\":\"2026-01-01\",\"interval\":8,\"text\":\"\"}")
                .interval);
    }
}
