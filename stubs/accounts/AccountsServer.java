/*
 * Each request is read, then routed under one lock: the method and first path segment pick the
 * call, register, verify and login need no session, and every other call needs the session named
 * by its Bearer token, or gets 401. A Refusal is sent as its status with a JSON error code, and
 * any other exception while reading or routing becomes 400 invalid_request. Login is refused until
 * verify has cleared the code set at registration. A sync write succeeds only when its expected
 * revision equals the stored one (0 for a new note), and then adds one to it.
 */
package accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the accounts service that NotesAccount and NotesAccountSync call: accounts with
 * e-mail verification (the code is printed to the output instead of mailed), sessions per device,
 * archives uploaded in parts, and end-to-end encrypted note sync with server revisions. It keeps
 * its state in memory and listens on 127.0.0.1 only.
 */
public final class AccountsServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final PrintStream output;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String username;
        final String email;
        final byte[] salt = new byte[16];
        byte[] password;
        String code;
        String syncKey;
        final Map<String, JSONObject> notes = new HashMap<>();
        final Map<String, Map<Integer, String>> uploads = new HashMap<>();
        final Map<String, List<String>> archives = new LinkedHashMap<>();

        Account(String username, String email) {
            this.username = username;
            this.email = email;
            RANDOM.nextBytes(salt);
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final Account account;
        final String device;

        Session(Account account, String device) {
            this.account = account;
            this.device = device;
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /**
     * Starts on a free port of 127.0.0.1; the app reaches it through the system property
     * notes.accounts.url set to url().
     */
    public AccountsServer(PrintStream output) throws IOException {
        this.output = output;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath()
                        .substring(1), exchange.getRequestHeaders().getFirst("Authorization"),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (Exception malformed) {
            status = 400;
            answer = error("invalid_request");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private static JSONObject error(String code) {
        return new JSONObject(Map.of("error", code));
    }

    private JSONObject route(String method, String path, String authorization, JSONObject body)
            throws Exception {
        String[] parts = path.split("/");
        String call = method + " " + parts[0];
        switch (call) {
            case "POST register" -> {
                return register(body);
            }
            case "POST verify" -> {
                return verify(body);
            }
            case "POST login" -> {
                return login(body);
            }
            default -> {
            }
        }
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        Session session = sessions.get(token);
        if (session == null) throw new Refusal(401, "login_required");
        Account account = session.account;
        JSONObject done = new JSONObject();
        switch (call) {
            case "POST logout" -> sessions.remove(token);
            case "POST password" -> {
                if (!MessageDigest.isEqual(account.password,
                        hash(account.salt, body.getString("current"))))
                    throw new Refusal(403, "invalid_credentials");
                account.password = hash(account.salt, body.getString("new"));
            }
            case "GET devices" -> {
                if (parts.length != 1) throw new Refusal(404, "not_found");
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, Session> entry : sessions.entrySet())
                    if (entry.getValue().account == account)
                        devices.put(new JSONObject().put("id", entry.getValue().id)
                                .put("device", entry.getValue().device)
                                .put("current", entry.getKey().equals(token)));
                return new JSONObject().put("devices", devices);
            }
            case "DELETE devices" -> {
                if (!sessions.values().removeIf(other -> other.account == account
                        && other.id.equals(parts[1]))) throw new Refusal(404, "not_found");
            }
            case "GET archives", "PUT archives", "POST archives" -> {
                return archives(method, parts, account, body);
            }
            case "GET sync", "PUT sync" -> {
                return sync(method, parts, account, body);
            }
            default -> throw new Refusal(404, "not_found");
        }
        return done;
    }

    private JSONObject register(JSONObject body) throws Exception {
        String username = body.getString("username");
        for (Account other : accounts.values())
            if (other.username.equalsIgnoreCase(username))
                throw new Refusal(409, "username_unavailable");
        Account account = new Account(username, body.getString("email"));
        account.password = hash(account.salt, body.getString("password"));
        account.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        accounts.put(account.id, account);
        output.println("Verificatiecode voor " + account.email + ": " + account.code);
        return new JSONObject();
    }

    private JSONObject verify(JSONObject body) throws Exception {
        Account account = find(body.getString("email"), body.getString("password"));
        if (account.code != null && !account.code.equals(body.getString("code")))
            throw new Refusal(400, "invalid_code");
        account.code = null;
        return new JSONObject();
    }

    private JSONObject login(JSONObject body) throws Exception {
        Account account = find(body.getString("identity"), body.getString("password"));
        if (account.code != null) throw new Refusal(401, "invalid_credentials");
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        sessions.put(value, new Session(account, body.optString("device")));
        return new JSONObject().put("token", value).put("id", account.id)
                .put("username", account.username).put("email", account.email);
    }

    private Account find(String identity, String password) throws Exception {
        for (Account account : accounts.values())
            if ((account.username.equalsIgnoreCase(identity)
                    || account.email.equalsIgnoreCase(identity))
                    && MessageDigest.isEqual(account.password, hash(account.salt, password)))
                return account;
        throw new Refusal(401, "invalid_credentials");
    }

    /**
     * PUT archives/id/n keeps a part, POST archives/id finalises an archive whose parts are all
     * there, GET archives lists the finalised ones newest first, GET archives/id/n reads a part.
     */
    private JSONObject archives(String method, String[] parts, Account account, JSONObject body)
            throws Exception {
        String id = parts.length > 1 ? UUID.fromString(parts[1]).toString() : null;
        if (method.equals("GET") && id == null) {
            List<String> ids = new ArrayList<>(account.archives.keySet());
            JSONArray list = new JSONArray();
            for (int index = ids.size() - 1; index >= 0; index--)
                list.put(new JSONObject().put("id", ids.get(index))
                        .put("parts", account.archives.get(ids.get(index)).size()));
            return new JSONObject().put("archives", list);
        }
        if (id == null) throw new Refusal(404, "not_found");
        if (method.equals("PUT") && parts.length == 3) {
            account.uploads.computeIfAbsent(id, key -> new HashMap<>())
                    .put(Integer.parseInt(parts[2]), body.getString("cipher"));
            return new JSONObject();
        }
        if (method.equals("POST") && parts.length == 2) {
            Map<Integer, String> uploaded = account.uploads.getOrDefault(id, Map.of());
            int count = body.getInt("parts");
            List<String> complete = new ArrayList<>();
            for (int index = 0; index < count; index++) complete.add(uploaded.get(index));
            if (count < 1 || complete.contains(null)) throw new Refusal(400, "archive_incomplete");
            account.uploads.remove(id);
            account.archives.put(id, complete);
            return new JSONObject();
        }
        List<String> archive = account.archives.get(id);
        int index = method.equals("GET") && parts.length == 3 ? Integer.parseInt(parts[2]) : -1;
        if (archive == null || index < 0 || index >= archive.size())
            throw new Refusal(404, "archive_missing");
        return new JSONObject().put("cipher", archive.get(index));
    }

    /**
     * The key is only the client's commitment to its sync key, and each note a ciphertext the
     * server can't read; a write must name the revision it replaces.
     */
    private JSONObject sync(String method, String[] parts, Account account, JSONObject body)
            throws Exception {
        if (parts.length == 1 && method.equals("GET")) {
            JSONObject versions = new JSONObject();
            for (Map.Entry<String, JSONObject> note : account.notes.entrySet())
                versions.put(note.getKey(), note.getValue().getLong("revision"));
            return new JSONObject().put("key", account.syncKey == null ? JSONObject.NULL
                    : account.syncKey).put("versions", versions);
        }
        if (parts.length != 2) throw new Refusal(404, "not_found");
        if (parts[1].equals("key") && method.equals("PUT")) {
            if (account.syncKey == null) account.syncKey = body.getString("key");
            return new JSONObject().put("key", account.syncKey);
        }
        String id = UUID.fromString(parts[1]).toString();
        JSONObject stored = account.notes.get(id);
        if (method.equals("GET")) {
            if (stored == null) throw new Refusal(404, "not_found");
            return stored;
        }
        long current = stored == null ? 0 : stored.getLong("revision");
        if (body.getLong("expected") != current) throw new Refusal(409, "sync_conflict");
        account.notes.put(id, new JSONObject().put("revision", current + 1)
                .put("cipher", body.getString("cipher")));
        return new JSONObject().put("revision", current + 1);
    }

    private static byte[] hash(byte[] salt, String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        return digest.digest(password.getBytes(StandardCharsets.UTF_8));
    }
}
