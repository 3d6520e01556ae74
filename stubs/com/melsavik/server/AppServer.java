// Replacement of the app's own server, for this machine: written from the app's calls, keeps its data in memory.
package com.melsavik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The app's own server on 127.0.0.1: the paths of the Retrofit interfaces Synchronization,
 * SharedStructureConnector and EdvoiceConnector under the path BaseURLManager.setCustomBaseURL puts
 * before them, and, on the same port, the S3 subset AWSUtil's client uses (S3Buckets). Sign-in is a
 * plain stand-in: HTTP Basic e-mail:password against the users signed up here. The licence paths
 * always refuse and no answer carries a plan. Each signed-up user keeps its synchronized rows
 * (UserData). The app is pointed at it by BaseURLManager.setCustomBaseURL("127.0.0.1:" + getPort()),
 * which the server console's code 8 sets too.
 */
public final class AppServer {

    /** The path BaseURLManager.setCustomBaseURL puts before every call of the interfaces. */
    static final String BASE_PATH = "/sync-cloud/rest/sync/web/v1";

    /** Paths that grant or confirm a licence: always refused. */
    private static final String[] LICENCE_PATHS = {"/users/me/license", "/premium/license", "/users/me/devices",
            "/users/me/trial", "/users/me/subscriptions", "/users/me/restore"};

    /** The choices of the onboarding questionnaire (seed data). */
    private static final String DEPENDENCIES = "{\"roles\":[{\"role\":1,\"name\":\"Teacher\"},{\"role\":2,\"name\":\"Head teacher\"}],"
            + "\"stages\":[{\"id\":1,\"name\":\"Primary\"},{\"id\":2,\"name\":\"Secondary\"}],"
            + "\"subjects\":[{\"id\":1,\"name\":\"Maths\"},{\"id\":2,\"name\":\"Languages\"},{\"id\":3,\"name\":\"Science\"}],"
            + "\"countries\":[{\"id\":\"GB\",\"name\":\"United Kingdom\",\"regions\":[]},{\"id\":\"ES\",\"name\":\"Spain\","
            + "\"regions\":[{\"id\":\"MD\",\"name\":\"Madrid\"},{\"id\":\"CT\",\"name\":\"Catalonia\"}]}]}";

