/*
 * Keeps one account's note order, projects and note-to-project assignments, converts them to and
 * from JSON, and mirrors edits into a NotesSharedBoard. recordChanges runs on the edited layout
 * with the layout from before the edit: it takes over the earlier shared state and adds an entry
 * for each project title or membership that differs, all stamped with one revision and change id.
 * showSharedProjects goes the other way, rebuilding projects and memberships from the shared
 * entries while keeping locally trashed projects. A project with a positive removed stamp sits in
 * the trash until expireProjects purges it.
 */
package com.dortavia.accounts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Board/project layout for one account.
 *
 * <p>Holds the note order, the projects and the note-to-project membership.
 * Memberships that name an unknown project are dropped when reading.</p>
 */
final class NotesBoardLayout {
    /**
     * Note ids in display order.
     */
    final List<String> order = new ArrayList<>();
    /**
     * Keyed by project id; insertion order sets the order of the written projects array.
     */
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, String> membership = new HashMap<>();
    /**
     * Null until initializeSharing, recordChanges, or read with a shared object sets it.
     */
    NotesSharedBoard shared;
    /**
     * Change id of the latest shared change recorded.
     */
    String pending = "";
    final Set<String> stagedNotes = new HashSet<>();

    NotesBoardLayout() {}

    /**
     * Project objects are shared between copies, which is harmless since their fields are final;
     * the shared board goes through its own copy constructor.
     */
    NotesBoardLayout(NotesBoardLayout source) {
        order.addAll(source.order);
        projects.putAll(source.projects);
        membership.putAll(source.membership);
        if (source.shared != null) shared = new NotesSharedBoard(source.shared);
        pending = source.pending;
        stagedNotes.addAll(source.stagedNotes);
    }

    static NotesBoardLayout read(JSONObject source) throws JSONException {
        NotesBoardLayout layout = new NotesBoardLayout();
        // order, projects and members are required, and the get methods throw JSONException when
        // one is missing; projects are read before members so the membership filter can look them
        // up.
        JSONArray array = source.getJSONArray("order");
        for (int index = 0; index < array.length(); index++) layout.order.add(array.getString(index));
        array = source.getJSONArray("projects");
        for (int index = 0; index < array.length(); ++index) {
            JSONObject item = array.getJSONObject(index);
            String id = item.getString("id");
            // Negative removed values are clamped to 0, meaning active.
            layout.projects.put(id, new Project(id, item.getString("title"), Math.max(0, item.optLong("removed"))));
        }
        JSONObject members = source.getJSONObject("members");
        for (Iterator<String> keys = members.keys(); keys.hasNext(); ) {
            String noteId = keys.next();
            String projectId = members.getString(noteId);
            if (layout.projects.containsKey(projectId)) layout.membership.put(noteId, projectId);
        }
        JSONObject shared = source.optJSONObject("shared");
        if (shared != null) layout.shared = NotesSharedBoard.read(shared);
        layout.pending = source.optString("pending");
        JSONArray staged = source.optJSONArray("stagedNotes");
        if (staged != null)
            for (int index = 0; index < staged.length(); ++index) layout.stagedNotes.add(staged.getString(index));
        return layout;
    }

    JSONObject write() throws JSONException {
        JSONArray projectArray = new JSONArray();
        for (Project project : projects.values())
            projectArray.put(new JSONObject().put("id", project.id).put("title", project.title)
                .put("closed", false).put("removed", project.removed));
        JSONObject object = new JSONObject().put("order", new JSONArray(order))
            .put("projects", projectArray).put("members", new JSONObject(membership));
        // pending and stagedNotes are written only with a shared board, so a layout without one
        // reads them back at their defaults.
        if (shared != null) object.put("shared", shared.write()).put("pending", pending)
            .put("stagedNotes", new JSONArray(stagedNotes));
        return object;
    }

    /**
     * Does nothing once a shared board exists; otherwise builds one through fromLocal from this
     * layout under a new pending change id.
     */
    void initializeSharing() {
        if (shared != null) return;
        pending = NotesSharedBoard.changeId();
        shared = NotesSharedBoard.fromLocal(this, pending);
    }

