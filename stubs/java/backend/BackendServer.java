/*
 * A small working replacement of the app's backend server, for tests and for running the
 * app here. It is NOT the real server: it was written from the app's client code
 * (app.anonimo.utils.api.BaseAPI / DataAPI) and keeps everything in memory.
 *
 * Base data (tag types, base messages) comes from /backend/base-data.json on the class path;
 * message relations are built in code: every base message alone (ids 1..15, id = message id),
 * then every reaction with every topic (ids 16..51).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> PROTECTED_ROUTES = Set.of(
            "GET app/update-version", "GET tag/type-list", "GET message/list",
            "GET message/relation-list", "POST message-tag/add", "POST message-tag/list");

    private record Answer(int status, String body) {
    }

    private record Tag(int id, String name) {
    }

    private record StoredMessage(int seq, Tag tag, int relationId, int tagTypeId, long createdSeconds) {
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Answer fixedAnswer;

    private final JSONArray tagTypes;
    private final JSONArray baseMessages;
    private final List<int[]> relations = new ArrayList<>(); // relation id = index + 1
    private final Set<String> salts = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Tag> tags = new HashMap<>(); // key: upper-cased name
    private final List<StoredMessage> messages = new ArrayList<>();
    private String lastVersion;

    private BackendServer(int port, Answer fixedAnswer) {
        this.fixedAnswer = fixedAnswer;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/base-data.json")) {
            if (in == null) {
                throw new IllegalStateException("/backend/base-data.json not on the class path");
            }
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            tagTypes = data.getJSONArray("tag_types");
            baseMessages = data.getJSONArray("base_messages");
            buildRelations();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad base-data.json", e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        return new BackendServer(port, null);
    }

    /**
     * Unlike a server built by start, this one skips the authorization checks and routing for
     * every request and always answers with the same status and body, with null sent as an empty
     * body.
     */
    public static BackendServer answering(int status, String body) {
        return new BackendServer(0, new Answer(status, body == null ? "" : body));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized int messageCount(String tagName) {
        String key = tagKey(tagName);
        int count = 0;
        for (StoredMessage message : messages) {
            if (tagKey(message.tag().name()).equals(key)) {
                count++;
            }
        }
        return count;
    }

    public synchronized String lastVersion() {
        return lastVersion;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println(backend.getUrl());
        Thread.currentThread().join();
    }

    private void buildRelations() throws JSONException {
        List<Integer> reactions = new ArrayList<>();
        List<Integer> topics = new ArrayList<>();
        for (int i = 0; i < baseMessages.length(); i++) {
            JSONObject message = baseMessages.getJSONObject(i);
            int id = message.getInt("id");
            relations.add(new int[]{id, id});
            (message.optBoolean("reaction") ? reactions : topics).add(id);
        }
        for (int reaction : reactions) {
            for (int topic : topics) {
                relations.add(new int[]{reaction, topic});
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (fixedAnswer != null) {
                answer = fixedAnswer;
            } else if (auth == null || !auth.startsWith("Basic ") || auth.substring(6).trim().isEmpty()) {
                answer = error(401, "missing basic authorization");
            } else {
                String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
                String jwt = exchange.getRequestHeaders().getFirst("JWTAuthorization");
                String token = jwt != null && jwt.startsWith("Bearer ") ? jwt.substring(7).trim() : null;
                answer = route(exchange.getRequestMethod() + " " + path,
                        parseQuery(exchange.getRequestURI().getRawQuery()), token, body);
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            answer = error(500, String.valueOf(e));
        }
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Answer route(String route, Map<String, String> query, String token, String body)
            throws JSONException {
        if (route.equals("GET ping")) {
            String salt = randomString(16);
            salts.add(salt);
            return ok(new JSONObject().put("salt", salt).toString());
        }
        if (route.equals("POST auth/jwt-token")) {
            return jwtToken(new JSONObject(body));
        }
        if (!PROTECTED_ROUTES.contains(route)) {
            return error(404, "not found");
        }
        if (token == null || !tokens.contains(token)) {
            return error(401, "missing or unknown JWT token");
        }
        switch (route) {
            case "GET app/update-version":
                lastVersion = query.get("version");
                return ok("{}");
            case "GET tag/type-list":
                return ok(tagTypes.toString());
            case "GET message/list":
                return messageList(query.get("tag_type_id"));
            case "GET message/relation-list":
                return relationList(query.get("tag_type_id"));
            case "POST message-tag/add":
                return addMessageTag(new JSONObject(body));
            default:
                return messageTagList(new JSONObject(body));
        }
    }

    private Answer jwtToken(JSONObject request) {
        String deviceId = request.optString("token1", "");
        String proof = request.optString("token2", "").trim();
        byte[] proofBytes = proof.getBytes(StandardCharsets.UTF_8);
        for (Iterator<String> it = salts.iterator(); it.hasNext(); ) {
            String expected = hmacBase64(it.next(), deviceId);
            if (MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), proofBytes)) {
                it.remove();
                String token = randomString(24);
                tokens.add(token);
                return ok(JSONObject.quote(token));
            }
        }
        return error(401, "bad proof or salt not issued / already used");
    }

    private Answer messageList(String tagTypeId) throws JSONException {
        if (!knownTagType(tagTypeId)) {
            return error(404, "unknown tag type");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < baseMessages.length(); i++) {
            JSONObject message = baseMessages.getJSONObject(i);
            list.put(new JSONObject().put("id", message.getInt("id")).put("content", message.getString("content")));
        }
        return ok(list.toString());
    }

    private Answer relationList(String tagTypeId) throws JSONException {
        if (!knownTagType(tagTypeId)) {
            return error(404, "unknown tag type");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < relations.size(); i++) {
            list.put(new JSONObject()
                    .put("id", i + 1)
                    .put("message", new JSONObject().put("id", relations.get(i)[0]))
                    .put("relation_message", new JSONObject().put("id", relations.get(i)[1])));
        }
        return ok(list.toString());
    }

    private Answer addMessageTag(JSONObject request) throws JSONException {
        String tagName = request.optString("tag_name", "").trim();
        String tagTypeId = request.optString("tag_type_id", "");
        int relationId;
        try {
            relationId = Integer.parseInt(request.optString("message_relation_id", "").trim());
        } catch (NumberFormatException e) {
            relationId = 0;
        }
        if (tagName.isEmpty() || !knownTagType(tagTypeId) || relationId < 1 || relationId > relations.size()) {
            return error(400, "empty tag name, unknown tag type or unknown message relation");
        }
        Tag tag = tags.get(tagKey(tagName));
        if (tag == null) {
            tag = new Tag(tags.size() + 1, tagName);
            tags.put(tagKey(tagName), tag);
        }
        StoredMessage message = new StoredMessage(messages.size() + 1, tag, relationId,
                Integer.parseInt(tagTypeId.trim()), System.currentTimeMillis() / 1000);
        messages.add(message);
        return ok(new JSONObject()
                .put("tag", tagJson(tag))
                .put("message_relation", new JSONObject().put("id", relationId))
                .put("create_date", formatDate(message.createdSeconds()))
                .toString());
    }

    private Answer messageTagList(JSONObject request) throws JSONException {
        int page = Integer.parseInt(request.optString("page", "1").trim());
        int perPage = Integer.parseInt(request.optString("per_page", "100").trim());
        if (page < 1 || perPage < 1) {
            return error(400, "page and per_page must be positive");
        }
        long after = parseDate(request.optString("start_date", ""));
        Set<String> wanted = new HashSet<>();
        JSONArray names = request.optJSONArray("tag_name");
        for (int i = 0; names != null && i < names.length(); i++) {
            wanted.add(tagKey(String.valueOf(names.get(i))));
        }
        List<StoredMessage> found = new ArrayList<>();
        for (StoredMessage message : messages) {
            if (wanted.contains(tagKey(message.tag().name())) && message.createdSeconds() > after) {
                found.add(message);
            }
        }
        found.sort((a, b) -> a.createdSeconds() != b.createdSeconds()
                ? Long.compare(b.createdSeconds(), a.createdSeconds())
                : Integer.compare(b.seq(), a.seq()));
        JSONArray list = new JSONArray();
        long from = (long) (page - 1) * perPage;
        for (long i = from; i < found.size() && i < from + perPage; i++) {
            StoredMessage message = found.get((int) i);
            list.put(new JSONObject()
                    .put("message_relation", new JSONObject().put("id", message.relationId()))
                    .put("tag", tagJson(message.tag()))
                    .put("create_date", formatDate(message.createdSeconds())));
        }
        return ok(new JSONObject().put("list", list).toString());
    }

    private boolean knownTagType(String id) throws JSONException {
        for (int i = 0; id != null && i < tagTypes.length(); i++) {
            if (String.valueOf(tagTypes.getJSONObject(i).get("id")).equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject tagJson(Tag tag) throws JSONException {
        return new JSONObject().put("id", tag.id()).put("name", tag.name());
    }

    private static String tagKey(String name) {
        return name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
    }

    private static String formatDate(long seconds) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(seconds * 1000));
    }

    /** Seconds since the epoch; an empty or unparseable date (the app may send "null") means no limit. */
    private static long parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            return format.parse(text.trim()).getTime() / 1000;
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static String hmacBase64(String salt, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static Answer ok(String body) {
        return new Answer(200, body);
    }

    private static Answer error(int status, String message) {
        return new Answer(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }
}
