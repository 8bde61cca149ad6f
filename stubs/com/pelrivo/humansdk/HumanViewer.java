package com.pelrivo.humansdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the 3-D SDK's renderer: the local web server on localhost that serves the viewer
 * page HumanBody loads. A module named by the page's "be" or "m" parameter is fetched once from
 * the content service (ContentService, at HumanMind.BASE_URL + "modules/<name>"), kept under
 * files/content and recorded in the "content" set of the "BDH" preferences. The page is plain HTML
 * naming the module and holding its data; the vendor's 3-D scene and its script API are not here.
 */
final class HumanViewer {

    private static HttpServer sServer;

    /** Starts the viewer once and returns its port. */
    static synchronized int start(Context context) throws IOException {
        if (sServer == null) {
            final Context appContext = context.getApplicationContext();
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", exchange -> {
                Uri uri = Uri.parse(exchange.getRequestURI().toString());
                String module = uri.getQueryParameter("be") != null ? uri.getQueryParameter("be") : uri.getQueryParameter("m");
                String body = "<html><body>";
                if (module == null) {
                    body += "<h1>Modules</h1>" + TextUtils.htmlEncode(TextUtils.join(", ", downloaded(appContext)));
                } else {
                    String data = fetch(appContext, module);
                    body += "<h1>" + TextUtils.htmlEncode(module) + "</h1>"
                            + (data == null ? "<p>Module not available</p>" : "<pre>" + TextUtils.htmlEncode(data) + "</pre>");
                }
                byte[] bytes = (body + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            sServer.start();
        }
        return sServer.getAddress().getPort();
    }

    private static Set<String> downloaded(Context context) {
        return new HashSet<>(context.getSharedPreferences("BDH", 0).getStringSet("content", new HashSet<String>()));
    }

    private static String fetch(Context context, String module) throws IOException {
        File file = new File(new File(context.getFilesDir(), "content"), Uri.encode(module));
        if (!file.exists()) {
            String data = ContentService.retrofit.create(ContentService.class)
                    .getContent(HumanMind.BASE_URL + "modules/" + Uri.encode(module)).execute().body();
            if (data == null) {
                return null;
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
            Set<String> ids = downloaded(context);
            ids.add(module);
            SharedPreferences.Editor editor = context.getSharedPreferences("BDH", 0).edit();
            editor.putStringSet("content", ids).apply();
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
