package com.dortavia.accounts;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

import accounts.AccountsServer;
import keystore.AndroidKeyStoreStandIn;

/**
 * Gives each test a fresh device key store and a store over fresh files: NotesStore keeps one
 * instance per process, and Robolectric keeps statics between tests. Calling it again within a
 * test stands for another device.
 */
final class NotesTesting {
    private static final ByteArrayOutputStream MAIL = new ByteArrayOutputStream();
    private static AccountsServer server;

    static NotesStore freshStore() throws Exception {
        File[] files = RuntimeEnvironment.getApplication().getNoBackupFilesDir().listFiles();
        if (files != null) for (File file : files) delete(file);
        AndroidKeyStoreStandIn.install();
        Field instance = NotesStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return NotesStore.open(RuntimeEnvironment.getApplication());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * Starts the accounts service stand-in once and points the app at it, before the app's
     * HTTP class reads the address.
     */
    static synchronized void startAccounts() throws IOException {
        if (server != null) return;
        server = new AccountsServer(new PrintStream(MAIL, true, StandardCharsets.UTF_8));
        System.setProperty("notes.accounts.url", server.url());
    }

    /**
     * The last verification code that the service mailed to this address.
     */
    static synchronized String mailedCode(String email) {
        Matcher code = Pattern.compile("Verificatiecode voor " + Pattern.quote(email)
                + ": (\\d+)").matcher(MAIL.toString(StandardCharsets.UTF_8));
        String last = null;
        while (code.find()) last = code.group(1);
        return last;
    }

    static NotesStore.Note stored(NotesStore store, String body) throws Exception {
        NotesStore.Note note = NotesStore.Note.create(body);
        store.put(note);
        return note;
    }

    /**
     * The code of the account service's refusal.
     */
    static String failure(ThrowingRunnable call) {
        return assertThrows(NotesAccount.Failure.class, call::run).code;
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private NotesTesting() {
    }
}
