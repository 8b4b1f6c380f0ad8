/*
 * Tests NotesBoardLayout, which holds the note order, the projects and note-to-project membership,
 * together with NotesSharedBoard, which carries those for syncing. Layouts go through NotesStore
 * for saving and reading, through the copy constructor for independent copies, and through
 * write/read for JSON. A project with a removal time sends its notes to the trash until it
 * expires. For sync, recordChanges turns the difference between two layouts into shared entries. A
 * pending token marks unsent changes until markBoardSent is given that same token. receiveBoard
 * merges incoming entries, where a higher revision wins and equal revisions are settled by change
 * id.
 */
package com.dortavia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesBoardTest {
    /**
     * Lowercase UUIDs, since the shared board reader rejects an uppercase id, as the last test
     * shows.
     */
    private static final String PROJECT = "0f0f0f0f-1111-2222-3333-444444444444";
    private static final String OTHER = "0f0f0f0f-5555-6666-7777-888888888888";
    private static final String A = "0a0a0a0a-1111-2222-3333-444444444444";
    private static final String B = "0b0b0b0b-1111-2222-3333-444444444444";
    private NotesStore store;

    @Before
    public void openStore() throws Exception {
        store = NotesTesting.freshStore();
    }

    @Test
    public void layoutsRoundTripAndKeepOnlyKnownProjects() throws Exception {
        NotesBoardLayout layout = new NotesBoardLayout();
        layout.order.addAll(List.of("a", "b"));
        layout.projects.put(PROJECT, new NotesBoardLayout.Project(PROJECT, "Werk", 0));
        layout.membership.put("a", PROJECT);
        store.writeBoard(layout);
        NotesBoardLayout read = store.readBoard();
        assertEquals(List.of("a", "b"), read.order);
        assertEquals("Werk", read.projects.get(PROJECT).title);
        assertEquals(PROJECT, read.membership.get("a"));
        // A layout that was never synced reads back with no shared board.
        assertNull(read.shared);
        JSONObject json = layout.write();
        // Pointing b at a project the layout does not contain must make read drop that membership.
        json.getJSONObject("members").put("b", OTHER);
        assertFalse(NotesBoardLayout.read(json).membership.containsKey("b"));
        // The copy is independent: replaceNote swaps a for c in both order and membership of the
        // copy while the original order stays as it was.
        NotesBoardLayout copy = new NotesBoardLayout(layout);
        copy.replaceNote("a", "c");
        assertEquals(List.of("c", "b"), copy.order);
        assertEquals(PROJECT, copy.membership.get("c"));
        assertEquals(List.of("a", "b"), layout.order);
    }

    @Test
    public void removedProjectsTrashTheirNotesExpireAndEmpty() throws Exception {
        NotesStore.Note note = NotesStore.Note.create("in project");
        store.put(note);
        // A non-zero removal time, here one second in the past, marks the project as removed; 0 is
        // used elsewhere for a live project.
        long removed = System.currentTimeMillis() - 1_000;
        NotesBoardLayout layout = new NotesBoardLayout();
        layout.projects.put(PROJECT, new NotesBoardLayout.Project(PROJECT, "Oud", removed));
        layout.membership.put(note.id, PROJECT);
        store.saveBoard(layout);
        assertTrue(layout.inTrash(note.id));
        assertFalse(layout.inTrash("elders"));
        // finishProjectMoves returns true after moving the note from the main list to the trash,
        // and the trash entry carries the project's removal time and id.
        assertTrue(store.finishProjectMoves(layout, true));
        assertTrue(store.read().isEmpty());
        NotesStore.TrashedNote trashed = store.readTrash(0).get(0);
        assertEquals(List.of(note.id, removed, PROJECT),
                List.of(trashed.note.id, trashed.removed, trashed.project));
        NotesBoardLayout copy = new NotesBoardLayout(layout);
        // expireProjects(t) drops projects removed at or before t: one millisecond earlier keeps
        // the project, the exact removal time drops it along with its memberships.
        assertFalse(copy.expireProjects(removed - 1));
        assertTrue(copy.expireProjects(removed));
        assertTrue(copy.projects.isEmpty() && copy.membership.isEmpty());
        // Emptying the trash with a null publisher returns the project id ahead of the note id and
        // clears the project from the stored board.
        assertEquals(List.of(PROJECT, note.id), store.emptyTrash(true, null));
        assertTrue(store.readBoard().projects.isEmpty());
    }

    @Test
    public void sharedBoardRecordsChangesAndMergesIncomingOnes() throws Exception {
        // boardForSync gives the layout a non-empty pending token and stores it, as the next
        // assertion confirms.
        NotesBoardLayout synced = store.boardForSync();
        String initial = synced.pending;
        assertFalse(initial.isEmpty());
        assertEquals(initial, store.readBoard().pending);
        NotesBoardLayout next = new NotesBoardLayout(synced);
        next.projects.put(PROJECT, new NotesBoardLayout.Project(PROJECT, "Reis", 0));
        next.membership.put(A, PROJECT);
        // Comparing against the previous layout records the new project title and membership as
        // shared entries and replaces the pending token.
        next.recordChanges(synced);
        assertNotEquals(initial, next.pending);
        assertEquals("Reis", next.shared.projects.get(PROJECT).value);
        assertEquals(PROJECT, next.shared.members.get(A).value);
        store.saveBoard(next);
        // Acknowledging the older token leaves the newer one pending; only the matching token
        // clears pending to an empty string.
        store.markBoardSent(initial);
        assertEquals(next.pending, store.readBoard().pending);
        store.markBoardSent(next.pending);
        assertEquals("", store.readBoard().pending);
        store.markProjectNotesStaged(Set.of(A));
        assertEquals(Set.of(A), store.readBoard().stagedNotes);

        // Another device renames the project and adds one; the newer entries win.
        NotesSharedBoard incoming = new NotesSharedBoard();
        // Taking the next revision after the local entries makes the incoming ones newer, so they
        // win the merge.
        long revision = next.shared.nextRevision();
        String change = NotesSharedBoard.changeId();
        incoming.projects.put(PROJECT, new NotesSharedBoard.Entry("Vakantie", revision, change));
        incoming.projects.put(OTHER, new NotesSharedBoard.Entry("Nieuw", revision, change));
        incoming.members.put(B, new NotesSharedBoard.Entry(OTHER, revision, change));
        // Round-tripping through write and read checks the entries survive serialisation before
        // they are merged.
        NotesBoardLayout merged = store.receiveBoard(
                NotesSharedBoard.read(incoming.write()));
        assertEquals("Vakantie", merged.projects.get(PROJECT).title);
        assertEquals(OTHER, merged.membership.get(B));
        // A's membership is kept because the incoming board says nothing about A.
        assertEquals(PROJECT, store.readBoard().membership.get(A));
        // Merging the same entries a second time changes nothing, so merge returns false.
        assertFalse(new NotesSharedBoard(merged.shared).merge(incoming));
    }

    @Test
    public void sharedEntriesAreValidatedAndTiesBreakByChange() throws Exception {
        NotesSharedBoard board = new NotesSharedBoard();
        board.projects.put(PROJECT, new NotesSharedBoard.Entry("A", 5, "a".repeat(32)));
        JSONObject json = board.write();
        // An uppercase id, and then a numeric value where a string is expected, must each make
        // read throw JSONException.
        json.getJSONArray("projects").getJSONObject(0).put("id", PROJECT.toUpperCase());
        assertThrows(JSONException.class, () -> NotesSharedBoard.read(json));
        json.getJSONArray("projects").getJSONObject(0).put("id", PROJECT).put("value", 3);
        assertThrows(JSONException.class, () -> NotesSharedBoard.read(json));
        NotesSharedBoard tie = new NotesSharedBoard();
        tie.projects.put(PROJECT, new NotesSharedBoard.Entry("B", 5, "b".repeat(32)));
        // Both entries have revision 5, so the change id decides: the entry with the run of b's
        // replaces the one with a's and merge returns true, and repeating it returns false.
        assertTrue(board.merge(tie));
        assertEquals("B", board.projects.get(PROJECT).value);
        assertFalse(board.merge(tie));
        // A member entry at this revision limit leaves no next revision, so nextRevision throws;
        // members count toward the highest revision just as projects do.
        board.members.put(UUID.randomUUID().toString(),
                new NotesSharedBoard.Entry(null, 9_007_199_254_740_991L, "c".repeat(32)));
        assertThrows(IllegalStateException.class, board::nextRevision);
    }
}
