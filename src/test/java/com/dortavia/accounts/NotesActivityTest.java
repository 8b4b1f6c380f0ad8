/*
 * Robolectric tests that launch NotesActivity on a fresh store and check the board by walking its
 * view tree. They cover grouping and order, composing, drops, ticking and trashing, and the change
 * broadcast, plus the layout rules of NotesCardFlow and NotesBoardScroll built directly. find
 * collects views of one type depth-first in child order, so flows come back in board order. tags
 * reads the note id each card in a flow carries.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    private NotesStore store;

    @Before
    public void openStore() throws Exception {
        store = NotesTesting.freshStore();
    }

    private NotesActivity launch() {
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // Runs the work posted to the main looper so that the board has settled before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // Depth-first recursion, so a parent is listed before its descendants.
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++)
                found.addAll(find(group.getChildAt(index), type));
        return found;
    }

    private static List<Object> tags(NotesCardFlow flow) {
        List<Object> tags = new ArrayList<>();
        for (int index = 0; index < flow.getChildCount(); index++)
            tags.add(flow.getChildAt(index).getTag());
        return tags;
    }

    private NotesStore.Note note(String body) throws Exception {
        return NotesTesting.stored(store, body);
    }

    @Test
    public void opensOnStoredNotesInTheirGroupsAndOrder() throws Exception {
        NotesStore.Note a = note("a"), b = note("b"), c = note("c"), d = note("d");
        NotesBoardLayout layout = new NotesBoardLayout();
        // d is missing from the saved order, b belongs to p, q has no notes, and r is removed.
        layout.order.addAll(List.of(c.id, a.id, b.id));
        layout.projects.put("p", new NotesBoardLayout.Project("p", "Verbouwing", 0));
        layout.projects.put("q", new NotesBoardLayout.Project("q", "Leeg", 0));
        layout.projects.put("r", new NotesBoardLayout.Project("r", "Weg", 1));
        layout.membership.put(b.id, "p");
        store.saveBoard(layout);
        NotesActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);
        assertEquals(1, find(root, NotesBoardScroll.class).size());
        List<NotesCardFlow> flows = find(root, NotesCardFlow.class);
        // Three flows: no project, p and q. The removed project r gets no group.
        assertEquals(3, flows.size());
        // c and a follow the saved order and d is appended. b is absent because it is in p's flow.
        assertEquals(List.of(c.id, a.id, d.id), tags(flows.get(0)));
        assertEquals(List.of(b.id), tags(flows.get(1)));
        // An empty project still gets its flow.
        assertEquals(0, flows.get(2).getChildCount());
        List<String> titles = new ArrayList<>();
        for (TextView text : find(root, TextView.class)) titles.add(text.getText().toString());
        assertTrue(titles.contains("Verbouwing"));
        assertFalse(titles.contains("Weg"));
    }

    @Test
    public void writesANoteAndRefusesABlankOne() throws Exception {
        NotesActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);
        EditText compose = find(root, EditText.class).get(0);
        Button send = find(root, Button.class).get(0);
        // Spaces only: an error is shown and nothing is stored.
        compose.setText("   ");
        send.performClick();
        assertNotNull(compose.getError());
        assertTrue(store.read().isEmpty());
        compose.setText("Melk halen");
        send.performClick();
        assertEquals("Melk halen", store.read().get(0).body);
        // The new note is the only id in the saved order and the only card in the first flow.
        assertEquals(List.of(store.read().get(0).id), store.readBoard().order);
        assertEquals(List.of(store.read().get(0).id),
                tags(find(root, NotesCardFlow.class).get(0)));
    }

    @Test
    public void dropsReorderSwapAndMoveIntoAProjectAndRecordTheBoard() throws Exception {
        NotesStore.Note a = note("a"), b = note("b"), c = note("c");
        NotesBoardLayout layout = new NotesBoardLayout();
        String project = "11111111-2222-3333-4444-555555555555";
        layout.projects.put(project, new NotesBoardLayout.Project(project, "Tuin", 0));
        layout.membership.put(c.id, project);
        store.saveBoard(layout);
        NotesActivity activity = launch();
        // With an empty saved order, the shown order a, b, c is filled in first. Moving b before a
        // gives [b, a, c].
        assertTrue(activity.move(b.id, a.id, null, NotesCardFlow.Placement.BEFORE));
        assertEquals(List.of(b.id, a.id, c.id), store.readBoard().order);
        // The swap trades places with c, giving [b, c, a]. c leaves the project because a had
        // none, and a joins the project. The change is recorded in shared and pending.
        assertTrue(activity.move(a.id, c.id, project, NotesCardFlow.Placement.SWAP));
        NotesBoardLayout saved = store.readBoard();
        assertEquals(List.of(b.id, c.id, a.id), saved.order);
        assertEquals(project, saved.membership.get(a.id));
        assertFalse(saved.membership.containsKey(c.id));
        assertEquals(project, saved.shared.members.get(a.id).value);
        assertFalse(saved.pending.isEmpty());
        // A null target puts b last: [c, a, b].
        assertTrue(activity.move(b.id, null, project, NotesCardFlow.Placement.BEFORE));
        saved = store.readBoard();
        assertEquals(List.of(c.id, a.id, b.id), saved.order);
        assertEquals(project, saved.membership.get(b.id));
    }

    @Test
    public void ticksATaskAndRemovesACardToTheTrash() throws Exception {
        NotesStore.Note note = note("Bellen");
        View root = launch().findViewById(android.R.id.content);
        // Ticking stores today's epoch day for the note.
        find(root, NotesTaskCheck.class).get(0).performClick();
        assertEquals(Long.valueOf(LocalDate.now().toEpochDay()),
                store.readCompletedTasks().get(note.id));
        // The first ImageButton is the card's remove button, because the trash icon is a plain
        // ImageView. The note moves to the trash and its flow empties.
        find(root, ImageButton.class).get(0).performClick();
        assertTrue(store.read().isEmpty());
        assertEquals(note.id, store.readTrash(0).get(0).note.id);
        assertEquals(0, find(root, NotesCardFlow.class).get(0).getChildCount());
    }

    @Test
    public void aChangedBroadcastRerendersTheBoard() throws Exception {
        View root = launch().findViewById(android.R.id.content);
        NotesStore.Note note = note("Van elders");
        // The package is set on the intent so it reaches the non-exported receiver, and idling the
        // looper delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NotesStore.CHANGED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(note.id), tags(find(root, NotesCardFlow.class).get(0)));
    }

    @Test
    public void cardFlowPacksFirstFitAndPlacesDrops() {
        NotesCardFlow flow = new NotesCardFlow(RuntimeEnvironment.getApplication(), 10, 0);
        for (int width : new int[] {200, 200, 80}) {
            View card = new View(RuntimeEnvironment.getApplication()) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    setMeasuredDimension(width, 50);
                }
            };
            card.setTag("card");
            flow.addView(card);
        }
        // With a 10-pixel gap in a 300-pixel flow, card 0 takes 0 to 200. Card 1 would need 200 +
        // 10 + 200 pixels, so it starts a second row at top 60 (50 + 10). Card 2 still fits in the
        // first row at left 210, ending at 290. The height is 50 + 10 + 50 = 110.
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        assertEquals(110, flow.getMeasuredHeight());
        assertEquals(60, flow.getChildAt(1).getTop());
        assertEquals(210, flow.getChildAt(2).getLeft());
        assertEquals(0, flow.getChildAt(2).getTop());
        View first = flow.getChildAt(0);
        assertEquals(first, flow.nearestCard(5, 5));
        // On the 200-pixel first card, x 40 lands BEFORE, x 100 lands SWAP and x 170 lands AFTER.
        // At y 80, below the card's 50-pixel height, the drop lands AFTER.
        assertEquals(NotesCardFlow.Placement.BEFORE, flow.placement(first, 40, 20));
        assertEquals(NotesCardFlow.Placement.SWAP, flow.placement(first, 100, 20));
        assertEquals(NotesCardFlow.Placement.AFTER, flow.placement(first, 170, 20));
        assertEquals(NotesCardFlow.Placement.AFTER, flow.placement(first, 100, 80));
    }

    @Test
    public void boardScrollClampsItsFades() {
        NotesBoardScroll scroll = new NotesBoardScroll(RuntimeEnvironment.getApplication(), 0);
        scroll.addView(new View(RuntimeEnvironment.getApplication()));
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 400, 900);
        // The header may not pass the footer, and the footer not rise above a third.
        scroll.setFades(5000, 10);
        assertFalse(scroll.dispatchTouchEvent(down(299)));
        assertTrue(scroll.dispatchTouchEvent(down(301)));
    }

    private static MotionEvent down(float y) {
        // A down event at x 10 and the given y.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0);
    }
}
