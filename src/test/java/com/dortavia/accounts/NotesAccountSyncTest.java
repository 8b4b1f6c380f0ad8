/*
 * Robolectric tests of NotesAccountSync against the account service that NotesTesting starts. Each
 * test begins signed in as a newly registered, verified account. The helpers act as a second
 * device of that account: they decode the sync code into a key, build associated data through
 * reflection on the non-public static aad method, and read or write sealed note records at
 * sync/<id> directly. The tests cover code scoring and one-time configuration, then a full
 * exchange with pushes, pulls, deletion and a conflict, and finally a refused revision rollback.
 */
package com.dortavia.accounts;

import static com.dortavia.accounts.NotesTesting.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesAccountSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotesStore store;
    private NotesAccount account;
    private NotesAccountSync sync;
    private String name;

    @Before
    public void signIn() throws Exception {
        NotesTesting.startAccounts();
        store = NotesTesting.freshStore();
        account = new NotesAccount(context, store);
        name = NotesAccountTest.newAccount(account);
        account.login(name, "geheim-1");
        sync = new NotesAccountSync(context, store, account);
    }

    private byte[] key() throws Exception {
        // The sync code is URL-safe base64 without line breaks, and its decoded bytes serve as the
        // key.
        return Base64.decode(sync.readCode(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static byte[] aad(JSONObject profile, String id, long revision) throws Exception {
        Method aad = NotesAccountSync.class.getDeclaredMethod("aad", JSONObject.class,
                String.class, long.class);
        aad.setAccessible(true);
        // Invoked with a null receiver, so aad is static. The associated data ties a record to the
        // profile, the note id and the revision.
        return (byte[]) aad.invoke(null, profile, id, revision);
    }

    /**
     * What another device of the same account reads from, or writes to, the service.
     */
    private JSONObject remote(String id) throws Exception {
        JSONObject stored = NotesAccount.request("sync/" + id, "GET",
                account.profile().getString("token"), null);
        // The associated data uses the revision stored with the record, so opening only succeeds
        // for that exact revision.
        return new JSONObject(new String(NotesAccountSync.open(key(), aad(account.profile(), id,
                stored.getLong("revision")), Base64.decode(stored.getString("cipher"),
                Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    private void pushRemote(JSONObject note, long expected) throws Exception {
        String id = note.getString("id");
        // Sealed for revision expected + 1, the revision this write creates when the service's
        // current revision matches expected.
        byte[] sealed = NotesAccountSync.seal(key(), aad(account.profile(), id, expected + 1),
                note.toString().getBytes(StandardCharsets.UTF_8));
        NotesAccount.request("sync/" + id, "PUT", account.profile().getString("token"),
                new JSONObject().put("expected", expected)
                        .put("cipher", Base64.encodeToString(sealed, Base64.NO_WRAP)));
    }

    @Test
    public void codesAreScoredAndConfiguredOnce() throws Exception {
        // Letters alone score 1 and letters with digits score 2. A generated code scores 3.
        assertEquals(1, NotesAccountSync.codeStrength("abcdefgh"));
        assertEquals(2, NotesAccountSync.codeStrength("abcd1234"));
        String code = sync.newCode();
        assertEquals(3, NotesAccountSync.codeStrength(code));
        String weak = "a".repeat(42) + "1";
        // Length alone does not raise the score: 43 characters of one letter and a digit still
        // score 2, and configure refuses it.
        assertEquals(2, NotesAccountSync.codeStrength(weak));
        assertEquals("invalid_sync_key", failure(() -> sync.configure(weak)));
        assertEquals("invalid_sync_key", failure(() -> sync.configure("te-kort-1")));
        assertFalse(sync.hasRemoteKey());
        sync.configure(code);
        assertTrue(sync.hasRemoteKey());
        assertEquals(code, sync.readCode());
        // Once a code is configured, a different code is refused with sync_key_mismatch.
        assertEquals("sync_key_mismatch", failure(() -> sync.configure(sync.newCode())));
        // Another device of the account joins with the same code, and with no other.
        store = NotesTesting.freshStore();
        account = new NotesAccount(context, store);
        account.login(name, "geheim-1");
        NotesAccountSync other = new NotesAccountSync(context, store, account);
        // A second device of the same account cannot set up its own fresh code; that fails with a
        // GeneralSecurityException, not a service error code.
        assertThrows(GeneralSecurityException.class, () -> other.configure(other.newCode()));
        other.configure(code);
        assertEquals(code, other.readCode());
    }

    @Test
    public void exchangePushesPullsDeletesAndKeepsConflicts() throws Exception {
        sync.configure(sync.newCode());
        NotesStore.Note kept = NotesStore.Note.create("boodschappen");
        NotesStore.Note removed = NotesStore.Note.create("vergeten");
        NotesStore.Note photo = new NotesStore.Note(UUID.randomUUID().toString(), 1, "foto", 0,
                "", false, true);
        byte[] png = NotesImagesTest.photo(Bitmap.CompressFormat.PNG, false);
        store.writeImage(photo.id, png.clone(), NotesImages.thumbnail(png));
        store.put(kept);
        store.put(removed);
        store.put(photo);
        // The first exchange only pushes the three local notes, so it answers false.
        assertFalse(sync.exchange());
        assertEquals("boodschappen", remote(kept.id).getString("body"));
        assertNotNull(remote(photo.id).getString("photo"));

        // Setup for a mixed exchange: a local deletion, two notes created elsewhere at expected
        // revision 0, and an edit to kept at revision 1 while this device also edits kept.
        store.moveToTrash(removed, true);
        String elsewhere = UUID.randomUUID().toString();
        String picture = UUID.randomUUID().toString();
        pushRemote(new JSONObject().put("id", elsewhere).put("body", "van de laptop")
                .put("created", 5).put("repeat", 2), 0);
        pushRemote(new JSONObject().put("id", picture).put("body", "foto").put("created", 5)
                .put("image", true).put("photo", Base64.encodeToString(png, Base64.NO_WRAP)), 0);
        pushRemote(new JSONObject().put("id", kept.id).put("body", "boodschappen en brood")
                .put("created", kept.created), 1);
        store.put(new NotesStore.Note(kept.id, kept.created, "boodschappen en melk"));
        // True because pulling changed local notes.
        assertTrue(sync.exchange());
        assertTrue(remote(removed.id).getBoolean("deleted"));
        Map<String, String> bodies = new HashMap<>();
        for (NotesStore.Note note : store.read()) bodies.put(note.body, note.id);
        assertEquals(elsewhere, bodies.get("van de laptop"));
        // In the conflict, the remote body keeps kept's id, and the local body survives as another
        // note with a conflict marker appended.
        assertEquals(kept.id, bodies.get("boodschappen en brood"));
        assertTrue(bodies.containsKey("boodschappen en melk\n\n(Lokale versie bij conflict)"));
        assertNotNull(store.readImage(picture, false));
        // The repeat code travels with a pulled note.
        assertEquals(2, store.read().stream().filter(note -> note.id.equals(elsewhere))
                .findFirst().get().repeat);

        // The service claims an older revision than this device has seen: refused.
        File cursors = new File(context.getNoBackupFilesDir(), "sync-versions.enc");
        JSONObject seen = new JSONObject(new String(store.readAccount(cursors),
                StandardCharsets.UTF_8));
        // Sets the device's recorded revision for that note above what the service holds, so the
        // service's answer looks like a rollback and exchange throws.
        seen.getJSONObject(elsewhere).put("revision", 7);
        store.writeAccount(cursors, seen.toString().getBytes(StandardCharsets.UTF_8));
        assertThrows(GeneralSecurityException.class, sync::exchange);
    }
}
