/*
 * Keeps a mergeable copy of the board: project titles and member values, each keyed by a UUID
 * string and tagged with a revision and a change id. fromLocal builds one from a NotesBoardLayout,
 * read and write convert it to and from JSON, and merge adopts every incoming entry that wins by
 * revision and then by change id. nextRevision hands out a revision above both the clock and every
 * stored revision. A null value marks a project whose title is gone because it was removed.
 */
package com.dortavia.accounts;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotesSharedBoard {
    static final int LIMIT = 2 * 1024 * 1024;
    /**
     * 2^53 − 1, the largest integer a double holds exactly; readEntries rejects revisions above it
     * and nextRevision refuses to go past it.
     */
    private static final long MAX_REVISION = 9_007_199_254_740_991L;

    /**
     * TreeMap keeps ids sorted, so write emits entries in id order.
     */
    final Map<String, Entry> projects = new TreeMap<>();
    final Map<String, Entry> members = new TreeMap<>();

    NotesSharedBoard() {
    }

    /**
     * Copies the map contents only; Entry fields are final, so sharing the Entry objects between
     * the two boards is harmless.
     */
    NotesSharedBoard(NotesSharedBoard other) {
        projects.putAll(other.projects);
        members.putAll(other.members);
    }

    /**
     * A random UUID without hyphens gives 32 lowercase hex characters, exactly the form
     * readEntries accepts for "change".
     */
    static String changeId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Every entry gets revision 1 and the same change id; a project with removed != 0 is stored
     * with a null title.
     */
    static NotesSharedBoard fromLocal(NotesBoardLayout layout, String change) {
        NotesSharedBoard result = new NotesSharedBoard();
        for (NotesBoardLayout.Project project : layout.projects.values()) {
            result.projects.put(
                    project.id, new Entry(project.removed == 0
                            ? project.title : null, 1, change));
        }
        for (Map.Entry<String, String> entry : layout.membership.entrySet()) {
            result.members.put(entry.getKey(), new Entry(entry.getValue(), 1, change));
        }
        return result;
    }

    /**
     * Starts from the clock minus one so the result is at least the current time and strictly
     * above every stored revision; e.g. clock 2000 with max 1500 gives 2000, clock 1000 with max
     * 1500 gives 1501.
     */
    long nextRevision() {
        long revision = System.currentTimeMillis() - 1;
        for (Entry entry : projects.values()) {
            revision = Math.max(revision, entry.revision);
        }
        for (Entry entry : members.values()) {
            revision = Math.max(revision, entry.revision);
        }
        if (revision >= MAX_REVISION) {
            throw new IllegalStateException("Ongeldige projectversie");
        }
        return revision + 1;
    }

    /**
     * The project result is stored first so the member merge always runs instead of being skipped
     * by ||.
     */
    boolean merge(NotesSharedBoard other) {
        boolean changed = merge(projects, other.projects);
        return merge(members, other.members) || changed;
    }

    /**
     * Local-only entries stay; a remote entry replaces the local one only when newerThan says so.
     */
    private static boolean merge(Map<String, Entry> local, Map<String, Entry> remote) {
        boolean changed = false;
        for (Map.Entry<String, Entry> entry : remote.entrySet()) {
            if (entry.getValue().newerThan(local.get(entry.getKey()))) {
                local.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    static NotesSharedBoard read(JSONObject json) throws JSONException {
        NotesSharedBoard result = new NotesSharedBoard();
        readEntries(json.getJSONArray("projects"), result.projects, true);
        readEntries(json.getJSONArray("members"), result.members, false);
        return result;
    }

    /**
     * Any bad item throws, so read yields no board at all. Checks: canonical UUID id, revision
     * 1..MAX_REVISION, 32-hex change id, no duplicate id, value null or a string, titles at most
     * 80 chars, member values canonical UUIDs.
     */
    private static void readEntries(JSONArray source, Map<String, Entry> target, boolean title)
            throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            String id = item.getString("id");
            long revision = item.getLong("rev");
            String change = item.getString("change");
            Object raw = item.get("value");
            // get throws if "value" is absent; numbers, booleans and objects are rejected here.
            if (raw != JSONObject.NULL && !(raw instanceof String)) {
                throw new JSONException("Ongeldige projectwaarde");
            }
            String value = raw == JSONObject.NULL ? null : (String) raw;
            if (!uuid(id) || revision < 1 || revision > MAX_REVISION
                    || !change.matches("[0-9a-f]{32}") || target.containsKey(id)
                    || value != null && (title ? value.length() > 80 : !uuid(value))) {
                throw new JSONException("Ongeldige projectwijziging");
            }
            target.put(id, new Entry(value, revision, change));
        }
    }

    /**
     * The round trip demands the canonical lowercase hyphenated form; uppercase input fails
     * because toString lowercases it.
     */
    private static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    JSONObject write() throws JSONException {
        return new JSONObject().put("projects", entries(projects)).put("members", entries(members));
    }

    private static JSONArray entries(Map<String, Entry> source) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Entry> entry : source.entrySet()) {
            Entry value = entry.getValue();
            result.put(new JSONObject()
                    .put("id", entry.getKey())
                    .put("value", value.value == null ? JSONObject.NULL : value.value)
                    .put("rev", value.revision)
                    .put("change", value.change));
        }
        return result;
    }

    static final class Entry {
        final String value;
        final long revision;
        final String change;

        Entry(String value, long revision, String change) {
            this.value = value;
            this.revision = revision;
            this.change = change;
        }

        /**
         * Ties on revision fall back to comparing change ids, so every device picks the same
         * winner; an identical entry is not newer, so re-merging reports no change.
         */
        boolean newerThan(Entry local) {
            return local == null || revision > local.revision
                    || revision == local.revision && change.compareTo(local.change) > 0;
        }
    }
}
