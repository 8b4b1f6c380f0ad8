package com.dortavia.accounts;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, in the "notes-preferences" file.
 */
final class NotesPreferences {
    private static final String TRASH_HOURS = "trashHours";

    /**
     * How long trashed notes and projects are kept before they expire.
     */
    static int trashHours(Context context) {
        return context.getSharedPreferences("notes-preferences", Context.MODE_PRIVATE)
                .getInt(TRASH_HOURS, 72);
    }

    static JSONObject backup(Context context) throws JSONException {
        return new JSONObject().put(TRASH_HOURS, trashHours(context));
    }

    /**
     * A year of hours is the longest a backup may ask to keep the trash.
     */
    static void validateBackup(JSONObject settings) throws IOException {
        Object hours = settings.opt(TRASH_HOURS);
        if (!(hours instanceof Integer) || (Integer) hours < 1 || (Integer) hours > 8760)
            throw new IOException("Ongeldige instellingen in reservekopie");
    }

    private NotesPreferences() {
    }
}
