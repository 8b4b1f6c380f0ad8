/*
 * Runs a notes account against a remote JSON service: onboarding flags live in private
 * SharedPreferences, and the login response is kept in a no-backup file through NotesStore. Every
 * server call goes through the static request method, which caps response size and turns error
 * bodies into Failure codes. login stores the profile and binds the archive owner id. Later calls
 * read the profile back and fail with login_required when it is absent. Archive upload and
 * download pass a backup through a cache temp file in base64 parts of up to 2 MiB, keyed by a code
 * bound to the archive path.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotesAccount {
  private final Context context;
  private final NotesStore store;
  private final File state;
  private final SharedPreferences preferences;

  NotesAccount(Context context, NotesStore store) {
    this.context = context.getApplicationContext();
    this.store = store;
    // The no-backup directory keeps the stored login response out of platform backups.
    state = new File(context.getNoBackupFilesDir(), "account.enc");
    preferences = context.getSharedPreferences("notes-account", Context.MODE_PRIVATE);
  }

  /**
   * Static, so a caller can check local mode without building an instance; it reads the same
   * preference file as the constructor and defaults to false.
   */
  static boolean local(Context context) {
    return context.getSharedPreferences("notes-account", Context.MODE_PRIVATE).getBoolean("local", false);
  }

  boolean onboarded() {
    return preferences.getBoolean("started", false);
  }

  void continueLocally() {
    preferences.edit().putBoolean("started", true).putBoolean("local", true).apply();
  }

  /**
   * Unlike continueLocally, this marks onboarding done without touching the local flag.
   */
  void keepExistingProfile() {
    preferences.edit().putBoolean("started", true).apply();
  }

  /**
   * Returns null when the store yields no bytes; the decoded bytes are zeroed even if JSON parsing
   * throws.
   */
  JSONObject profile() throws Exception {
    byte[] value = store.readAccount(state);
    if (value == null) return null;
    try {
      return new JSONObject(new String(value, StandardCharsets.UTF_8));
    } finally {
      Arrays.fill(value, (byte) 0);
    }
  }

  void register(String username, String email, String password) throws Exception {
    request("register", "POST", null, new JSONObject()
        .put("username", username).put("email", email).put("password", password));
  }

  void verify(String email, String password, String code) throws Exception {
    request("verify", "POST", null, new JSONObject()
        .put("email", email).put("password", password).put("code", code));
  }

  void login(String identity, String password) throws Exception {
    JSONObject result = request("login", "POST", null, new JSONObject()
        .put("identity", identity).put("password", password).put("device", "Android"));
    // getString throws when the token is absent, so such a response aborts before anything is
    // stored.
    result.getString("token");
    String id = result.getString("id");
    // The id must already be canonical: fromString throws on malformed text, and the round trip
    // rejects forms that parse but print differently, such as uppercase hex.
    if (!UUID.fromString(id).toString().equals(id)) throw new IOException("Invalid account identifier");
    String bound = preferences.getString("archive-owner", "");
    // When the archive is bound to another account, the new session is logged out on a best-effort
    // basis and login fails, leaving the stored profile as it was.
    if (!bound.isEmpty() && !bound.equals(id)) {
      try {
        request("logout", "POST", result.getString("token"), new JSONObject());
      } catch (Exception ignored) {
      }
      throw new Failure("collection_owner");
    }
    // commit rather than apply, so the owner binding is known to be persisted before the profile
    // is written; a false result aborts login.
    if (!preferences.edit().putString("archive-owner", id).commit())
      throw new IOException("Account storage unavailable");
    byte[] stored = result.toString().getBytes(StandardCharsets.UTF_8);
    try {
      store.writeAccount(state, stored);
    } finally {
      Arrays.fill(stored, (byte) 0);
    }
    // Set last, so onboarding counts as done only after the profile write has returned.
    preferences.edit().putBoolean("started", true).apply();
  }

  void changePassword(String current, String replacement) throws Exception {
    JSONObject account = profile();
    if (account == null) throw new IOException("login_required");
    try {
      request("password", "POST", account.getString("token"), new JSONObject()
          .put("current", current).put("new", replacement));
    } catch (Failure error) {
      // On login_required the stored profile file is deleted before the failure is rethrown.
      if (error.code.equals("login_required")) new AtomicFile(state).delete();
      throw error;
    }
  }

  /**
   * The local profile is removed when the server call succeeds or answers login_required; any
   * other failure propagates and keeps it.
   */
  void logout() throws Exception {
    JSONObject account = profile();
    if (account != null) {
      try {
        request("logout", "POST", account.getString("token"), new JSONObject());
      } catch (Failure error) {
        if (!error.code.equals("login_required")) throw error;
      }
    }
    new AtomicFile(state).delete();
  }

  JSONArray devices() throws Exception {
    JSONObject account = profile();
    if (account == null) throw new Failure("login_required");
    return request("devices", "GET", account.getString("token"), null).getJSONArray("devices");
  }

  void revoke(String id) throws Exception {
    JSONObject account = profile();
    if (account == null) throw new Failure("login_required");
    if (!UUID.fromString(id).toString().equals(id))
      throw new IOException("Invalid device identifier");
    request("devices/" + id, "DELETE", account.getString("token"), null);
  }

  /**
   * 32 random bytes encode to 43 unpadded URL-safe base64 characters, exactly the shape archiveKey
   * accepts.
   */
  String newArchiveKey() {
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    try {
      return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    } finally {
      Arrays.fill(value, (byte) 0);
    }
  }

  /**
   * An empty owner binding lets any logged-in account through; a binding naming another account id
   * is refused.
   */
  private JSONObject archiveAccount() throws Exception {
    JSONObject account = profile();
    if (account == null) throw new Failure("login_required");
    String bound = preferences.getString("archive-owner", "");
    if (!bound.isEmpty() && !bound.equals(account.getString("id")))
      throw new Failure("collection_owner");
    return account;
  }

  void uploadArchive(String code) throws Exception {
    JSONObject account = archiveAccount();
    // A fresh path per upload; since the path is part of the key material, one code yields a
    // different password for each archive.
    String id = "archives/" + UUID.randomUUID();
    char[] key = archiveKey(code, id);
    File temp = File.createTempFile("notes-account-send-", ".enc", context.getCacheDir());
    try {
      try (DataOutputStream output = new DataOutputStream(
          new BufferedOutputStream(new FileOutputStream(temp)))) {
        try (NotesBackup.Writer writer = new NotesBackup.Writer(output, key)) {
          store.exportAccountBackup(context, writer);
          writer.finish();
        }
      }
      // The limit is checked after the whole backup is written locally; above 256 MiB nothing is
      // sent.
      if (temp.length() > 256 * 1024 * 1024L) throw new Failure("storage_full");
      String token = account.getString("token");
      int index = 0;
      // The encrypted archive is sent in numbered parts of at most 2 MiB each.
      try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(temp))) {
        long remaining = temp.length();
        byte[] buffer = new byte[2 * 1024 * 1024];
        while (remaining > 0) {
          // For a 5 MiB file this sends parts 0 and 1 of 2 MiB and part 2 of 1 MiB, leaving index
          // at 3 for the final request.
          int size = (int) Math.min(buffer.length, remaining);
          // readFully throws EOFException if the file yields fewer bytes than its length promised.
          new DataInputStream(input).readFully(buffer, 0, size);
          request(id + "/" + index, "PUT", token,
              new JSONObject().put("cipher", Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP)));
          remaining -= size;
          ++index;
        }
      }
      // The final POST reports the part count, and only after it succeeds is the owner binding
      // recorded.
      request(id, "POST", token, new JSONObject().put("parts", index));
      preferences.edit().putString("archive-owner", account.getString("id")).commit();
    } finally {
      Arrays.fill(key, '\0');
      temp.delete();
    }
  }

  JSONObject downloadArchive(String code) throws Exception {
    JSONObject account = archiveAccount();
    String token = account.getString("token");
    // Only the first listed archive is restored.
    JSONArray items = request("archives", "GET", token, null).getJSONArray("archives");
    if (items.length() == 0) throw new Failure("archive_missing");
    JSONObject archive = items.getJSONObject(0);
    String id = archive.getString("id");
    if (!UUID.fromString(id).toString().equals(id))
      throw new IOException("Invalid archive identifier");
    int parts = archive.getInt("parts");
    // 128 parts of at most 2 MiB bound the download to 256 MiB, the same ceiling the upload
    // enforces.
    if (parts < 1 || parts > 128) throw new IOException("Invalid archive size");
    String path = "archives/" + id;
    char[] key = archiveKey(code, path);
    File temp = File.createTempFile("notes-account-read-", ".enc", context.getCacheDir());
    JSONObject backup;
    try {
      try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temp))) {
        for (int index = 0; index < parts; ++index) {
          JSONObject part = request(path + "/" + index, "GET", token, null);
          byte[] bytes = Base64.decode(part.getString("cipher"), Base64.NO_WRAP);
          // Each part must be non-empty and no larger than the upload chunk size.
          if (bytes.length == 0 || bytes.length > 2 * 1024 * 1024)
            throw new IOException("Invalid archive part");
          output.write(bytes);
        }
      }
      try (DataInputStream input = new DataInputStream(
          new BufferedInputStream(new FileInputStream(temp)))) {
        backup = store.importBackup(context, input, key);
        // The binding is updated only after importBackup returns without throwing.
        preferences.edit().putString("archive-owner", account.getString("id")).commit();
      }
    } finally {
      Arrays.fill(key, '\0');
      temp.delete();
    }
    return backup;
  }

  // Binds the user's archive code to the archive path to form the backup password.
  private static char[] archiveKey(String code, String id) throws IOException {
    // The trimmed code must be 43 characters; the password joins a fixed versioned prefix, the
    // archive path and the code.
    String value = code.trim();
    if (!value.matches("[A-Za-z0-9_-]{43}")) throw new Failure("invalid_archive_code");
    return ("NotesInbox/archive/1/" + id + "/" + value).toCharArray();
  }

  static JSONObject request(String path, String method, String token,
      JSONObject payload) throws Exception {
    // The serialized payload is zeroed in the finally block once the call ends.
    byte[] body = payload == null ? null : payload.toString().getBytes(StandardCharsets.UTF_8);
    try (Response response = NotesAccountHttp.request(path, method, token, body)) {
      // Response size cap depends on the endpoint.
      long limit = path.startsWith("sync") ? 24L * 1024 * 1024
          : path.startsWith("archives/") ? 2_800_100L : 64 * 1024;
      // Archive part paths allow 2,800,100 bytes, enough for a 2 MiB part as padded base64
      // (2,796,204 characters) plus JSON framing; the archive list path lacks the slash and gets
      // 64 KiB.
      if (response.body() == null || response.body().contentLength() > limit)
        throw new IOException("Invalid response");
      BufferedSource input = response.body().source();
      // request(limit + 1) is true only when more than limit bytes can be buffered, catching
      // oversized bodies that declared no length.
      if (input.request(limit + 1L)) throw new IOException("Invalid response size");
      JSONObject result;
      try {
        result = new JSONObject(input.readUtf8());
      } catch (JSONException error) {
        // A non-JSON body maps to temporarily_unavailable whatever the status.
        throw new Failure("temporarily_unavailable");
      }
      // The server's error field becomes the Failure code, which callers compare with strings such
      // as login_required.
      if (!response.isSuccessful())
        throw new Failure(result.optString("error", "temporarily_unavailable"));
      return result;
    } finally {
      if (body != null) Arrays.fill(body, (byte) 0);
    }
  }

  static final class Failure extends IOException {
    final String code;

    Failure(String code) {
      super(code);
      this.code = code;
    }
  }
}
