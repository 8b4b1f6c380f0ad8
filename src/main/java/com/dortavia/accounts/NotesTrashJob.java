/*
 * Keeps trash and scheduled note changes up to date. maintain finishes project moves, returns due
 * notes, reads trash older than the retention time, expires old projects, computes the next due
 * time and broadcasts when anything changed; schedule then sets a single JobScheduler job for that
 * time or cancels it. update does this inline and returns the trash, while onStartJob does it on a
 * background thread. Both hold the store's lock, so runs never overlap.
 */
package com.dortavia.accounts;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class NotesTrashJob extends JobService {
    /**
     * One fixed job id, so each schedule replaces the pending job.
     */
    private static final int JOB = 34_657;

    static List<NotesStore.TrashedNote> update(Context context, NotesStore store) throws Exception {
        synchronized (store) {
            Plan plan = maintain(context, store);
            schedule(context, plan.due);
            return plan.trash;
        }
    }

    private static Plan maintain(Context context, NotesStore store) throws Exception {
        long now = System.currentTimeMillis();
        // Retention in milliseconds, e.g. 24 hours gives 86,400,000.
        long keep = NotesPreferences.trashHours(context) * 3_600_000L;
        NotesBoardLayout layout = store.readBoard();
        boolean changed = store.finishProjectMoves(layout, false);
        changed |= store.returnDueNotes(now);
        List<NotesStore.TrashedNote> trash = store.readTrash(now - keep);
        if (layout.expireProjects(now - keep)) {
            store.saveBoard(layout);
            changed = true;
        }
        // schedule treats Long.MAX_VALUE as nothing pending and cancels the job.
        long due = store.nextRepeat();
        if (!trash.isEmpty()) {
            // The last trashed note becomes due at its removal time plus the retention.
            due = Math.min(due, trash.get(trash.size() - 1).removed + keep);
        }
        for (NotesBoardLayout.Project project : layout.projects.values()) {
            if (project.removed > 0) {
                due = Math.min(due, project.removed + keep);
            }
        }
        if (changed) {
            // The broadcast is limited to this app's own package.
            context.sendBroadcast(new Intent(NotesStore.CHANGED)
                    .setPackage(context.getPackageName()));
        }
        return new Plan(trash, due);
    }

    private static void schedule(Context context, long due) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (due == Long.MAX_VALUE) {
            scheduler.cancel(JOB);
            return;
        }
        // An overdue time gives delay 0; the deadline allows one extra minute.
        long delay = Math.max(0, due - System.currentTimeMillis());
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(
                context, NotesTrashJob.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay + 60_000)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Work runs off the main thread; returning true tells the system the job continues until
        // jobFinished.
        new Thread(() -> {
            NotesStore store = NotesStore.open(this);
            synchronized (store) {
                Plan plan;
                try {
                    plan = maintain(this, store);
                } catch (Exception failed) {
                    // true asks the system to retry the job later; no new schedule is set.
                    jobFinished(parameters, true);
                    return;
                }
                jobFinished(parameters, false);
                schedule(this, plan.due);
            }
        }, "Notes scheduled changes").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // true asks the system to reschedule the job if it is stopped early.
        return true;
    }

    private static final class Plan {
        final List<NotesStore.TrashedNote> trash;
        final long due;

        Plan(List<NotesStore.TrashedNote> trash, long due) {
            this.trash = trash;
            this.due = due;
        }
    }
}