    /** An answer: status, content type and body. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, JsonElement json) {
            return new Answer(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer ok(JsonElement json) {
            return json(200, json);
        }

        /** An error as the app reads it (RestError: code and message). */
        static Answer error(int status, int code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            return json(status, error);
        }
    }

    /** A signed-up user: the user as answered, its password, onboarding answers and synchronized data. */
    private static final class Account {
        final JsonObject user = new JsonObject();
        final JsonObject onboarding = new JsonObject();
        final UserData data = new UserData();
        String password;
    }

    private final HttpServer http;
    private final S3Buckets buckets = new S3Buckets();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, JsonObject> structures = new LinkedHashMap<>();
    private final Map<String, List<JsonElement>> records = new HashMap<>();
    private final Random random = new Random();
    private int socialAccountIds;

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 and the given port (0 for a free one). */
    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    /** Runs the server on its own, on the port given (default 8080), until the process ends. */
    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server on 127.0.0.1:" + server.getPort() + " (server console: code 8, host 127.0.0.1:" + server.getPort() + ")");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * What was recorded under a key, oldest first: the sends of a group's communications (by group
     * guid), "pendingedvoicenotifications", "logs/error", "logs/info", "logs/specialinfo",
     * "recommendations/schools" and "recommendations/contacts".
     */
    public synchronized List<JsonElement> recorded(String key) {
        return new ArrayList<>(records.getOrDefault(key, new ArrayList<>()));
    }

    private void record(String key, JsonElement value) {
        records.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Answer answer;
            if (path.startsWith(BASE_PATH + "/")) {
                try {
                    answer = api(exchange.getRequestMethod(), path.substring(BASE_PATH.length()), query,
                            exchange.getRequestHeaders().getFirst("Authorization"), new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    answer = Answer.error(400, 0, String.valueOf(e));
                }
            } else {
                answer = buckets.handle(exchange, path, query, body);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            boolean empty = answer.body.length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(answer.status, empty ? -1 : answer.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private Answer api(String method, String path, Map<String, String> query, String authorization, String body) {
        String route = method + " " + path;
        String[] parts = path.substring(1).split("/");
        if (route.equals("POST /users/signup")) {
            return signup(JsonParser.parseString(body).getAsJsonObject());
        }
        if (route.equals("POST /users/forgotpassword")) {
            Account account = accounts.get(lower(JsonParser.parseString(body).getAsJsonObject(), "email"));
            return account == null ? Answer.error(403, 0, "no user with that e-mail") : Answer.ok(account.user);
        }
        if (path.startsWith("/coupons/")) {
            return Answer.error(404, 0, "no such coupon");
        }
        for (String licencePath : LICENCE_PATHS) {
            if (path.startsWith(licencePath)) {
                return Answer.error(403, -1, "no licence is granted here");
            }
        }
        if (route.equals("GET /onboarding/dependencies")) {
            return Answer.ok(JsonParser.parseString(DEPENDENCIES));
        }
        if (path.startsWith("/help/sections/")) {
            return Answer.ok(new JsonArray());
        }
        if (route.equals("GET /recommendations/centers/preview")) {
            String language = query.getOrDefault("lang", "en");
            String greeting = language.startsWith("es") ? "Hola" : "Hello";
            return Answer.ok(new JsonPrimitive("<html lang=\"" + language + "\"><body><p>" + greeting
                    + ",</p><p>I use this gradebook app with my classes and recommend it to our school.</p></body></html>"));
        }
        if (method.equals("POST") && (path.startsWith("/logs/") || path.startsWith("/recommendations/"))) {
            record(path.substring(1), JsonParser.parseString(body));
            return Answer.ok(new JsonObject());
        }
        if (path.startsWith("/sharedstructures")) {
            return structures(method, parts, query, body);
        }
        if (method.equals("POST") && path.startsWith("/communications/groups/")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            sent.addProperty("sent", parts[parts.length - 1]);
            if (parts.length > 5) {
                sent.addProperty("student_group_guid", parts[4]);
            }
            record(parts[2], sent);
            // No family is known here, so nobody is left out of a send.
            JsonObject answer = new JsonObject();
            answer.add("students", new JsonArray());
            answer.add("parents", new JsonArray());
            return Answer.ok(answer);
        }
        if (route.equals("POST /pendingedvoicenotifications/sync")) {
            for (JsonElement notification : JsonParser.parseString(body).getAsJsonArray()) {
                record("pendingedvoicenotifications", notification);
            }
            return Answer.ok(new JsonObject());
        }
        Account account = signedIn(authorization);
        if (account == null) {
            return Answer.error(401, 1, "wrong e-mail or password");
        }
        if (route.equals("POST /users/login")) {
            return Answer.ok(account.user);
        }
        if (path.startsWith("/users/me")) {
            return me(account, method, parts, body);
        }
        if (parts[0].equals("sync") || parts[0].equals("groups")) {
            return account.data.handle(method, parts, query, body, account.user.get("guid").getAsString(), buckets);
        }
        return Answer.error(404, 0, "not found");
    }

    private static String lower(JsonObject json, String member) {
        return json.has(member) && !json.get(member).isJsonNull() ? json.get(member).getAsString().trim().toLowerCase(Locale.ROOT) : "";
    }

    private Answer signup(JsonObject form) {
        String email = lower(form, "email");
        if (email.isEmpty() || !form.has("password") || form.get("password").isJsonNull()) {
            return Answer.error(400, 0, "e-mail and password are needed");
        }
        if (accounts.containsKey(email)) {
            return Answer.error(400, 7, "the e-mail is already registered");
        }
        Account account = new Account();
        account.password = form.get("password").getAsString();
        account.user.addProperty("guid", UUID.randomUUID().toString());
        account.user.add("name", form.get("name"));
        account.user.add("surname", form.get("surname"));
        account.user.addProperty("email", email);
        account.user.addProperty("created_at", date(new Date()));
        account.user.add("subscriptions", new JsonArray());
        account.user.add("social_accounts", new JsonArray());
        // Never put off: the questionnaire is due at once.
        account.onboarding.addProperty("last_onboarding_skip", date(new Date(0)));
        accounts.put(email, account);
        return Answer.ok(account.user);
    }

    /** The account of the request's HTTP Basic e-mail:password, or null. */
    private Account signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        Account account = colon < 0 ? null : accounts.get(credentials.substring(0, colon).trim().toLowerCase(Locale.ROOT));
        return account != null && account.password.equals(credentials.substring(colon + 1)) ? account : null;
    }

    private Answer me(Account account, String method, String[] parts, String body) {
        String route = method + " " + String.join("/", parts);
        if (route.equals("POST users/me/password")) {
            JsonObject passwords = JsonParser.parseString(body).getAsJsonObject();
            if (!account.password.equals(passwords.get("current_password").getAsString())) {
                return Answer.error(400, 0, "the current password is wrong");
            }
            if (!passwords.get("password").getAsString().equals(passwords.get("repeat_password").getAsString())) {
                return Answer.error(400, 0, "the passwords differ");
            }
            account.password = passwords.get("password").getAsString();
            return Answer.ok(new JsonObject());
        }
        if (route.equals("PUT users/me")) {
            JsonObject update = JsonParser.parseString(body).getAsJsonObject();
            for (String member : new String[]{"name", "surname"}) {
                if (update.has(member)) {
                    account.user.add(member, update.get(member));
                }
            }
            JsonObject answer = account.user.deepCopy();
            for (String member : new String[]{"country_id", "region_id", "country", "region", "userExt"}) {
                if (update.has(member)) {
                    account.onboarding.add(member, update.get(member));
                    answer.add(member, update.get(member));
                }
            }
            return Answer.ok(answer);
        }
        if (route.equals("GET users/me/onboarding")) {
            return Answer.ok(account.onboarding);
        }
        if (route.equals("POST users/me/gdpr")) {
            account.user.addProperty("gdpr_accepted_date", date(new Date()));
            return Answer.ok(new JsonObject());
        }
        JsonArray links = account.user.getAsJsonArray("social_accounts");
        if (route.equals("POST users/me/socialaccounts")) {
            JsonObject link = JsonParser.parseString(body).getAsJsonObject();
            link.addProperty("id", ++socialAccountIds);
            links.add(link);
            return Answer.ok(link);
        }
        if (method.equals("DELETE") && parts.length == 4 && parts[2].equals("socialaccounts")) {
            for (int i = 0; i < links.size(); i++) {
                if (links.get(i).getAsJsonObject().get("id").getAsString().equals(parts[3])) {
                    links.remove(i);
                    return Answer.ok(new JsonObject());
                }
            }
        }
        return Answer.error(404, 0, "not found");
    }

    private Answer structures(String method, String[] parts, Map<String, String> query, String body) {
        if (method.equals("POST") && parts.length == 1) {
            String key;
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                }
                key = code.toString();
            } while (structures.containsKey(key));
            JsonObject structure = JsonParser.parseString(body).getAsJsonObject();
            structure.addProperty("key", key);
            structures.put(key, structure);
            return Answer.ok(structure);
        }
        if (method.equals("GET") && parts.length == 2) {
            JsonObject structure = structures.get(parts[1].trim().toUpperCase(Locale.ROOT));
            return structure == null ? Answer.error(404, 0, "no structure with that code") : Answer.ok(structure);
        }
        JsonArray list = new JsonArray();
        for (JsonObject structure : structures.values()) {
            if (structure.get("type").getAsString().equals(query.get("type"))) {
                list.add(structure);
            }
        }
        return Answer.ok(list);
    }
}
