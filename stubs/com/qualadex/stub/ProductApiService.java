package com.qualadex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the product's API, served under /api/v3/ and kept in memory. It holds three kinds
 * of tables, each an object of rows by id, answered as {"table": [rows]}:
 * <ul>
 * <li>content (the tables of the app's content.json, loaded with {@link #load} or POST
 * /api/v3/content {"table": [rows]}): GET /api/v3/content?updated_since=S gives every table's
 * rows changed at or after S (seconds);</li>
 * <li>user states (users, flashcard_states, ...; a row belongs to its user_id, a users row to its
 * id): GET /api/v3/{table}?updated_since=S gives the signed-in user's rows with updated_at at or
 * after S (rows without one always); POST /api/v3/{table} stores rows, a row older than the stored
 * one is kept out, a row without updated_at gets the server's time;</li>
 * <li>any other table, e.g. the drug database (routes, side_effect_links): POST stores rows,
 * GET gives them all.</li>
 * </ul>
 * Also GET /api/v3/searches?q= (content search: {"results": [{"type", "id"}], "suggest"}) and
 * discussions: GET /api/v3/discussions?resource_type=&resource_id=, POST /api/v3/discussions
 * {"resource_type", "resource_id", "body", "parent_id"}. Requests name their user in X-User-Id and
 * X-User-Email, which must match a stored user (else 401); only POSTs of content and other tables
 * go without one.
 */
public class ProductApiService implements HttpHandler {

    private static final Set<String> STATE_TABLES = new HashSet<>(Arrays.asList("users", "flashcard_states", "category_states",
            "topic_states", "bookmarks", "user_quizzes", "user_certifications", "purchase_receipts"));
    /** Searched tables: type, table, then {column, weight} pairs. */
    private static final String[][] SEARCHED = {
            {"monograph", "monographs", "generic_name", "3", "trade_names", "3", "description", "1"},
            {"topic", "topics", "title", "3", "content", "1"},
            {"category", "categories", "name", "3"}};

    private final Map<String, Map<String, JsonObject>> mContent = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> mStates = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> mTables = new HashMap<>();
    /** "table/id" -> when the content row was last changed, in seconds. */
    private final Map<String, Long> mContentChangedAt = new HashMap<>();
    private int mNextId = 1000000;

