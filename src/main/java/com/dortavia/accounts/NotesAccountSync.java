/*
 * Keeps notes in step with an account's server copy using a 43-character sync code that decodes to
 * a 32-byte AES-GCM key. configure checks the code against any stored one, has the server accept
 * its SHA-256 commitment and only then stores it; exchange needs that stored code and a logged-in
 * profile. Each exchange compares local fingerprints and server revisions with a saved cursor per
 * note ID, then pulls and decrypts the server note or encrypts and uploads the local one. The AAD
 * binds every ciphertext to account ID, note ID and revision.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class NotesAccountSync {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final NotesStore store;
    private final NotesAccount account;
    private final File keyFile;
    /**
     * Maps each note ID to the server revision last seen and the local note's fingerprint at that
     * moment.
     */
    private final File cursorFile;

    NotesAccountSync(Context context, NotesStore store, NotesAccount account) {
        this.store = store;
        this.account = account;
        keyFile = new File(context.getNoBackupFilesDir(), "sync-key.enc");
        cursorFile = new File(context.getNoBackupFilesDir(), "sync-versions.enc");
    }

    /**
     * An empty result means no code is stored, which configure treats as free to set; the byte
     * copy is zeroed once the string exists.
     */
    String readCode() throws Exception {
        byte[] stored = store.readAccount(keyFile);
        if (stored == null) return "";
        try {
            return new String(stored, StandardCharsets.US_ASCII);
        } finally {
            Arrays.fill(stored, (byte) 0);
        }
    }

    boolean hasRemoteKey() throws Exception {
        return !request(profile(), "sync", "GET", null).isNull("key");
    }

    /**
     * Rates 1 when the code is not 4 to 43 URL-safe Base64 characters or lacks a letter or digit,
     * and 2 when it passes those checks. It rates 3 only when it is 43 characters long, uses at
     * least 16 distinct characters, and ends in a character whose two low Base64 bits are zero, so
     * it encodes exactly 32 bytes with no leftover bits.
     */
    static int codeStrength(String code) {
        String value = code.trim();
        if (!value.matches("[A-Za-z0-9_-]{4,43}")
                || !value.matches(".*[A-Za-z].*")
                || !value.matches(".*[0-9].*")) return 1;
        return value.length() == 43
                && "AEIMQUYcgkosw048".indexOf(value.charAt(42)) >= 0
                && value.chars().distinct().count() >= 16 ? 3 : 2;
    }

    /**
     * Retries until a key rates 3, so the result never needs the server-side fallback in
     * configure.
     */
    String newCode() {
        String value;
        do value = account.newArchiveKey();
        while (codeStrength(value) != 3);
        return value;
    }

    /**
     * Steps run in order: decode (anything but 43 URL-safe characters fails), compare with the
     * stored code, have the server echo the commitment, then write locally, so any failure leaves
     * the stored code unchanged.
     */
    void configure(String code) throws Exception {
        String trimmed = code.trim();
        byte[] bytes = decodeKey(trimmed);
        try {
            String current = readCode();
            if (!current.isEmpty() && !current.equals(trimmed))
                throw new NotesAccount.Failure("sync_key_mismatch");
            // A weaker code is still accepted when the server already holds a commitment; the echo
            // check below must then pass.
            if (codeStrength(trimmed) != 3 && !hasRemoteKey())
                throw new NotesAccount.Failure("invalid_sync_key");
            // Only the SHA-256 digest of the key is sent, never the key bytes.
            JSONObject response = request(profile(), "sync/key", "PUT",
                    new JSONObject().put("key", commitment(bytes)));
            if (!commitment(bytes).equals(response.getString("key")))
                throw new GeneralSecurityException();
            store.writeAccount(keyFile, trimmed.getBytes(StandardCharsets.US_ASCII));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Returns false without a request when there is no profile or no stored code; otherwise true
     * only when at least one note was pulled, since uploads never set changed.
     */
    boolean exchange() throws Exception {
        JSONObject account = this.account.profile();
        if (account == null || !keyFile.isFile()) return false;
        byte[] key = decodeKey(readCode());
        try {
            JSONObject remote = request(account, "sync", "GET", null);
            if (!commitment(key).equals(remote.optString("key")))
                throw new NotesAccount.Failure("sync_key_mismatch");
            JSONObject versions = remote.getJSONObject("versions");
            byte[] saved = store.readAccount(cursorFile);
            JSONObject cursors;
            try {
                cursors = saved == null ? new JSONObject()
                        : new JSONObject(new String(saved, StandardCharsets.UTF_8));
            } finally {
                if (saved != null) Arrays.fill(saved, (byte) 0);
            }
            Map<String, NotesStore.Note> local = new LinkedHashMap<>();
            for (NotesStore.Note item : store.read()) local.put(item.id, item);
            // Local IDs come first, then IDs only the server lists, so locally deleted or remotely
            // created notes are visited too.
            Set<String> ids = new LinkedHashSet<>(local.keySet());
            versions.keys().forEachRemaining(ids::add);
            boolean changed = false;
            // At most 20 changed notes are exchanged per call; the rest waits for the next one.
            int exchanged = 0, maxExchanged = 20;
            for (String id : ids) {
                // Only canonical lowercase UUIDs pass, as IDs go into request paths and AAD; one
                // bad ID aborts the call.
                if (!UUID.fromString(id).toString().equals(id))
                    throw new IOException("Invalid note ID");
                NotesStore.Note item = local.get(id);
                JSONObject cursor = cursors.optJSONObject(id);
                String fingerprint = fingerprint(item);
                // Without a cursor a note is dirty if it exists locally or is marked deleted; with
                // one, when its fingerprint differs from the saved one.
                boolean dirty = cursor == null
                        ? item != null || store.isDeleted(id)
                        : !cursor.optString("content").equals(fingerprint);
                // An unlisted note has revision 0; a server revision below the cursor aborts the
                // whole call.
                long revision = versions.optLong(id);
                long previous = cursor == null ? 0 : cursor.getLong("revision");
                if (revision < previous)
                    throw new GeneralSecurityException("Synchronization version rolled back");
                boolean advanced = revision != previous;
                if (!dirty && !advanced) continue;
                // Only notes needing work count, so the 21st ends the call; a logout or token
                // change also stops it.
                if (++exchanged > maxExchanged || !current(account)) return changed;
                // Pulls when only the server moved, or both moved and the note exists; otherwise
                // pushes. Example: cursor 3, server 4, unchanged locally: pull. Cursor 3, server
                // 3, edited: push expecting 3, sealed as 4.
                if (!dirty || advanced && item != null) {
                    JSONObject note = request(account, "sync/" + id, "GET", null);
                    long next = note.getLong("revision");
                    if (next < revision)
                        throw new GeneralSecurityException("Synchronization version rolled back");
                    // A ciphertext from another account, note or revision fails the GCM tag check
                    // here.
                    byte[] completeBytes = open(key, aad(account, id, next),
                            Base64.decode(note.getString("cipher"), Base64.NO_WRAP));
                    JSONObject complete;
                    try {
                        complete = new JSONObject(new String(completeBytes, StandardCharsets.UTF_8));
                    } finally {
                        Arrays.fill(completeBytes, (byte) 0);
                    }
                    if (!id.equals(complete.getString("id")))
                        throw new GeneralSecurityException("Invalid note identity");
                    if (!current(account)) return changed;
                    synchronized (store) {
                        // A note edited while the request was in flight is skipped with no cursor
                        // saved, so the next call revisits it.
                        if (!fingerprint.equals(fingerprint(find(id)))) continue;
                        // A local edit conflicting with the server (deleted there or different
                        // body) is kept as a new note first; photo notes get no copy.
                        if (dirty && item != null && !item.image
                                && (complete.optBoolean("deleted")
                                || !item.body.equals(complete.optString("body")))) {
                            // The suffix is 30 characters, so bodies up to 31,969 get it and stay
                            // below 32,000; longer ones are copied unmarked.
                            String copy = item.body + (item.body.length() < 31_970
                                    ? "\n\n(Lokale versie bij conflict)" : "");
                            store.put(NotesStore.Note.create(copy));
                        }
                        store.applyAccountNote(complete);
                        // Fingerprinting the stored result makes the note clean for the next call.
                        fingerprint = fingerprint(find(id));
                        saveCursor(cursors, id, next, fingerprint);
                        changed = true;
                    }
                } else {
                    JSONObject data = item == null
                            ? new JSONObject().put("id", id).put("deleted", true)
                            : data(item);
                    if (item != null && item.image) {
                        // Only the full image from NotesImages.share is sent; all three buffers
                        // are zeroed.
                        byte[] photo = store.readImage(id, false);
                        if (photo == null) throw new IOException("Missing photo");
                        NotesImages.SharedPhoto shared = NotesImages.share(photo);
                        try {
                            data.put("photo", Base64.encodeToString(shared.full, Base64.NO_WRAP));
                        } finally {
                            Arrays.fill(shared.full, (byte) 0);
                            Arrays.fill(shared.thumbnail, (byte) 0);
                            Arrays.fill(photo, (byte) 0);
                        }
                    }
                    byte[] plain = data.toString().getBytes(StandardCharsets.UTF_8);
                    try {
                        // The request names the expected revision and seals for revision+1, and
                        // the server must answer exactly that number.
                        long next = revision + 1;
                        String cipher = Base64.encodeToString(seal(key, aad(account, id, next), plain),
                                Base64.NO_WRAP);
                        long accepted = request(account, "sync/" + id, "PUT",
                                new JSONObject().put("expected", revision).put("cipher", cipher))
                                .getLong("revision");
                        if (accepted != next) throw new IOException("Invalid synchronization version");
                        saveCursor(cursors, id, accepted, fingerprint);
                    } catch (NotesAccount.Failure exchangeFailure) {
                        // A sync_conflict leaves the cursor unchanged, so the next call sees the
                        // newer revision and pulls; other failures propagate.
                        if (!exchangeFailure.code.equals("sync_conflict")) throw exchangeFailure;
                    } finally {
                        Arrays.fill(plain, (byte) 0);
                    }
                }
            }
            return changed;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Rewrites the whole cursor file per note, so progress survives a later failure.
     */
    private void saveCursor(JSONObject cursors, String id, long revision, String content) throws Exception {
        cursors.put(id, new JSONObject().put("revision", revision).put("content", content));
        store.writeAccount(cursorFile, cursors.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Re-reads the store, so it sees changes made after exchange's snapshot; null when absent.
     */
    private NotesStore.Note find(String id) throws Exception {
        for (NotesStore.Note note : this.store.read()) if (id.equals(note.id)) return note;
        return null;
    }

    /**
     * True only while a profile exists with the same token the exchange started with.
     */
    private boolean current(JSONObject original) throws Exception {
        JSONObject current = this.account.profile();
        return current != null
                && original.getString("token").equals(current.getString("token"));
    }

    private JSONObject profile() throws Exception {
        JSONObject profile = this.account.profile();
        if (profile == null) throw new NotesAccount.Failure("login_required");
        return profile;
    }

    private static JSONObject request(JSONObject account, String path, String method,
            JSONObject body) throws Exception {
        return NotesAccount.request(path, method, account.getString("token"), body);
    }

    /**
     * Image bytes are not included, so only these fields decide whether a note counts as changed.
     */
    private static JSONObject data(NotesStore.Note note) throws Exception {
        return new JSONObject().put("id", note.id).put("body", note.body).put("created", note.created)
                .put("pinned", note.pinned).put("repeat", note.repeat).put("image", note.image);
    }

    /**
     * An absent note fingerprints as the empty string, otherwise SHA-256 of the note JSON.
     */
    private static String fingerprint(NotesStore.Note note) throws Exception {
        return note == null ? "" : commitment(data(note).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] decodeKey(String code) throws Exception {
        if (!code.matches("[A-Za-z0-9_-]{43}")) throw new NotesAccount.Failure("invalid_sync_key");
        return Base64.decode(code, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static String commitment(byte[] key) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static byte[] aad(JSONObject account, String noteId, long version) throws Exception {
        return ("NotesInbox/1/" + account.getString("id") + "/" + noteId + "/" + version)
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Output is a fresh 12-byte random nonce, then ciphertext with the 16-byte tag doFinal
     * appends.
     */
    static byte[] seal(byte[] key, byte[] aad, byte[] plaintext) throws Exception {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] ciphertext = gcm(Cipher.ENCRYPT_MODE, key, aad, nonce).doFinal(plaintext);
        byte[] sealed = Arrays.copyOf(nonce, ciphertext.length + nonce.length);
        System.arraycopy(ciphertext, 0, sealed, nonce.length, ciphertext.length);
        return sealed;
    }

    static byte[] open(byte[] key, byte[] aad, byte[] sealed) throws Exception {
        // 28 bytes is nonce plus tag, so at least one ciphertext byte is required; a wrong key,
        // AAD or altered byte makes doFinal throw.
        if (sealed.length <= 28) throw new GeneralSecurityException("Invalid encrypted note");
        return gcm(Cipher.DECRYPT_MODE, key, aad, Arrays.copyOf(sealed, 12))
                .doFinal(sealed, 12, sealed.length - 12);
    }

    private static Cipher gcm(int mode, byte[] key, byte[] aad, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher;
    }
}