    /**
     * May modify previous by giving it a shared board first; when nothing differs, pending keeps
     * previous's value.
     */
    void recordChanges(NotesBoardLayout previous) {
        previous.initializeSharing();
        shared = new NotesSharedBoard(previous.shared);
        pending = previous.pending;
        stagedNotes.clear();
        stagedNotes.addAll(previous.stagedNotes);
        String change = NotesSharedBoard.changeId();
        long revision = shared.nextRevision();
        Set<String> projectIds = new HashSet<>(previous.projects.keySet());
        projectIds.addAll(projects.keySet());
        // Compares active titles, so moving a project to the trash records a null value: title
        // "Work" before and removed 1700 now gives Entry(null, revision, change).
        for (String id : projectIds) {
            String before = activeTitle(previous.projects.get(id));
            String now = activeTitle(projects.get(id));
            if (!Objects.equals(before, now)) {
                shared.projects.put(id, new NotesSharedBoard.Entry(now, revision, change));
                pending = change;
            }
        }
        // A note leaving its project records null; a note moved from p1 to p2 records p2.
        Set<String> noteIds = new HashSet<>(previous.membership.keySet());
        noteIds.addAll(membership.keySet());
        for (String noteId : noteIds) {
            String before = previous.membership.get(noteId);
            String now = membership.get(noteId);
            if (!Objects.equals(before, now)) {
                shared.members.put(noteId, new NotesSharedBoard.Entry(now, revision, change));
                pending = change;
            }
        }
    }

    private static String activeTitle(Project project) {
        return project != null && project.removed == 0? project.title : null;
    }

    /**
     * Requires shared to be non-null.
     */
    void showSharedProjects() {
        // Locally removed projects are left untouched by the shared state.
        for (Map.Entry<String, NotesSharedBoard.Entry> entry : shared.projects.entrySet()) {
            Project current = projects.get(entry.getKey());
            if (current != null && current.removed > 0) continue;
            // A null shared title deletes the local project; otherwise the project becomes active
            // under the shared title.
            if (entry.getValue().value == null) projects.remove(entry.getKey());
            else projects.put(entry.getKey(), new Project(entry.getKey(), entry.getValue().value, 0));
        }
        // Memberships are rebuilt from shared entries, except those of notes in trashed projects,
        // which stay.
        membership.entrySet().removeIf(entry -> !inTrash(entry.getKey()));
        for (Map.Entry<String, NotesSharedBoard.Entry> entry : shared.members.entrySet()) {
            // Kept trash memberships win over shared entries; shared members naming a missing or
            // removed project are not added.
            if (membership.containsKey(entry.getKey())) continue;
            Project project = projects.get(entry.getValue().value);
            if (project != null && project.removed == 0) membership.put(entry.getKey(), project.id);
        }
    }

    boolean inTrash(String noteId) {
        // An unassigned note looks up a null key and yields false.
        Project project = projects.get(membership.get(noteId));
        return project != null && project.removed > 0;
    }

    /**
     * Keeps the note's position in order and its project; an unknown oldId leaves both unchanged.
     */
    void replaceNote(String oldId, String newId) {
        String project = membership.remove(oldId);
        if (project != null) membership.put(newId, project);
        int index = order.indexOf(oldId);
        if (index >= 0) order.set(index, newId);
    }

    /**
     * With cutoff 1000, removed stamps 900 and 1000 are purged, 1100 stays, and active projects
     * (0) stay; memberships are pruned only when something was purged.
     */
    boolean expireProjects(long cutoff) {
        boolean changed = projects.values().removeIf(project ->
            project.removed > 0 && project.removed <= cutoff);
        if (changed) membership.values().removeIf(projectId -> !projects.containsKey(projectId));
        return changed;
    }

    static final class Project {
        final String id;
        final String title;
        /**
         * 0 means active; a positive value is the removal stamp that expireProjects compares with
         * its cutoff.
         */
        final long removed;

        Project(String id, String title, long removed) {
            this.id = id;
            this.title = title;
            this.removed = removed;
        }
    }
}
