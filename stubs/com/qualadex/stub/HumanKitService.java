/*
 * Answers module search and module file requests from a fixed list of four modules, matching a
 * search only when the ICD code is exactly one of a module's codes. Every key sent to the API-key
 * check gets 403, where the vendor's check accepts a valid key. Thumbnail URLs are always empty.
 */
package com.qualadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the 3-D SDK's services: the module search (/search?t=ICD:<code>&ol=<lang>), the
 * module files (/modules/<name>), searched and served from its own small module list, and the
 * vendor's API-key check (/ws/developer/apps/access/key), a licence check that refuses every key
 * with 403. The modules have no thumbnails here.
 */
public class HumanKitService implements HttpHandler {

    // title, module name, description, ICD codes
    private static final String[][] MODULES = {
            {"Heart, part 10: Valves", "heart_valves", "The four valves of the heart.", "I34 I35"},
            {"Heart, part 2: Chambers", "heart_chambers", "Atria and ventricles.", "I25 I51"},
            {"Heart overview", "heart_overview", "The heart in the chest.", "I25 I34 I35 I51"},
            {"Knee joint", "knee_joint", "Bones and ligaments of the knee.", "M17 S83"},
    };

    public static void register(HttpServer server) {
        HumanKitService service = new HumanKitService();
        server.createContext("/search", service);
        server.createContext("/modules/", service);
        server.createContext("/ws/developer/apps/access/key", service);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/ws/")) {
            StandInServer.readBody(exchange);
            StandInServer.send(exchange, 403, "{\"verified\":false,\"error\":{\"message\":\"Invalid API key\"}}");
            return;
        }
        try {
            if (path.startsWith("/modules/")) {
                JSONObject module = find(path.substring("/modules/".length()));
                StandInServer.send(exchange, module == null ? 404 : 200, module == null ? "" : module.toString());
            } else {
                StandInServer.send(exchange, 200, search(exchange.getRequestURI().getRawQuery()).toString());
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 500, "");
        }
    }

    private static JSONObject toJson(String[] module) throws JSONException {
        return new JSONObject().put("title", module[0]).put("module_name", module[1])
                .put("description", module[2]).put("thumbnail_url", "");
    }

    private static JSONObject find(String name) throws JSONException {
        for (String[] module : MODULES) {
            if (module[1].equals(name)) {
                return toJson(module);
            }
        }
        return null;
    }

    /** Modules whose ICD codes include the one asked for (t=ICD:<code>). */
    private static JSONObject search(String query) throws JSONException {
        String code = "";
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("t=")) {
                code = URLDecoder.decode(part.substring(2), StandardCharsets.UTF_8).replaceFirst("^ICD:", "").trim();
            }
        }
        JSONArray results = new JSONArray();
        for (String[] module : MODULES) {
            if (!code.isEmpty() && (" " + module[3] + " ").contains(" " + code + " ")) {
                results.put(toJson(module));
            }
        }
        return new JSONObject().put("results", results);
    }
}
