package com.dortavia.accounts;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

/**
 * Gives each test a fresh device key store and a store over its own fresh files: NotesStore
 * keeps one instance per process, and Robolectric keeps statics between tests.
 */
final class NotesTesting {
    static NotesStore freshStore() throws Exception {
        AndroidKeyStoreStandIn.install();
        Field instance = NotesStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return NotesStore.open(RuntimeEnvironment.getApplication());
    }

    private NotesTesting() {
    }
}
