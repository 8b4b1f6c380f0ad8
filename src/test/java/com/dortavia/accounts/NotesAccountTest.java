/*
 * Robolectric tests of NotesAccount against the account service that NotesTesting starts. They
 * cover registration with a mailed verification code, sign-in by username or email, binding of the
 * local data to one account, device listing and revocation, password change and sign-out, and an
 * encrypted archive that restores only with the code it was made with. Each test gets a fresh
 * store and a new NotesAccount. newAccount is also used by NotesAccountSyncTest to get a verified
 * account with a unique name.
 */
package com.dortavia.accounts;

import static com.dortavia.accounts.NotesTesting.failure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesAccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotesStore store;
    private NotesAccount account;

    @Before
    public void start() throws Exception {
        NotesTesting.startAccounts();
        store = NotesTesting.freshStore();
        account = new NotesAccount(context, store);
    }

    /**
     * Registers and verifies a new account, and answers its username.
     */
    static String newAccount(NotesAccount account) throws Exception {
        // An eight-character random suffix keeps names unique among tests that share one service.
        String name = "gebruiker" + UUID.randomUUID().toString().substring(0, 8);
        account.register(name, name + "@example.test", "geheim-1");
        account.verify(name + "@example.test", "geheim-1",
                NotesTesting.mailedCode(name + "@example.test"));
        return name;
    }

    @Test
    public void registersVerifiesAndSignsIn() throws Exception {
        String name = "nieuw" + UUID.randomUUID().toString().substring(0, 8);
        String email = name + "@example.test";
        account.register(name, email, "geheim-1");
        // A taken username is refused whatever the email and password are.
        assertEquals("username_unavailable",
                failure(() -> account.register(name, "ander@example.test", "x")));
        // Signing in before verification fails with invalid_credentials.
        assertEquals("invalid_credentials", failure(() -> account.login(name, "geheim-1")));
        assertEquals("invalid_code", failure(() -> account.verify(email, "geheim-1", "x")));
        account.verify(email, "geheim-1", NotesTesting.mailedCode(email));
        // The email works as the identity for signing in as well as the username.
        assertEquals("invalid_credentials", failure(() -> account.login(email, "fout")));
        account.login(email, "geheim-1");
        JSONObject profile = account.profile();
        assertEquals(name, profile.getString("username"));
        // Signing in records the account's id as the owner of the local archives.
        assertEquals(profile.getString("id"), context.getSharedPreferences("notes-account",
                Context.MODE_PRIVATE).getString("archive-owner", ""));
        assertTrue(account.onboarded());
        byte[] stored = Files.readAllBytes(new File(context.getNoBackupFilesDir(), "account.enc")
                .toPath());
        // Decoding as ISO-8859-1 maps every byte to one character, so this checks that the token
        // never appears in plain text in the stored account file.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1)
                .contains(profile.getString("token")));
        // The archives here belong to the first account.
        String other = newAccount(new NotesAccount(context, store));
        // A second account is refused with collection_owner because the local data belongs to the
        // first, and the first profile stays signed in.
        assertEquals("collection_owner", failure(() -> account.login(other, "geheim-1")));
        assertEquals(name, account.profile().getString("username"));
    }

    @Test
    public void devicesPasswordsAndSignOut() throws Exception {
        String name = newAccount(account);
        account.login(name, "geheim-1");
        // A raw login as a second device named Laptop gets its own token.
        String laptop = NotesAccount.request("login", "POST", null, new JSONObject()
                .put("identity", name).put("password", "geheim-1").put("device", "Laptop"))
                .getString("token");
        JSONArray devices = account.devices();
        assertEquals(2, devices.length());
        // The device list is in no fixed order, so the entry flagged current is picked.
        JSONObject here = devices.getJSONObject(0).getBoolean("current")
                ? devices.getJSONObject(0) : devices.getJSONObject(1);
        assertEquals("Android", here.getString("device"));
        assertEquals("invalid_credentials", failure(() -> account.changePassword("fout", "nieuw-2")));
        account.changePassword("geheim-1", "nieuw-2");
        // After the change, the old password no longer signs in.
        assertEquals("invalid_credentials", failure(() -> NotesAccount.request("login", "POST",
                null, new JSONObject().put("identity", name).put("password", "geheim-1"))));
        // The laptop revokes this phone; the next call here drops the stale profile.
        NotesAccount.request("devices/" + here.getString("id"), "DELETE", laptop, null);
        // Once this device is revoked, its next call fails with login_required and the stored
        // profile is cleared.
        assertEquals("login_required", failure(() -> account.changePassword("nieuw-2", "x")));
        assertNull(account.profile());
        account.login(name, "nieuw-2");
        account.logout();
        assertNull(account.profile());
        // Signing out removes this device from the service's list, leaving only the laptop.
        assertEquals(1, NotesAccount.request("devices", "GET", laptop, null)
                .getJSONArray("devices").length());
        assertEquals("login_required", failure(account::devices));
    }

    @Test
    public void anArchiveRestoresWithTheSameCodeOnly() throws Exception {
        String name = newAccount(account);
        account.login(name, "geheim-1");
        NotesStore.Note text = NotesStore.Note.create("in het archief");
        NotesStore.Note photo = new NotesStore.Note(UUID.randomUUID().toString(), 1, "foto", 0,
                "", false, true);
        NotesStore.Note trashed = NotesStore.Note.create("weggegooid");
        NotesStore.Note repeating = NotesStore.Note.create("herhaald").repeat(3);
        byte[] png = NotesImagesTest.photo(Bitmap.CompressFormat.PNG, false);
        store.writeImage(photo.id, png.clone(), NotesImages.thumbnail(png));
        // The store now holds two live notes, two trashed notes (one of them repeating), a
        // completed task and an agenda entry.
        for (NotesStore.Note note : List.of(text, photo, trashed, repeating)) store.put(note);
        store.moveToTrash(trashed, true);
        store.moveToTrash(repeating, true);
        store.setTaskComplete(text.id, 20_000L);
        store.setAgenda(text.id, "elke week", 4);
        String code = account.newArchiveKey();
        account.uploadArchive(code);

        store = NotesTesting.freshStore();
        account = new NotesAccount(context, store);
        account.login(name, "geheim-1");
        // A code made by another NotesAccount does not open the archive.
        assertThrows(Exception.class, () -> account.downloadArchive(
                new NotesAccount(context, store).newArchiveKey()));
        // A code that is too short is refused before anything is restored, so the store stays
        // empty.
        assertEquals("invalid_archive_code", failure(() -> account.downloadArchive("kort")));
        assertTrue(store.read().isEmpty());
        // Spaces around the code are accepted. The answer carries the backed-up settings,
        // including trashHours.
        assertNotNull(account.downloadArchive(" " + code + " ").opt("trashHours"));
        assertEquals(2, store.read().size());
        // The restore brings back the photo's exact bytes, both trashed notes, the repeat
        // schedule, the completion day and the agenda text.
        assertArrayEquals(png, store.readImage(photo.id, false));
        assertEquals(2, store.readTrash(0).size());
        assertEquals(repeating.id, store.scheduledRepeats().get(0).note.id);
        assertEquals(Long.valueOf(20_000L), store.readCompletedTasks().get(text.id));
        assertEquals("elke week", NotesAgenda.read(store.readAgenda().get(text.id)).text);
    }
}
