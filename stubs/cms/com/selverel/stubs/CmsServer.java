package com.selverel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the CMS web service that SwatchRemoteDataSource downloads the product sheet from,
 * which is not available: an HTTP server on 127.0.0.1 that knows one brandHashId and serves one
 * product sheet file for it (the JSON shape of SwatchDataSource.parseDataIntoSwatches, with
 * "status":"success" and a "timestamp"), on any path. It answers {"status":"no_update"} when the
 * request's "timestamp" query parameter equals the sheet's, and {"status":"error","type":..,
 * "message":..} for any other brandHashId. Each request's query is logged to stdout and kept in
 * {@link #queries}. The app reaches it through the system property selverel.cms.url (README).
 *
 * Start by hand: java stubs/cms/com/selverel/stubs/CmsServer.java BRAND_HASH_ID SHEET.json [PORT]
 */
public class CmsServer implements HttpHandler {
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final String brandHashId;
    private final String sheet;
    private final String timestamp;
    private final HttpServer server;

    /** Starts serving; port 0 takes a free port (see {@link #port()}). */
    public CmsServer(String brandHashId, File sheetFile, int port) throws IOException {
        this.brandHashId = brandHashId;
        sheet = new String(Files.readAllBytes(sheetFile.toPath()), "UTF-8");
        Matcher m = Pattern.compile("\"timestamp\"\\s*:\\s*(\\d+)").matcher(sheet);
        timestamp = m.find() ? m.group(1) : null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(String.valueOf(query));
        System.out.println("CMS stand-in: " + exchange.getRequestURI());
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body;
        if (!brandHashId.equals(params.get("brandHashId"))) {
            body = "{\"status\":\"error\",\"type\":\"InvalidBrand\",\"message\":\"unknown brandHashId\"}";
        } else if (timestamp != null && timestamp.equals(params.get("timestamp"))) {
            body = "{\"status\":\"no_update\"}";
        } else {
            body = sheet;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CmsServer cms = new CmsServer(args[0], new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("CMS stand-in for brandHashId " + args[0] + " at http://127.0.0.1:" + cms.port() + "/");
    }
}
