/*
 * Shows the stored notes as colored cards on a vertical board, with one card flow per group: notes
 * in no project first, then each project that is not removed. onCreate builds the fixed views
 * once. render clears and rebuilds every group from the store, and it runs on resume, on a
 * store-change broadcast and after a note is written, ticked with a failing save or deleted.
 * NotesCardDrag is given move, which saves a drop, and render, which redraws. render does nothing
 * while a drag is active. The shown list, filled by render, is the visible order that move falls
 * back on for notes missing from the saved board order.
 */
package com.dortavia.accounts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The board: cards in board order, grouped by project, with a compose row over the bottom edge.
 * Views are built in code.
 */
public final class NotesActivity extends Activity {
    /**
     * Any store-change broadcast redraws the whole board. The receiver is registered only between
     * onResume and onPause.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            render();
        }
    };
    private NotesStore store;
    private NotesAppearance skin;
    /**
     * Read once in onCreate. It picks the artwork and every card's color.
     */
    private boolean dark;
    private FrameLayout root;
    private NotesBoardScroll scroll;
    private LinearLayout board;
    private ImageView trash;
    private EditText compose;
    private NotesCardDrag drag;
    /**
     * Ids of the notes render put on the board, in display order across all groups. move appends
     * any that are missing from the saved order, so that indexOf finds both the card and the
     * target.
     */
    private final List<String> shown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = NotesStore.open(this);
        skin = NotesAppearance.load(this);
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        root = new FrameLayout(this);
        root.setBackgroundColor(skin.paper);
        // The artwork may be null; then only the paper color shows behind the board.
        View artwork = skin.artwork(this, dark);
        if (artwork != null) root.addView(artwork, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll = new NotesBoardScroll(this, skin.accent);
        board = new LinearLayout(this);
        board.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(board);
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout row = new LinearLayout(this);
        row.setBackgroundColor(skin.surface);
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        compose = new EditText(this);
        compose.setHint(R.string.compose_hint);
        compose.setTextColor(skin.ink);
        row.addView(compose, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText(R.string.send_note);
        send.setOnClickListener(view -> write());
        row.addView(send);
        root.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        trash = new ImageView(this);
        trash.setImageResource(R.drawable.ic_trash);
        // Pinned over the top end of the board, so the board's padding keeps the first cards below
        // it.
        root.addView(trash, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END));
        // The board scrolls on under the compose row, which its bottom fade starts at.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            // For example, if the root is 800 pixels tall and the row starts at 740, the bottom
            // padding is 60 pixels plus 12dp, so the last card can scroll clear of the compose
            // row.
            board.setPadding(dp(12), dp(52), dp(12), bottom - top - row.getTop() + dp(12));
            scroll.setFades(0, row.getTop());
        });
        // The drag gets move to save a drop and render as its redraw callback.
        drag = new NotesCardDrag(scroll, this::move, this::render);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        registerReceiver(changes, new IntentFilter(NotesStore.CHANGED), RECEIVER_NOT_EXPORTED);
        // Rendering before the background work starts shows the stored notes at once.
        render();
        NotesAccountSync sync = new NotesAccountSync(this, store, new NotesAccount(this, store));
        // The trash job and the sync exchange do file and network work, so they run off the UI
        // thread.
        new Thread(() -> {
            try {
                NotesTrashJob.update(this, store);
                // exchange answers true when it changed local notes. The redraw is posted to the
                // UI thread because views may only be touched there.
                if (sync.exchange()) runOnUiThread(this::render);
            } catch (Exception failed) {
                // The board stays as it is; the next resume or scheduled run tries again.
            }
        }, "Notes resume").start();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(changes);
        super.onPause();
    }

    /**
     * Notes in the board's order, those missing from it after; notes in no project first, then
     * each active project under its title.
     */
    void render() {
        // While a card is being dragged, the board's views are left as they are.
        if (drag.active()) return;
        List<NotesStore.Note> notes;
        NotesBoardLayout layout;
        Map<String, Long> completed;
        try {
            notes = store.read();
            layout = store.readBoard();
            completed = store.readCompletedTasks();
        } catch (Exception unreadable) {
            return;
        }
        // LinkedHashMap keeps the first insertion position when a key is put again. So ids from
        // the saved order come first in that order, and notes not in it follow in store order. For
        // example, order [c, a, b] with notes a, b, c, d gives c, a, b, d.
        Map<String, NotesStore.Note> byId = new LinkedHashMap<>();
        for (String id : layout.order) byId.put(id, null);
        for (NotesStore.Note note : notes) byId.put(note.id, note);
        // Removes ids from the saved order that have no stored note, and any note that the layout
        // marks as in the trash.
        byId.values().removeIf(note -> note == null || layout.inTrash(note.id));
        shown.clear();
        shown.addAll(byId.keySet());
        board.removeAllViews();
        drag.resetGroups();
        List<String> groups = new ArrayList<>();
        // The null group holds notes with no project. It is always first and is drawn even when
        // empty.
        groups.add(null);
        for (NotesBoardLayout.Project project : layout.projects.values())
            if (project.removed == 0) groups.add(project.id);
        // Counts across all groups, so card colors continue from one group into the next.
        int position = 0;
        for (String project : groups) {
            LinearLayout frame = new LinearLayout(this);
            frame.setOrientation(LinearLayout.VERTICAL);
            if (project != null) {
                TextView title = new TextView(this);
                title.setText(layout.projects.get(project).title);
                title.setTextColor(skin.ink);
                title.setPadding(0, dp(12), 0, dp(6));
                frame.addView(title);
            }
            NotesCardFlow flow = new NotesCardFlow(this, dp(8), skin.accent);
            flow.setMinimumHeight(dp(48));
            // Every group scans all notes. A note whose project is removed or absent from the
            // layout matches no group and gets no card.
            for (NotesStore.Note note : byId.values())
                if (Objects.equals(project, layout.membership.get(note.id)))
                    flow.addView(card(note, position++, completed.containsKey(note.id)));
            frame.addView(flow);
            board.addView(frame);
            // The drag learns each group's frame, flow and project id, with null for the
            // no-project group.
            drag.addGroup(frame, flow, project);
        }
    }

    private View card(NotesStore.Note note, int position, boolean done) {
        LinearLayout card = new LinearLayout(this);
        // The note id is the card's tag; tags in the tests read it back.
        card.setTag(note.id);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(8), dp(8), dp(4), dp(8));
        card.setBackgroundColor(NotesAppearance.noteColor(position, dark));
        NotesTaskCheck check = new NotesTaskCheck(this, skin, skin.surface);
        check.setChecked(done);
        check.setOnCheckedChangeListener((button, checked) -> {
            try {
                // Ticking stores today's epoch day and unticking clears it with null. If saving
                // fails, render redraws the check from the stored state.
                store.setTaskComplete(note.id, checked ? LocalDate.now().toEpochDay() : null);
            } catch (Exception failed) {
                render();
            }
        });
        card.addView(check, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView body = new TextView(this);
        body.setText(note.body);
        body.setTextColor(skin.ink);
        card.addView(body);
        ImageButton remove = new ImageButton(this);
        remove.setImageResource(R.drawable.ic_remove_note);
        remove.setContentDescription(getString(R.string.delete_note));
        remove.setBackground(null);
        remove.setOnClickListener(view -> {
            // The trash animation starts before the store call, whether or not that call succeeds.
            NotesTrashEffect.play(root, card, trash, false);
            try {
                store.moveToTrash(note, true);
            } catch (Exception failed) {
                return;
            }
            render();
        });
        card.addView(remove);
        // A long press hands the card to the drag.
        card.setOnLongClickListener(drag::start);
        return card;
    }

    /**
     * A blank note is refused; a new one goes last in the board's order.
     */
    private void write() {
        String text = compose.getText().toString();
        // The blank test trims the text, but the note keeps the text exactly as typed.
        if (text.trim().isEmpty()) {
            compose.setError(getString(R.string.empty_error));
            return;
        }
        try {
            NotesStore.Note note = NotesStore.Note.create(text);
            store.put(note);
            NotesBoardLayout layout = store.readBoard();
            // Read-modify-save on the board puts the new note's id last in the order.
            layout.order.add(note.id);
            store.saveBoard(layout);
        } catch (Exception failed) {
            return;
        }
        // The compose field is cleared only after both the note and the board are saved.
        compose.setText("");
        render();
    }

    /**
     * A drop: the card goes before or after the target, trades places and projects with it, or
     * goes last with no target; its project becomes the group's. Membership changes are
     * recorded for the shared board.
     */
    boolean move(String card, String target, String project, NotesCardFlow.Placement placement) {
        try {
            NotesBoardLayout previous = store.readBoard();
            NotesBoardLayout next = new NotesBoardLayout(previous);
            // Notes that are shown but missing from the saved order are added in display order
            // first, so indexOf never misses a visible card.
            for (String id : shown) if (!next.order.contains(id)) next.order.add(id);
            if (placement == NotesCardFlow.Placement.SWAP) {
                Collections.swap(next.order, next.order.indexOf(card), next.order.indexOf(target));
                String before = next.membership.get(card);
                if (before == null) next.membership.remove(target);
                else next.membership.put(target, before);
            } else {
                next.order.remove(card);
                // With no target the card goes last. For example, dropping b from [b, c, a]
                // removes it to give [c, a], then inserts it at index 2 to give [c, a, b]. AFTER
                // inserts one past the target.
                int index = target == null ? next.order.size() : next.order.indexOf(target)
                        + (placement == NotesCardFlow.Placement.AFTER ? 1 : 0);
                next.order.add(index, card);
            }
            if (project == null) next.membership.remove(card);
            else next.membership.put(card, project);
            // Compares the new layout with the saved one so the membership changes are recorded
            // for the shared board.
            next.recordChanges(previous);
            store.saveBoard(next);
            return true;
        } catch (Exception failed) {
            // Any failure saves nothing and answers false to the drag.
            return false;
        }
    }

    private int dp(int value) {
        // Density-independent pixels to pixels, rounded. For example, 12dp at density 2.0 is 24
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