    /** Loads a content file (e.g. the app's src/main/assets/content.json). */
    public synchronized void load(Path contentFile) throws IOException {
        put("content", JsonParser.parseString(new String(Files.readAllBytes(contentFile), StandardCharsets.UTF_8)), null);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String table = exchange.getRequestURI().getPath().substring("/api/v3/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            String user = user(exchange.getRequestHeaders().getFirst("X-User-Id"), exchange.getRequestHeaders().getFirst("X-User-Email"));
            if (user == null && !(post && !STATE_TABLES.contains(table) && !"discussions".equals(table))) {
                StandInServer.send(exchange, 401, "{\"error\":\"not signed in\"}");
                return;
            }
            JsonElement answer;
            if (post) {
                answer = post(table, StandInServer.readBody(exchange), user);
            } else if ("searches".equals(table)) {
                answer = search(query.getOrDefault("q", ""));
            } else if ("discussions".equals(table)) {
                answer = discussions(query.get("resource_type"), query.get("resource_id"));
            } else {
                answer = get(table, user, Long.parseLong(query.getOrDefault("updated_since", "0")));
            }
            StandInServer.send(exchange, 200, answer.toString());
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "{\"error\":" + new JsonPrimitive(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** What POST /api/v3/{table} does, with the signed-in user's id (null for none). */
    public synchronized JsonObject post(String table, String json, String user) {
        JsonElement in = JsonParser.parseString(json);
        return "discussions".equals(table) ? discussion(in.getAsJsonObject(), user) : put(table, in, user);
    }

    private String user(String id, String email) {
        JsonObject user = id == null ? null : rows(mStates, "users").get(id);
        return user != null && email != null && email.equalsIgnoreCase(string(user, "email")) ? id : null;
    }

    /** Stores {"table": [rows]} (for "content": several tables), or [rows] for the table. */
    private JsonObject put(String table, JsonElement in, String user) {
        JsonObject tables = in.isJsonArray() ? new JsonObject() : in.getAsJsonObject();
        if (in.isJsonArray()) {
            tables.add(table, in);
        }
        long now = now();
        JsonObject stored = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : tables.entrySet()) {
            String name = entry.getKey();
            JsonArray accepted = new JsonArray();
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                String id = row.has("id") ? row.get("id").getAsString() : String.valueOf(++mNextId);
                row.addProperty("id", Long.parseLong(id));
                if (STATE_TABLES.contains(name)) {
                    if (user != null) {
                        row.addProperty("users".equals(name) ? "id" : "user_id", Long.parseLong(user));
                        id = row.get("id").getAsString();
                    }
                    if (!row.has("updated_at")) {
                        row.addProperty("updated_at", now);
                    }
                    JsonObject old = rows(mStates, name).get(id);
                    if (old != null && old.has("updated_at") && old.get("updated_at").getAsLong() > row.get("updated_at").getAsLong()) {
                        continue;
                    }
                    rows(mStates, name).put(id, row);
                } else if ("content".equals(table)) {
                    rows(mContent, name).put(id, row);
                    mContentChangedAt.put(name + "/" + id, now);
                } else {
                    rows(mTables, name).put(id, row);
                }
                accepted.add(row);
            }
            stored.add(name, accepted);
        }
        return stored;
    }

    private JsonObject get(String table, String user, long since) {
        JsonObject answer = new JsonObject();
        if ("content".equals(table)) {
            for (Map.Entry<String, Map<String, JsonObject>> content : mContent.entrySet()) {
                JsonArray rows = new JsonArray();
                for (Map.Entry<String, JsonObject> row : content.getValue().entrySet()) {
                    if (mContentChangedAt.get(content.getKey() + "/" + row.getKey()) >= since) {
                        rows.add(row.getValue());
                    }
                }
                answer.add(content.getKey(), rows);
            }
        } else if (STATE_TABLES.contains(table)) {
            JsonArray rows = new JsonArray();
            for (JsonObject row : rows(mStates, table).values()) {
                boolean own = user.equals(string(row, "users".equals(table) ? "id" : "user_id"));
                if (own && (!row.has("updated_at") || row.get("updated_at").getAsLong() >= since)) {
                    rows.add(row);
                }
            }
            answer.add(table, rows);
        } else {
            Map<String, JsonObject> rows = mContent.containsKey(table) ? mContent.get(table) : rows(mTables, table);
            JsonArray array = new JsonArray();
            rows.values().forEach(array::add);
            answer.add(table, array);
        }
        return answer;
    }

    /** A top-level discussion has the path "id", a reply "topLevelId.id". */
    private JsonObject discussion(JsonObject in, String user) {
        JsonObject row = new JsonObject();
        int id = ++mNextId;
        String parentId = string(in, "parent_id");
        JsonObject parent = parentId == null ? null : rows(mTables, "discussions").get(parentId);
        if (parentId != null && parent == null) {
            throw new IllegalArgumentException("no discussion " + parentId);
        }
        row.addProperty("id", id);
        row.addProperty("path", parent == null ? String.valueOf(id) : string(parent, "path").split("\\.")[0] + "." + id);
        row.addProperty("resource_type", parent == null ? string(in, "resource_type") : string(parent, "resource_type"));
        row.addProperty("resource_id", parent == null ? string(in, "resource_id") : string(parent, "resource_id"));
        row.addProperty("user_id", Long.parseLong(user));
        row.addProperty("body", string(in, "body"));
        row.addProperty("created_at", now());
        rows(mTables, "discussions").put(String.valueOf(id), row);
        return row;
    }

    private JsonObject discussions(String type, String resourceId) {
        JsonArray rows = new JsonArray();
        for (JsonObject row : rows(mTables, "discussions").values()) {
            if (string(row, "resource_type").equals(type) && string(row, "resource_id").equals(resourceId)) {
                rows.add(row);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("discussions", rows);
        return answer;
    }

    /**
     * Ranks content rows by the query's words found in their searched columns (a whole word
     * counts twice a word's start, times the column's weight). A query word found nowhere is
     * replaced by the closest word of the content (at most two edits) in the suggestion, which
     * is left out when no word was replaced.
     */
    private JsonObject search(String q) {
        List<String> terms = words(q);
        Set<String> vocabulary = new HashSet<>();
        List<Object[]> hits = new ArrayList<>();
        for (String[] searched : SEARCHED) {
            for (JsonObject row : rows(mContent, searched[1]).values()) {
                int score = 0;
                for (int c = 2; c < searched.length; c += 2) {
                    List<String> words = words(string(row, searched[c]));
                    vocabulary.addAll(words);
                    for (String term : terms) {
                        for (String word : words) {
                            score += Integer.parseInt(searched[c + 1]) * (word.equals(term) ? 2 : word.startsWith(term) ? 1 : 0);
                        }
                    }
                }
                if (score > 0) {
                    hits.add(new Object[]{score, searched[0], row.get("id")});
                }
            }
        }
        hits.sort((lhs, rhs) -> Integer.compare((Integer) rhs[0], (Integer) lhs[0]));
        JsonArray results = new JsonArray();
        for (Object[] hit : hits) {
            JsonObject result = new JsonObject();
            result.addProperty("type", (String) hit[1]);
            result.add("id", (JsonElement) hit[2]);
            results.add(result);
        }
        List<String> suggestion = new ArrayList<>();
        boolean corrected = false;
        for (String term : terms) {
            String best = term;
            if (vocabulary.stream().noneMatch(word -> word.startsWith(term))) {
                int bestDistance = 3;
                for (String word : vocabulary) {
                    int distance = distance(term, word);
                    if (distance < bestDistance || distance == bestDistance && best.compareTo(word) > 0) {
                        bestDistance = distance;
                        best = word;
                    }
                }
            }
            corrected |= !best.equals(term);
            suggestion.add(best);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        if (corrected) {
            answer.addProperty("suggest", String.join(" ", suggestion));
        }
        return answer;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /** Lower-case words of the text, HTML tags left out. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : (text == null ? "" : text).replaceAll("<[^>]*>", " ").toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static Map<String, JsonObject> rows(Map<String, Map<String, JsonObject>> tables, String table) {
        return tables.computeIfAbsent(table, name -> new LinkedHashMap<>());
    }

    private static String string(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
