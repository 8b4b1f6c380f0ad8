/*
 * Keeps the app's notes and their side state in AES-GCM encrypted files under the no-backup
 * directory, all sealed with one Android Keystore key through readEncrypted and writeEncrypted.
 * Deletion is recorded by per-note tombstone files: read and write filter those ids out, a
 * tombstone's first byte flags a deletion still to publish, and any further bytes hold the trashed
 * note's JSON. Repeating notes wait in the repeats directory beside their tombstone until
 * returnDueNotes restores them under a derived id. Most methods are synchronized on the single
 * instance from open, so their read-modify-write sequences do not interleave.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotesStore {
    static final String CHANGED = "com.dortavia.accounts.RECORDS_CHANGED";
    /**
     * Alias of the one Keystore AES key that key() looks up and, on the first write, generates;
     * every encrypted file here depends on it.
     */
    private static final String KEY_ALIAS = "dortavia.accounts.local.v1";
    /**
     * Written as the first byte of every encrypted file and fed to GCM as associated data, so
     * readEncrypted rejects any other leading byte and a tampered one fails authentication.
     */
    private static final int FORMAT = 1;
    /**
     * GCM nonce length; writeEncrypted refuses a cipher-generated IV of any other size because
     * readEncrypted always takes exactly this many bytes after the format byte.
     */
    private static final int NONCE_BYTES = 12;
    /**
     * 16 MiB ceiling on an encrypted file; writeEncrypted subtracts the 29 bytes of format byte,
     * nonce and 128-bit tag so the plaintext limit keeps the whole file within it.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Process-wide singleton; the synchronized methods lock on it, so callers must all go through
     * open to share those locks.
     */
    private static NotesStore instance;

    private final AtomicFile notes;
    private final AtomicFile board;
    private final AtomicFile syncSettings;
    private final AtomicFile liveSettings;
    private final AtomicFile taskStatus;
    private final AtomicFile agenda;
    private final File deleted;
    private final File recordingStatus;
    private final File images;
    private final File repeats;

    /**
     * Uses the application context only for the one-time construction; the first caller decides
     * the directories and the Context passed by later callers is ignored.
     */
    static synchronized NotesStore open(Context context) {
        if (instance == null) instance = new NotesStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Fixes every path under the no-backup files directory, which the platform's automatic backup
     * skips; AtomicFile fields get whole-file replacement, while the four plain File fields are
     * directories holding one file per id.
     */
    private NotesStore(Context context) {
        notes = new AtomicFile(new File(context.getNoBackupFilesDir(), "notes.enc"));
        board = new AtomicFile(new File(context.getNoBackupFilesDir(), "board.enc"));
        syncSettings = new AtomicFile(new File(context.getNoBackupFilesDir(), "sync.enc"));
        liveSettings = new AtomicFile(new File(context.getNoBackupFilesDir(), "live.enc"));
        taskStatus = new AtomicFile(new File(context.getNoBackupFilesDir(), "tasks.enc"));
        agenda = new AtomicFile(new File(context.getNoBackupFilesDir(), "agenda.enc"));
        deleted = new File(context.getNoBackupFilesDir(), "deleted");
        recordingStatus = new File(context.getNoBackupFilesDir(), "recording-status");
        images = new File(context.getNoBackupFilesDir(), "images");
        repeats = new File(context.getNoBackupFilesDir(), "repeats");
    }

    /**
     * Immutable note snapshot; revision and change together order competing versions, and pin and
     * repeat return modified copies instead of mutating.
     */
    static final class Note {
        final String id;
        final long created;
        final String body;
        final long revision;
        final String change;
        final boolean pinned;
        final boolean image;
        final int repeat;

        /**
         * Shortest form for a fresh local note: revision 0, an empty change token, unpinned, text
         * only, no repeat.
         */
        Note(String id, long created, String body) {
            this(id, created, body, 0, "", false);
        }

        Note(String id, long created, String body, long revision, String change, boolean pinned) {
            this(id, created, body, revision, change, pinned, false);
        }

        Note(String id, long created, String body, long revision, String change, boolean pinned, boolean image) {
            this(id, created, body, revision, change, pinned, image, 0);
        }

        /**
         * The constructor every shorter overload forwards to; repeat always passes through
         * NotesRepeat.valid, so copies made by repeat() are filtered the same way.
         */
        Note(String id, long created, String body, long revision, String change, boolean pinned, boolean image, int repeat) {
            this.id = id;
            this.created = created;
            this.body = body;
            this.revision = revision;
            this.change = change;
            this.pinned = pinned;
            this.image = image;
            this.repeat = NotesRepeat.valid(repeat);
        }

        /**
         * Copies every other field unchanged, including revision and change, so the copy does not
         * outrank the original in newerThan.
         */
        Note pin(boolean pinned) {
            return new Note(id, created, body, revision, change, pinned, image, repeat);
        }

        Note repeat(int repeat) {
            return new Note(id, created, body, revision, change, pinned, image, repeat);
        }

        /**
         * Higher revision wins; on equal revisions the lexicographically larger change string
         * wins, e.g. revision 5 with change "b" is newer than revision 5 with "a", and identical
         * pairs are newer in neither direction.
         */
        boolean newerThan(Note other) {
            return revision > other.revision
                    || revision == other.revision && change.compareTo(other.change) > 0;
        }

        /**
         * Creates a local note with a random UUID id and the current wall-clock time in
         * milliseconds as created.
         */
        static Note create(String body) {
            return new Note(UUID.randomUUID().toString(), System.currentTimeMillis(), body);
        }
    }

    /**
     * A trashed repeating note waiting to come back; paused is derived, true exactly when pausedAt
     * is positive, so a stored pausedAt of 0 means running.
     */
    static final class ScheduledRepeat {
        final Note note;
        final long due;
        final boolean paused;
        final long pausedAt;

        ScheduledRepeat(Note note, long due, long pausedAt) {
            this.note = note;
            this.due = due;
            this.paused = pausedAt > 0;
            this.pausedAt = pausedAt;
        }
    }

    /**
     * A tombstone that still carries note metadata; project is the id of the removed project the
     * note left with, or empty when the marker has none.
     */
    static final class TrashedNote {
        final Note note;
        final long removed;
        final String project;

        TrashedNote(Note note, long removed, String project) {
            this.note = note;
            this.removed = removed;
            this.project = project;
        }
    }

    /**
     * Progress of one queued recording keyed by its id; recordingStatus only ever lets phase
     * increase.
     */
    static final class RecordingStatus {
        final String id;
        final long created;
        final int phase;

        RecordingStatus(String id, long created, int phase) {
            this.id = id;
            this.created = created;
            this.phase = phase;
        }
    }

    /**
     * Callback that emptyTrash invokes with the purged ids before erasing anything locally; if it
     * throws, the local trash stays as it was.
     */
    interface PurgePublisher {
        void publish(List<String> ids) throws Exception;
    }

    /**
     * Returns a mutable list of live notes; entries whose id has a tombstone are dropped, and if
     * any were dropped the file is rewritten at once, which is how moveToTrash and
     * finishProjectMoves purge trashed notes from the notes file.
     */
    synchronized List<Note> read() throws Exception {
        byte[] plain = readEncrypted(notes);
        // No notes file yet yields an empty list rather than an error.
        if (plain == null) return new ArrayList<>();
        try {
            JSONArray array = new JSONArray(new String(plain, StandardCharsets.UTF_8));
            List<Note> result = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                String id = object.getString("id");
                if (!isDeleted(id)) result.add(readNote(id, object));
            }
            if (result.size() != array.length()) write(result);
            return result;
        } finally {
            // The decrypted JSON is zeroed after parsing; only the Note strings remain in memory.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Serialises in list order, skipping tombstoned ids again so a stale list from a caller cannot
     * bring a deleted note back.
     */
    synchronized void write(List<Note> source) throws Exception {
        JSONArray array = new JSONArray();
        for (Note note : source) if (!isDeleted(note.id)) array.put(writeNote(note));
        writeEncrypted(notes, array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the note with the same id in place, keeping its position, or appends it; a
     * tombstoned id is never appended, so the returned list then comes back without the note.
     */
    synchronized List<Note> put(Note note) throws Exception {
        List<Note> current = read();
        for (int index = 0; index < current.size(); index++) {
            if (current.get(index).id.equals(note.id)) {
                current.set(index, note);
                write(current);
                return current;
            }
        }
        if (!isDeleted(note.id)) {
            current.add(note);
            write(current);
        }
        return current;
    }

    synchronized List<Note> setPin(String id, boolean pinned) throws Exception {
        return updateNote(id, existing ->
                existing.pinned == pinned ? existing : existing.pin(pinned));
    }

    /**
     * Applies one note received from account sync as JSON: a deleted flag trashes the local copy
     * or leaves a bare tombstone, otherwise the payload is validated and stored under a fresh
     * local version.
     */
    synchronized void applyAccountNote(JSONObject object) throws Exception {
        String id = object.getString("id");
        Note current = null;
        for (Note note : read()) if (id.equals(note.id)) {
            current = note;
            break;
        }
        if (object.optBoolean("deleted")) {
            // Passes shared=false so the deletion is not queued for publishing; with no local
            // note, a one-byte tombstone of value 0 still blocks a later arrival of the same id.
            if (current != null) moveToTrash(current, false);
            else if (!isDeleted(id)) writeDeletion(id, new byte[] {0});
            return;
        }
        // A note already tombstoned here stays deleted even if the remote side still sends it.
        if (isDeleted(id)) return;
        String body = object.getString("body");
        long created = object.getLong("created");
        int repeat = object.optInt("repeat");
        // All range checks run before anything is written, so a rejected payload leaves local
        // state untouched; repeat must lie in 0 to 8 and the body must be non-blank and at most
        // 32,000 chars.
        if (body.trim().isEmpty() || body.length() > 32_000 || created < 0
                || created > 253_402_300_799_999L || repeat < 0 || repeat > 8)
            throw new IOException("Invalid synchronized note");
        boolean image = object.optBoolean("image");
        // A note may not switch between text and photo, because whether its image files exist
        // follows that flag.
        if (current != null && image != current.image)
            throw new IOException("Unexpected note type");
        // Only a first arrival brings the photo into storage; updates of an existing photo note
        // keep the stored image and thumbnail.
        if (image && current == null) {
            byte[] original = Base64.decode(object.getString("photo"), Base64.NO_WRAP);
            try {
                // The decoded photo must be non-empty and within NotesImages.PHOTO_LIMIT;
                // writeImage stores it with a thumbnail built from it.
                if (original.length == 0 || original.length > NotesImages.PHOTO_LIMIT)
                    throw new IOException("Invalid synchronized photo");
                writeImage(id, original, NotesImages.thumbnail(original));
            } finally {
                Arrays.fill(original, (byte) 0);
            }
        }
        // The revision is the larger of now and the old revision plus one, so it always climbs:
        // old 1000 with a clock reading 900 gives 1001. The change token is a dashless random
        // UUID, 32 lowercase hex chars, the form backupNote accepts.
        put(new Note(id, created, body, Math.max(System.currentTimeMillis(),
                (current == null ? 0 : current.revision) + 1),
                UUID.randomUUID().toString().replace("-", ""),
                object.optBoolean("pinned"), image, repeat));
    }

    /**
     * Applies update to the note with the given id and writes only when the operator returns a
     * different instance, so returning the same object means no change; an unknown id leaves the
     * file unwritten. Its callers hold the store lock.
     */
    private List<Note> updateNote(String id, UnaryOperator<Note> update)
            throws Exception {
        List<Note> source = read();
        for (int index = 0; index < source.size(); index++) {
            Note current = source.get(index);
            if (!current.id.equals(id)) continue;
            Note replacement = update.apply(current);
            if (replacement != current) {
                source.set(index, replacement);
                write(source);
            }
            break;
        }
        return source;
    }

    /**
     * Sets or clears a note's agenda rule: a positive interval stores an encoded NotesAgenda,
     * otherwise NotesAgenda.OFF is stored rather than the key being removed.
     */
    synchronized List<Note> setAgenda(String id, String text, int interval) throws Exception {
        Map<String, String> source = readAgenda();
        NotesAgenda current = NotesAgenda.read(source.get(id));
        String value = NotesAgenda.OFF;
        if (interval > 0) {
            // Keeps the existing start date when the interval is unchanged, e.g. 7 to 7 only
            // updates the text, while 7 to 14 restarts from today.
            LocalDate start = current != null && current.interval == interval
                    ? current.start : LocalDate.now();
            value = new NotesAgenda(start, interval, text).encode();
        }
        // Map.put returns the previous value, so the file is rewritten only when the stored rule
        // actually differs.
        if (!value.equals(source.put(id, value))) writeAgenda(source);
        // A note with an agenda rule loses its trash repeat, and switching the rule on also unpins
        // it; updateNote writes only if either change applied.
        return updateNote(id, note -> {
            if (note.repeat != 0) note = note.repeat(0);
            return interval > 0 && note.pinned ? note.pin(false) : note;
        });
    }

    /**
     * Reads the map of note id to encoded agenda rule; a missing file yields an empty map.
     */
    synchronized Map<String, String> readAgenda() throws Exception {
        Map<String, String> result = new HashMap<>();
        byte[] plain = readEncrypted(agenda);
        if (plain == null) return result;
        try {
            JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, object.getString(key));
            }
            return result;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized void writeAgenda(Map<String, String> source) throws Exception {
        writeEncrypted(agenda, new JSONObject(source).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads completed tasks as key to completion value; two stored forms are accepted, a JSON
     * array of keys, each mapped to 0, or an object of key to long.
     */
    synchronized Map<String, Long> readCompletedTasks() throws Exception {
        Map<String, Long> result = new HashMap<>();
        byte[] plain = readEncrypted(taskStatus);
        if (plain == null) return result;
        try {
            String text = new String(plain, StandardCharsets.UTF_8);
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int index = 0; index < array.length(); index++)
                    result.put(array.getString(index), 0L);
            } else {
                JSONObject object = new JSONObject(text);
                Iterator<String> ids = object.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    result.put(id, object.getLong(id));
                }
            }
            return result;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * A null completedAt removes the key; the map is always written in object form, so an
     * array-form file is converted by the first change.
     */
    synchronized Map<String, Long> setTaskComplete(String id, Long completedAt) throws Exception {
        Map<String, Long> map = readCompletedTasks();
        if (completedAt != null) map.put(id, completedAt);
        else map.remove(id);
        writeEncrypted(taskStatus, new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8));
        return map;
    }

    /**
     * Required fields are created and body; the rest fall back to org.json defaults: revision 0,
     * change "", unpinned, no image, repeat 0.
     */
    private static Note readNote(String id, JSONObject object) throws Exception {
        return new Note(id, object.getLong("created"), object.getString("body"),
                object.optLong("revision"), object.optString("change"), object.optBoolean("pinned"),
                object.optBoolean("image"), object.optInt("repeat"));
    }

    /**
     * The image and repeat keys are written only when set, so their absence reads back through
     * readNote as false and 0.
     */
    private static JSONObject writeNote(Note note) throws Exception {
        JSONObject object = new JSONObject()
                .put("id", note.id)
                .put("created", note.created)
                .put("body", note.body)
                .put("revision", note.revision)
                .put("change", note.change)
                .put("pinned", note.pinned);
        if (note.image) object.put("image", true);
        if (note.repeat > 0) object.put("repeat", note.repeat);
        return object;
    }

    /**
     * A missing board file yields a new empty NotesBoardLayout instead of failing.
     */
    synchronized NotesBoardLayout readBoard() throws Exception {
        byte[] plain = readEncrypted(board);
        if (plain == null) return new NotesBoardLayout();
        try {
            return NotesBoardLayout.read(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized void writeBoard(NotesBoardLayout source) throws Exception {
        saveBoard(source);
    }

    synchronized void saveBoard(NotesBoardLayout source) throws Exception {
        writeEncrypted(board, source.write().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the board with sharing state present, creating and saving it on first use so later
     * syncs see the same shared state.
     */
    synchronized NotesBoardLayout boardForSync() throws Exception {
        NotesBoardLayout source = readBoard();
        if (source.shared == null) {
            source.initializeSharing();
            saveBoard(source);
        }
        return source;
    }

    /**
     * Merges incoming shared board state; shared projects are shown and the layout saved only when
     * merge reports a change.
     */
    synchronized NotesBoardLayout receiveBoard(NotesSharedBoard incoming) throws Exception {
        NotesBoardLayout source = boardForSync();
        if (source.shared.merge(incoming)) {
            source.showSharedProjects();
            saveBoard(source);
        }
        return source;
    }

    /**
     * Clears the pending payload only when it equals what was sent, so anything queued after that
     * send stays pending.
     */
    synchronized void markBoardSent(String sent) throws Exception {
        NotesBoardLayout source = readBoard();
        if (!sent.equals(source.pending)) return;
        source.pending = "";
        saveBoard(source);
    }

    /**
     * initializeSharing runs before the staged set is used; the board is saved only when addAll
     * reports at least one new id.
     */
    synchronized void markProjectNotesStaged(Set<String> noteIds) throws Exception {
        NotesBoardLayout source = readBoard();
        source.initializeSharing();
        if (source.stagedNotes.addAll(noteIds)) saveBoard(source);
    }

    /**
     * UUID.fromString turns the id into canonical lowercase text and throws for a non-UUID id, so
     * image file names are always a UUID plus .enc or .thumb.
     */
    private AtomicFile imageFile(String id, boolean preview) {
        return new AtomicFile(new File(images, UUID.fromString(id) + (preview ? ".thumb" : ".enc")));
    }

    /**
     * The .sent file's existence is the receipt; its encrypted content is never read back.
     */
    private AtomicFile photoReceipt(String id) {
        return new AtomicFile(new File(images, UUID.fromString(id) + ".sent"));
    }

    synchronized boolean photoSent(String id) {
        return photoReceipt(id).getBaseFile().isFile();
    }

    /**
     * Records a receipt only for a live note whose full image is on disk and that has none yet.
     */
    synchronized void markPhotoSent(String id) throws Exception {
        if (!isDeleted(id) && imageFile(id, false).getBaseFile().isFile() && !photoSent(id))
            writeEncrypted(photoReceipt(id), new byte[] {1});
    }

    /**
     * Stores a photo from the sync side without replacing an existing full image; if only the
     * thumbnail is missing it is filled in. markPhotoSent then records the receipt under its usual
     * conditions.
     */
    synchronized void receivePhoto(String id, byte[] image, byte[] preview) throws Exception {
        if (isDeleted(id)) return;
        if (!imageFile(id, false).getBaseFile().exists()) writeImage(id, image, preview);
        else if (!imageFile(id, true).getBaseFile().exists())
            writeEncrypted(imageFile(id, true), preview);
        markPhotoSent(id);
    }

    synchronized byte[] readImage(String id, boolean preview) throws Exception {
        return readEncrypted(imageFile(id, preview));
    }

    /**
     * Writes the full image and thumbnail as a pair; writeEncrypted zeroes both arrays, so callers
     * lose their contents. If either write fails, removeImage deletes image, thumbnail and receipt
     * so no half pair is left.
     */
    synchronized void writeImage(String id, byte[] image, byte[] preview) throws Exception {
        // mkdirs can fail when the directory appeared in the meantime, so isDirectory is checked
        // again before giving up.
        if (!images.isDirectory() && !images.mkdirs() && !images.isDirectory())
            throw new IOException("Image directory unavailable");
        try {
            writeEncrypted(imageFile(id, false), image);
            writeEncrypted(imageFile(id, true), preview);
        } catch (Exception exception) {
            removeImage(id);
            throw exception;
        }
    }

    /**
     * Duplicates both image files of oldId under newId, as restore needs; a missing full image or
     * thumbnail aborts before anything is written.
     */
    synchronized void copyImage(String oldId, String newId) throws Exception {
        byte[] image = readImage(oldId, false);
        if (image == null) throw new IOException("Image unavailable");
        try {
            byte[] preview = readImage(oldId, true);
            if (preview == null) throw new IOException("Thumbnail unavailable");
            try {
                writeImage(newId, image, preview);
            } finally {
                Arrays.fill(preview, (byte) 0);
            }
        } finally {
            Arrays.fill(image, (byte) 0);
        }
    }

    /**
     * Deletes full image, thumbnail and receipt, each attempted on its own, so partial sets are
     * removed too.
     */
    synchronized void removeImage(String id) {
        imageFile(id, false).delete();
        imageFile(id, true).delete();
        photoReceipt(id).delete();
    }

    /**
     * Unlike the note methods, the sync settings accessors are not synchronized; each only
     * decrypts or encrypts one whole file.
     */
    byte[] readSyncSettings() throws Exception {
        return readEncrypted(syncSettings);
    }

    /**
     * True once the notes or board file, or the tombstone or repeat directory, exists, even if
     * that directory is empty.
     */
    boolean hasExistingCollection() {
        return notes.getBaseFile().isFile() || board.getBaseFile().isFile()
                || deleted.isDirectory() || repeats.isDirectory();
    }

    /**
     * Decrypts or encrypts any caller-chosen file with the same key and layout; writeAccount
     * zeroes the value array it is given.
     */
    byte[] readAccount(File file) throws Exception {
        return readEncrypted(new AtomicFile(file));
    }

    void writeAccount(File file, byte[] value) throws Exception {
        writeEncrypted(new AtomicFile(file), value);
    }

    void writeSyncSettings(byte[] value) throws Exception {
        writeEncrypted(syncSettings, value);
    }

    /**
     * Same encrypted layout for queued recording files; writeQueuedRecording also zeroes its
     * input.
     */
    byte[] readQueuedRecording(File file) throws Exception {
        return readEncrypted(new AtomicFile(file));
    }

    void writeQueuedRecording(File file, byte[] value) throws Exception {
        writeEncrypted(new AtomicFile(file), value);
    }

    /**
     * Lists statuses from files named by exactly 36 hex or dash characters, skipping tombstoned
     * ids; a missing directory gives an empty list.
     */
    synchronized List<RecordingStatus> recordings() throws Exception {
        List<RecordingStatus> result = new ArrayList<>();
        File[] files = recordingStatus.listFiles((directory, name) ->
                name.matches("[0-9a-f-]{36}"));
        if (files == null) return result;
        for (File file : files) {
            RecordingStatus status = readRecordingStatus(file.getName());
            if (status != null && !isDeleted(status.id)) result.add(status);
        }
        return result;
    }

    /**
     * Returns null when the status file is absent; the id is used as the file name as given.
     */
    private RecordingStatus readRecordingStatus(String id) throws Exception {
        byte[] plain = readEncrypted(new AtomicFile(new File(recordingStatus, id)));
        if (plain == null) return null;
        try {
            JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            return new RecordingStatus(id, object.getLong("created"), object.getInt("phase"));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Stores recording progress that only moves forward: with no record only phase 0 is accepted,
     * and later calls must raise the phase, e.g. current 2 ignores 1 or 2 and accepts 3. The first
     * created time is kept.
     */
    synchronized void recordingStatus(String id, long created, int phase) throws Exception {
        // Canonicalising maps differently cased spellings of one id to a single file.
        String canonical = UUID.fromString(id).toString();
        RecordingStatus current = readRecordingStatus(canonical);
        if ((current == null && phase != 0) || (current != null && current.phase >= phase)) return;
        if (!recordingStatus.isDirectory() && !recordingStatus.mkdirs()
                && !recordingStatus.isDirectory())
            throw new IOException("Opnamestatus kan niet worden opgeslagen");
        JSONObject object = new JSONObject()
                .put("created", current == null ? created : current.created)
                .put("phase", phase);
        writeEncrypted(new AtomicFile(new File(recordingStatus, canonical)),
                object.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Canonicalises the id the same way as the write so the same file is deleted.
     */
    synchronized void clearRecordingStatus(String id) {
        new AtomicFile(new File(recordingStatus, UUID.fromString(id).toString())).delete();
    }

    /**
     * A note counts as deleted as long as its tombstone file exists, whatever it contains; the
     * check only tests for the file.
     */
    boolean isDeleted(String id) {
        return marker(id).getBaseFile().isFile();
    }

    /**
     * Tombstones the note, first byte 1 when the deletion should be published, then drops its
     * image only if the tombstone is bare and no repeat is scheduled; a trash marker written
     * earlier stays because writeDeletion never overwrites.
     */
    synchronized List<Note> delete(String id, boolean sendDeletion) throws Exception {
        List<Note> remaining = markDeleted(id, new byte[] {(byte) (sendDeletion ? 1 : 0)});
        if (imageFile(id, false).getBaseFile().isFile()) {
            byte[] marker = readEncrypted(marker(id));
            try {
                // A tombstone longer than one byte is a trash copy that still needs the image, and
                // a repeat file needs it to restore the note.
                if (marker == null || marker.length > 1
                        || repeatFile(id).getBaseFile().isFile()) return remaining;
                removeImage(id);
            } finally {
                if (marker != null) Arrays.fill(marker, (byte) 0);
            }
        }
        return remaining;
    }

    /**
     * Trashes a note with the current time as its removal time.
     */
    synchronized List<Note> moveToTrash(Note note, boolean shared) throws Exception {
        return moveToTrash(note, shared, System.currentTimeMillis());
    }

    /**
     * Schedules a trash repeat when the note has one, is not yet deleted and has no agenda rule,
     * then writes the trash marker; the final read() drops the note from the notes file.
     */
    synchronized List<Note> moveToTrash(Note note, boolean shared, long removed)
            throws Exception {
        if (note.repeat > 0 && !isDeleted(note.id) && NotesAgenda.read(readAgenda().get(note.id)) == null) {
            if (!repeats.isDirectory() && !repeats.mkdirs() && !repeats.isDirectory())
                throw new IOException("Herhaling kan niet worden ingepland");
            // The due time comes from NotesRepeat.due with the removal time and device time zone;
            // the repeat file holds the full note JSON plus due, so the note can return even after
            // its trash copy is erased.
            long due = NotesRepeat.due(removed, note.repeat, ZoneId.systemDefault());
            writeEncrypted(repeatFile(note.id), writeNote(note).put("due", due)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        writeTrashMarker(note, shared, removed, "");
        return read();
    }

    /**
     * Trashes every live note whose project has a nonzero removal time, putting that time and the
     * project id in the marker; returns whether any note moved.
     */
    synchronized boolean finishProjectMoves(NotesBoardLayout source, boolean sendDeletion)
            throws Exception {
        boolean moved = false;
        for (Note note : read()) {
            NotesBoardLayout.Project project = source.projects.get(
                    source.membership.get(note.id));
            // Notes without membership, or in a project still active, are skipped.
            if (project == null || project.removed == 0) continue;
            writeTrashMarker(note, sendDeletion, project.removed, project.id);
            moved = true;
        }
        // writeTrashMarker does not touch the notes file, so this read() purges the newly
        // tombstoned notes from it.
        if (moved) read();
        return moved;
    }

    /**
     * Marker layout: byte 0 is the publish flag, 1 when shared, followed by the note JSON with
     * removed and, when nonempty, project; a 100-byte JSON yields a 101-byte marker.
     */
    private void writeTrashMarker(Note note, boolean shared, long removed, String project)
            throws Exception {
        JSONObject object = writeNote(note).put("removed", removed);
        if (!project.isEmpty()) object.put("project", project);
        byte[] metadata = object.toString().getBytes(StandardCharsets.UTF_8);
        byte[] marker = new byte[metadata.length + 1];
        marker[0] = (byte) (shared ? 1 : 0);
        System.arraycopy(metadata, 0, marker, 1, metadata.length);
        // The JSON bytes are zeroed once copied; writeDeletion zeroes the marker as well.
        Arrays.fill(metadata, (byte) 0);
        writeDeletion(note.id, marker);
    }

    /**
     * Tombstones then rereads, so the returned list lacks id and the notes file is rewritten
     * without it.
     */
    private List<Note> markDeleted(String id, byte[] marker) throws Exception {
        writeDeletion(id, marker);
        return read();
    }

    /**
     * Creates a tombstone only if none exists; an existing one, bare or carrying trash data, is
     * never overwritten. The marker array is zeroed on every path, including the early return.
     */
    private void writeDeletion(String id, byte[] marker) throws Exception {
        AtomicFile tombstone = marker(id);
        try {
            if (tombstone.getBaseFile().isFile()) return;
            if (!deleted.isDirectory() && !deleted.mkdirs() && !deleted.isDirectory())
                throw new IOException("Verwijdering kan niet worden opgeslagen");
            writeEncrypted(tombstone, marker);
        } finally {
            Arrays.fill(marker, (byte) 0);
        }
    }

    /**
     * Lowercase canonical UUID text; names with any prefix or suffix, such as temporary files,
     * fail the match and are ignored by the scans.
     */
    private static final String NOTE_ID = "[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}";

    /**
     * listFiles returns null when the directory does not exist, which every caller treats as no
     * markers.
     */
    private File[] deletionMarkers() {
        return deleted.listFiles((directory, name) -> name.matches(NOTE_ID));
    }

    /**
     * Ids whose tombstone still has the publish flag set; markers that vanish between listing and
     * reading are skipped.
     */
    synchronized List<String> pendingDeletions() throws Exception {
        List<String> ids = new ArrayList<>();
        File[] markers = deletionMarkers();
        if (markers == null) return ids;
        for (File file : markers) {
            byte[] marker = readEncrypted(new AtomicFile(file));
            if (marker == null) continue;
            try {
                if (marker.length > 0 && marker[0] == 1) ids.add(file.getName());
            } finally {
                Arrays.fill(marker, (byte) 0);
            }
        }
        return ids;
    }

    /**
     * Clears the publish flag and keeps any trash metadata after it; with no tombstone at all, a
     * bare tombstone of value 0 is created.
     */
    synchronized void deletionSent(String id) throws Exception {
        AtomicFile file = marker(id);
        byte[] marker = readEncrypted(file);
        if (marker == null || marker.length == 0) marker = new byte[] {0};
        marker[0] = 0;
        writeEncrypted(file, marker);
    }

    /**
     * Reads trash from tombstones carrying metadata: any removed at or before expiresBefore is
     * erased down to its flag byte, the rest come back sorted newest removal first. Bare
     * tombstones are skipped.
     */
    synchronized List<TrashedNote> readTrash(long expiresBefore) throws Exception {
        List<TrashedNote> trashed = new ArrayList<>();
        File[] markers = deletionMarkers();
        if (markers == null) return trashed;
        for (File file : markers) {
            byte[] marker = readEncrypted(new AtomicFile(file));
            if (marker == null) continue;
            try {
                if (marker.length <= 1) continue;
                JSONObject object = new JSONObject(new String(
                        marker, 1, marker.length - 1, StandardCharsets.UTF_8));
                long removed = object.getLong("removed");
                if (removed <= expiresBefore) {
                    // Erasing keeps the tombstone, so the note stays deleted and its publish flag
                    // survives.
                    eraseTrashCopy(file.getName(), new AtomicFile(file), marker, object);
                } else {
                    trashed.add(new TrashedNote(readNote(file.getName(), object), removed,
                            object.optString("project")));
                }
            } finally {
                Arrays.fill(marker, (byte) 0);
            }
        }
        trashed.sort(Comparator.comparingLong(
                (TrashedNote note) -> note.removed).reversed());
        return trashed;
    }

    /**
     * Purges all trash: pending project moves are completed first, then removed project ids and
     * trashed note ids are gathered. The publisher sees the full list before any local erase, so a
     * throwing publisher leaves everything in place. Returns the purged ids, empty when nothing
     * was trashed.
     */
    synchronized List<String> emptyTrash(boolean shared, PurgePublisher publisher)
            throws Exception {
        NotesBoardLayout source = readBoard();
        finishProjectMoves(source, shared);
        // With expiresBefore 0, only markers whose removal time is 0 or less are erased while
        // reading, so the other entries are all returned.
        List<TrashedNote> trashed = readTrash(0);
        Set<String> trashedProjects = new HashSet<>();
        for (NotesBoardLayout.Project project : source.projects.values())
            if (project.removed > 0) trashedProjects.add(project.id);
        List<String> purged = new ArrayList<>(trashedProjects);
        for (TrashedNote entry : trashed) purged.add(entry.note.id);
        if (purged.isEmpty()) return purged;
        if (publisher != null) publisher.publish(purged);
        for (TrashedNote entry : trashed) emptyTrashEntry(entry.note.id);
        // Projects with a removal time are dropped together with every membership pointing at
        // them, then the board is saved.
        if (!trashedProjects.isEmpty()) {
            source.projects.keySet().removeAll(trashedProjects);
            source.membership.values().removeIf(trashedProjects::contains);
            writeBoard(source);
        }
        return purged;
    }

    /**
     * Reduces one entry to a bare tombstone: the repeat file goes first, so eraseTrashCopy's
     * repeat check no longer keeps the image, and a bare tombstone just has its image files
     * removed. With no tombstone nothing more happens.
     */
    synchronized void emptyTrashEntry(String id) throws Exception {
        repeatFile(id).delete();
        AtomicFile file = marker(id);
        byte[] marker = readEncrypted(file);
        if (marker == null) return;
        try {
            if (marker.length <= 1) {
                removeImage(id);
                return;
            }
            eraseTrashCopy(id, file, marker, new JSONObject(new String(
                    marker, 1, marker.length - 1, StandardCharsets.UTF_8)));
        } finally {
            Arrays.fill(marker, (byte) 0);
        }
    }

    /**
     * Drops the image files when the trash copy was a photo note with no repeat pending, then
     * rewrites the marker as its single flag byte.
     */
    private void eraseTrashCopy(String id, AtomicFile file, byte[] marker, JSONObject object)
            throws Exception {
        if (object.optBoolean("image") && !repeatFile(id).getBaseFile().isFile()) removeImage(id);
        writeEncrypted(file, new byte[] {marker[0]});
    }

    /**
     * Same canonical UUID naming as tombstones, so a repeat file and its tombstone share a file
     * name.
     */
    private AtomicFile repeatFile(String id) {
        return new AtomicFile(new File(repeats, UUID.fromString(id).toString()));
    }

    private File[] repeatFiles() {
        return repeats.listFiles((directory, name) -> name.matches(NOTE_ID));
    }

    /**
     * Returns null when the file is gone; callers then skip the entry.
     */
    private JSONObject readRepeat(File file) throws Exception {
        byte[] plain = readEncrypted(new AtomicFile(file));
        if (plain == null) return null;
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Lists repeats only for tombstoned ids, sorted running before paused, since false orders
     * before true, then earliest due first.
     */
    synchronized List<ScheduledRepeat> scheduledRepeats() throws Exception {
        List<ScheduledRepeat> results = new ArrayList<>();
        File[] files = repeatFiles();
        if (files == null) return results;
        for (File file : files) {
            String id = file.getName();
            if (!isDeleted(id)) continue;
            JSONObject object = readRepeat(file);
            if (object != null)
                results.add(new ScheduledRepeat(readNote(id, object),
                        object.getLong("due"), object.optLong("pausedAt")));
        }
        results.sort(Comparator.<ScheduledRepeat, Boolean>comparing(entry -> entry.paused)
                .thenComparingLong(entry -> entry.due));
        return results;
    }

    /**
     * Updates a trashed note's repeat timing: due 0 cancels the repeat by deleting its file, and
     * unchanged due and pausedAt skip the write. Ignored unless the note is tombstoned.
     */
    synchronized void liveRepeatTiming(Note note, long due, long pausedAt) throws Exception {
        if (!isDeleted(note.id)) return;
        AtomicFile file = repeatFile(note.id);
        JSONObject existing = readRepeat(file.getBaseFile());
        if (due == 0) {
            if (existing != null) file.delete();
            return;
        }
        if (existing != null && existing.optLong("due") == due
                && existing.optLong("pausedAt") == pausedAt) return;
        if (!repeats.isDirectory() && !repeats.mkdirs() && !repeats.isDirectory())
            throw new IOException("Herhaling kan niet worden opgeslagen");
        writeEncrypted(file, writeNote(note).put("due", due).put("pausedAt", pausedAt)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when no live settings file exists.
     */
    synchronized JSONObject readLive() throws Exception {
        byte[] plain = readEncrypted(liveSettings);
        if (plain == null) return null;
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized void writeLive(JSONObject settings) throws Exception {
        byte[] plain = settings.toString().getBytes(StandardCharsets.UTF_8);
        try {
            writeEncrypted(liveSettings, plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Pausing stores the current time; resuming moves due forward by the time spent paused.
     * Example: due 10:00, paused 9:40, resumed 12:00 gives due 12:20; a pause after the due time
     * leaves 0 remaining, so due becomes now. Calls matching the current state write nothing.
     */
    synchronized void setRepeatPaused(String id, boolean paused) throws Exception {
        if (!isDeleted(id)) return;
        AtomicFile file = repeatFile(id);
        JSONObject object = readRepeat(file.getBaseFile());
        if (object == null) return;
        long pausedAt = object.optLong("pausedAt");
        long now = System.currentTimeMillis();
        if (paused && pausedAt <= 0) object.put("pausedAt", now);
        else if (!paused && pausedAt > 0) {
            object.put("due", now + Math.max(0, object.getLong("due") - pausedAt));
            object.remove("pausedAt");
        } else return;
        writeEncrypted(file, object.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Earliest due time among running repeats of tombstoned notes, or Long.MAX_VALUE when there
     * are none.
     */
    synchronized long nextRepeat() throws Exception {
        long due = Long.MAX_VALUE;
        File[] files = repeatFiles();
        if (files == null) return due;
        for (File file : files) {
            if (!isDeleted(file.getName())) continue;
            JSONObject object = readRepeat(file);
            if (object != null && object.optLong("pausedAt") <= 0)
                due = Math.min(due, object.getLong("due"));
        }
        return due;
    }

    /**
     * Repeat files without a tombstone are deleted outright; due, unpaused ones are restored under
     * restoreId and then erased from trash. Returns whether any note came back.
     */
    synchronized boolean returnDueNotes(long now) throws Exception {
        File[] files = repeatFiles();
        if (files == null) return false;
        boolean returned = false;
        for (File file : files) {
            String id = file.getName();
            if (!isDeleted(id)) {
                new AtomicFile(file).delete();
                continue;
            }
            JSONObject object = readRepeat(file);
            if (object == null || object.optLong("pausedAt") > 0 || object.getLong("due") > now)
                continue;
            String restoreId = restoreId(id);
            // Restore ids derive from the original id, so a repeated restore returns the existing copy.
            if (!isDeleted(restoreId)) restore(readNote(id, object), now);
            // The restore, including its image copy, finishes before emptyTrashEntry removes the
            // repeat file and possibly the image.
            emptyTrashEntry(id);
            returned = true;
        }
        return returned;
    }

    /**
     * Name-based UUID from the prefixed id, so the same source id always maps to the same restored
     * id.
     */
    static String restoreId(String id) {
        return UUID.nameUUIDFromBytes(
                ("restore:" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Restores a copy under the derived id: an existing live copy is returned unchanged, and a
     * tombstoned copy makes it throw. The copy gets revision now and its own id without dashes as
     * change token.
     */
    synchronized Note restore(Note source, long created) throws Exception {
        String returnedId = restoreId(source.id);
        for (Note existing : read()) if (existing.id.equals(returnedId)) return existing;
        if (isDeleted(returnedId)) throw new IOException("Notitie is al verwijderd");
        long now = System.currentTimeMillis();
        Note restored = new Note(returnedId, created, source.body, now,
                returnedId.replace("-", ""), source.pinned, source.image, source.repeat);
        // The image is copied before put, so the note is stored only once its image files exist.
        if (source.image) copyImage(source.id, returnedId);
        put(restored);
        return restored;
    }

    synchronized void exportBackup(Context context, NotesBackup.Entries entries) throws Exception {
        exportBackup(context, entries, false);
    }

    /**
     * Account backups add photos passed through NotesImages.share, plus an account-state entry
     * holding completed tasks and agenda rules.
     */
    synchronized void exportAccountBackup(Context context, NotesBackup.Entries entries) throws Exception {
        exportBackup(context, entries, true);
        JSONObject extras = new JSONObject()
                .put("tasks", new JSONObject(readCompletedTasks()))
                .put("agenda", new JSONObject(readAgenda()));
        backupJson(entries, "account-state", extras.toString());
    }

    /**
     * Writes entries named notes, board, settings, trash-<id>, repeat-<id>, photo-<id> and
     * preview-<id>; the images set collects each photo id once across live, trashed and repeating
     * notes.
     */
    synchronized void exportBackup(Context context, NotesBackup.Entries entries, boolean includePhotos)
            throws Exception {
        Set<String> images = new HashSet<>();
        JSONArray array = new JSONArray();
        for (Note note : read()) {
            array.put(writeNote(note));
            if (note.image) images.add(note.id);
        }
        backupJson(entries, "notes", array.toString());
        // Trash older than the configured hours is left out; 24 hours gives a cutoff 86,400,000 ms
        // before now.
        long cutoff = System.currentTimeMillis() - NotesPreferences.trashHours(context) * 3_600_000L;
        NotesBoardLayout board = readBoard();
        board.expireProjects(cutoff);
        // Shared sync state is cleared from the exported board, and projects removed before the
        // cutoff are expired from it.
        board.shared = null;
        backupJson(entries, "board", board.write().toString());
        backupJson(entries, "settings", NotesPreferences.backup(context).toString());
        File[] trashed = deletionMarkers();
        if (trashed != null) for (File file : trashed) {
            byte[] marker = readEncrypted(new AtomicFile(file));
            if (marker == null) continue;
            try {
                // Bare tombstones carry no note, so they are not exported.
                if (marker.length <= 1) continue;
                JSONObject object = new JSONObject(new String(
                        marker, 1, marker.length - 1, StandardCharsets.UTF_8));
                if (object.getLong("removed") > cutoff) {
                    backupJson(entries, "trash-" + file.getName(), object.toString());
                    if (object.optBoolean("image")) images.add(file.getName());
                }
            } finally {
                Arrays.fill(marker, (byte) 0);
            }
        }
        File[] repeatFiles = repeatFiles();
        if (repeatFiles != null) for (File file : repeatFiles) {
            // Only repeats of tombstoned notes are exported, as scheduledRepeats lists them.
            if (!isDeleted(file.getName())) continue;
            JSONObject object = readRepeat(file);
            if (object == null) continue;
            backupJson(entries, "repeat-" + file.getName(), object.toString());
            if (object.optBoolean("image")) images.add(file.getName());
        }
        for (String id : images) {
            if (includePhotos) {
                byte[] image = readImage(id, false);
                // A missing full image aborts the export here; in the other branch backupBytes
                // throws for either missing file.
                if (image == null) throw new IOException("Missing backup image");
                try {
                    NotesImages.SharedPhoto photo = NotesImages.share(image);
                    backupBytes(entries, "photo-" + id, photo.full);
                    backupBytes(entries, "preview-" + id, photo.thumbnail);
                } finally {
                    Arrays.fill(image, (byte) 0);
                }
            } else {
                backupBytes(entries, "photo-" + id, readImage(id, false));
                backupBytes(entries, "preview-" + id, readImage(id, true));
            }
        }
    }

    private static void backupJson(NotesBackup.Entries entries, String name, String value) throws Exception {
        backupBytes(entries, name, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null content aborts the export; the array is zeroed as soon as put returns, so put must copy
     * or consume it before returning.
     */
    private static void backupBytes(NotesBackup.Entries entries, String name, byte[] value) throws Exception {
        if (value == null) throw new IOException("Missing backup content");
        try {
            entries.put(name, value);
        } finally {
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Imports an encrypted backup: each decrypted entry is re-encrypted into a temporary cache
     * directory, then settings and account state are validated before restoreBackup touches live
     * data. Returns the validated settings to the caller; the temporary files are deleted in every
     * outcome.
     */
    JSONObject importBackup(Context context, DataInputStream input, char[] password)
            throws Exception {
        File temporary = Files.createTempDirectory(context.getCacheDir().toPath(), "notes-backup-")
                .toFile();
        Map<String, AtomicFile> stored = new HashMap<>();
        try {
            NotesBackup.read(input, password, (name, plain) -> {
                AtomicFile file = new AtomicFile(new File(temporary, name));
                // Each entry name may appear once; a second copy would otherwise replace earlier
                // content.
                if (stored.putIfAbsent(name, file) != null)
                    throw new IOException("Duplicate backup entry");
                writeEncrypted(file, plain);
            });
            JSONObject settings = new JSONObject(backupText(stored.get("settings")));
            NotesPreferences.validateBackup(settings);
            JSONObject extras = stored.containsKey("account-state")
                    ? new JSONObject(backupText(stored.get("account-state"))) : null;
            // Task keys must match validBackupTask with values from 0 to 3,649,637, and reminder
            // ids must be canonical UUIDs with rules NotesAgenda can read; one bad value rejects
            // the import before anything is restored.
            Map<String, Long> completed = new HashMap<>();
            Map<String, String> reminders = new HashMap<>();
            if (extras != null) {
                JSONObject tasks = extras.getJSONObject("tasks");
                JSONObject agendaRules = extras.getJSONObject("agenda");
                Iterator<String> taskKeys = tasks.keys();
                while (taskKeys.hasNext()) {
                    String key = taskKeys.next();
                    if (!validBackupTask(key)) throw new IOException("Invalid account task");
                    long value = tasks.getLong(key);
                    if (value < 0 || value > 3_649_637L)
                        throw new IOException("Invalid account task date");
                    completed.put(key, value);
                }
                Iterator<String> ids = agendaRules.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    String rule = agendaRules.getString(id);
                    if (!UUID.fromString(id).toString().equals(id)
                            || NotesAgenda.read(rule) == null)
                        throw new IOException("Invalid account reminder");
                    reminders.put(id, rule);
                }
            }
            restoreBackup(stored);
            // Imported tasks and reminders fill only keys missing locally, so local values win on
            // conflict; the lock is taken here because importBackup itself is not synchronized.
            if (extras != null) synchronized (this) {
                Map<String, Long> mergedTasks = readCompletedTasks();
                Map<String, String> mergedReminders = readAgenda();
                completed.forEach(mergedTasks::putIfAbsent);
                reminders.forEach(mergedReminders::putIfAbsent);
                writeEncrypted(taskStatus, new JSONObject(mergedTasks)
                        .toString().getBytes(StandardCharsets.UTF_8));
                writeAgenda(mergedReminders);
            }
            return settings;
        } finally {
            for (AtomicFile file : stored.values()) file.delete();
            // The directory delete succeeds only once it is empty, hence after the entry files.
            temporary.delete();
        }
    }

    /**
     * Accepts a lowercase UUID, optionally followed by a colon, a dddd-dd-dd date-shaped segment,
     * a colon and a digit from 1 to 8.
     */
    private static boolean validBackupTask(String value) {
        return value.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"
                + "(?::[0-9]{4}-[0-9]{2}-[0-9]{2}:[1-8])?");
    }

    /**
     * A missing entry, as either no map entry or no file, is reported as the same IOException.
     */
    private String backupText(AtomicFile file) throws Exception {
        if (file == null) throw new IOException("Required backup entry missing");
        byte[] plain = readEncrypted(file);
        if (plain == null) throw new IOException("Required backup entry missing");
        try {
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Validates a backup note against the id from its entry: canonical UUID equal to the object's
     * id, created and revision non-negative with revision below 9,007,199,254,740,992, body
     * non-blank and at most 32,000 chars, and a 32-char lowercase hex change once revision is
     * positive. Photo notes need photo and preview entries.
     */
    private static Note backupNote(JSONObject object, String id, Map<String, AtomicFile> stored)
            throws Exception {
        if (!UUID.fromString(id).toString().equals(id) || !object.getString("id").equals(id))
            throw new IOException("Invalid backup note identifier");
        Note note = readNote(id, object);
        if (note.created < 0 || note.body.trim().isEmpty() || note.body.length() > 32_000
                || note.revision < 0 || note.revision >= 9_007_199_254_740_992L
                || (note.revision > 0 && !note.change.matches("[0-9a-f]{32}")))
            throw new IOException("Invalid backup note");
        if (note.image && (!stored.containsKey("photo-" + id)
                || !stored.containsKey("preview-" + id)))
            throw new IOException("Missing backup image");
        return note;
    }

    /**
     * Works in two phases: every note, trash, repeat and project entry is parsed and validated
     * first, so a bad backup throws before anything local changes; then missing items are merged
     * in, never replacing local notes, tombstones or projects.
     */
    private synchronized void restoreBackup(Map<String, AtomicFile> stored) throws Exception {
        JSONArray array = new JSONArray(backupText(stored.get("notes")));
        Map<String, Note> backupNotes = new LinkedHashMap<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.getJSONObject(index);
            Note note = backupNote(object, object.getString("id"), stored);
            if (backupNotes.put(note.id, note) != null)
                throw new IOException("Duplicate backup note");
        }
        Map<String, JSONObject> trash = new HashMap<>();
        Map<String, JSONObject> repeatEntries = new HashMap<>();
        for (Map.Entry<String, AtomicFile> entry : stored.entrySet()) {
            String name = entry.getKey();
            boolean scheduled = name.startsWith("repeat-");
            if (!scheduled && !name.startsWith("trash-")) continue;
            // 7 and 6 are the lengths of the repeat- and trash- prefixes.
            String id = name.substring(scheduled ? 7 : 6);
            JSONObject object = new JSONObject(backupText(entry.getValue()));
            Note note = backupNote(object, id, stored);
            // An id may not be both a live backup note and a trash or repeat entry; repeats need a
            // nonzero repeat and positive due, trash a positive removal time.
            if (backupNotes.containsKey(id) || (scheduled ? note.repeat == 0
                    || object.getLong("due") <= 0 : object.getLong("removed") <= 0))
                throw new IOException("Invalid backup trash or repeat");
            (scheduled ? repeatEntries : trash).put(id, object);
        }
        NotesBoardLayout backupBoard = NotesBoardLayout.read(
                new JSONObject(backupText(stored.get("board"))));
        for (NotesBoardLayout.Project project : backupBoard.projects.values())
            if (!UUID.fromString(project.id).toString().equals(project.id)
                    || project.title.length() > 80)
                throw new IOException("Invalid backup project");
        List<Note> current = read();
        Set<String> currentIds = new HashSet<>();
        for (Note note : current) currentIds.add(note.id);
        // Backup notes that already exist or are tombstoned locally are not imported.
        backupNotes.values().removeIf(note -> currentIds.contains(note.id) || isDeleted(note.id));
        NotesBoardLayout board = readBoard();
        // Imported projects never replace local ones; a project is skipped when local shared state
        // lists it but the local board does not have it.
        for (NotesBoardLayout.Project imported : backupBoard.projects.values())
            if (board.shared == null || !board.shared.projects.containsKey(imported.id)
                    || board.projects.containsKey(imported.id))
                board.projects.putIfAbsent(imported.id, imported);
        Set<String> order = new HashSet<>(board.order);
        // Board order gains imported note ids in backup order, each only once.
        for (String id : backupBoard.order)
            if (backupNotes.containsKey(id) && order.add(id)) board.order.add(id);
        for (Note note : backupNotes.values()) {
            NotesBoardLayout.Project project = board.projects.get(
                    backupBoard.membership.get(note.id));
            // Membership is restored only into a project that exists after the merge and is not
            // removed, and never overrides a local assignment.
            if (project != null && project.removed == 0)
                board.membership.putIfAbsent(note.id, project.id);
            if (note.image) restoreBackupPhoto(stored, note.id);
        }
        Set<String> scheduledIds = new HashSet<>(trash.keySet());
        scheduledIds.addAll(repeatEntries.keySet());
        for (String id : scheduledIds) {
            // Ids already live or tombstoned locally keep their local state.
            if (currentIds.contains(id) || isDeleted(id)) continue;
            JSONObject repeat = repeatEntries.get(id);
            JSONObject tombstone = trash.get(id);
            if ((tombstone != null && tombstone.optBoolean("image"))
                    || (repeat != null && repeat.optBoolean("image")))
                restoreBackupPhoto(stored, id);
            if (repeat != null) {
                if (!repeats.isDirectory() && !repeats.mkdirs() && !repeats.isDirectory())
                    throw new IOException("Repeat directory unavailable");
                writeEncrypted(repeatFile(id), repeat.toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            // A repeat without a trash entry still gets a bare tombstone, because
            // scheduledRepeats, nextRepeat and returnDueNotes ignore or delete repeat files of ids
            // without one.
            if (tombstone == null) {
                writeDeletion(id, new byte[] {0});
                continue;
            }
            // Restored trash markers have the publish flag cleared.
            writeTrashMarker(readNote(id, tombstone), false, tombstone.getLong("removed"),
                    tombstone.optString("project"));
        }
        // Notes are appended last, after photos and board are in place; write still filters any
        // tombstoned id.
        writeBoard(board);
        if (!backupNotes.isEmpty()) {
            current.addAll(backupNotes.values());
            write(current);
        }
    }

    /**
     * Copies the photo and preview entries from the temporary files into image storage through
     * writeImage, which zeroes both arrays as it writes.
     */
    private void restoreBackupPhoto(Map<String, AtomicFile> stored, String id) throws Exception {
        byte[] image = readEncrypted(stored.get("photo-" + id));
        try {
            byte[] preview = readEncrypted(stored.get("preview-" + id));
            try {
                writeImage(id, image, preview);
            } finally {
                Arrays.fill(preview, (byte) 0);
            }
        } finally {
            Arrays.fill(image, (byte) 0);
        }
    }

    /**
     * Tombstone path is canonical UUID text under the deleted directory, so differently cased ids
     * share one tombstone and non-UUID ids throw.
     */
    private AtomicFile marker(String id) {
        return new AtomicFile(new File(deleted, UUID.fromString(id).toString()));
    }

    /**
     * File layout is one FORMAT byte, a 12-byte nonce, then ciphertext with a 16-byte tag, so at
     * least 29 bytes. Returns null only when no file exists at all; a failed tag check throws
     * rather than returning data.
     */
    private byte[] readEncrypted(AtomicFile file) throws Exception {
        byte[] data;
        try {
            data = file.readFully();
        } catch (FileNotFoundException missing) {
            // A FileNotFoundException while the base file exists is rethrown, so only a truly
            // absent file reads as null.
            if (file.getBaseFile().exists()) throw missing;
            return null;
        }
        if (data.length < 1 + NONCE_BYTES + 16 || data.length > MAX_BYTES || data[0] != FORMAT)
            throw new IOException("Ongeldig versleuteld bestand");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // key(false) never creates a key, so reading without one throws instead of generating a
        // key that cannot open existing files.
        cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, data, 1, NONCE_BYTES));
        byte[] header = new byte[] {FORMAT};
        cipher.updateAAD(header);
        return cipher.doFinal(data, 1 + NONCE_BYTES, data.length - 1 - NONCE_BYTES);
    }

    /**
     * Encrypts under a fresh cipher-chosen nonce and replaces the file through AtomicFile; the
     * plaintext array is zeroed in every outcome, so callers must not reuse it.
     */
    private void writeEncrypted(AtomicFile file, byte[] plain) throws Exception {
        try {
            if (plain.length > MAX_BYTES - 29) throw new IOException("Notitieopslag is vol");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] header = new byte[] {FORMAT};
            cipher.updateAAD(header);
            // The key requires randomized encryption, so the cipher generates the nonce and it is
            // read back rather than supplied.
            byte[] nonce = cipher.getIV();
            if (nonce.length != NONCE_BYTES) throw new IOException("Ongeldige versleutelingsnonce");
            byte[] cipherText = cipher.doFinal(plain);
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(header);
                stream.write(nonce);
                stream.write(cipherText);
                // Syncing before finishWrite makes the new bytes durable before AtomicFile swaps
                // them in.
                stream.getFD().sync();
                file.finishWrite(stream);
            } catch (IOException | RuntimeException exception) {
                // failWrite discards the partial new file so the previous contents remain.
                file.failWrite(stream);
                throw exception;
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Loads the AES key from the Android Keystore, generating a 256-bit GCM key without padding
     * only when create is true and none exists; synchronized so two concurrent first writes cannot
     * each generate one.
     */
    private synchronized SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(KEY_ALIAS, null);
        if (existing != null) return existing;
        if (!create) throw new IOException("Notitiesleutel ontbreekt");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
