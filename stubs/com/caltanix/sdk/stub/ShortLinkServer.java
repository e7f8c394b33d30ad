/*
 * Stand-in for the SDK's short-link server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that takes the POSTed form and answers {"shortlink":"https://<host>/<new lowercase code>"}.
 */
package com.caltanix.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShortLinkServer {
    private static final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * Starts the server on the given port of 127.0.0.1; port 0 takes a free one.
     */
    public ShortLinkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * The URL to give as "deeplink" in the dynamiclink config.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/shortlink";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> form = readForm(exchange.getRequestBody());
            String host = form.get("host");
            if (!"POST".equals(exchange.getRequestMethod()) || host == null || host.isEmpty()) {
                status = 400;
                reply = new JSONObject().put("error", "a POST with a host is needed").toString();
            } else {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    code.append((char) ('a' + random.nextInt(26)));
                }
                reply = new JSONObject().put("shortlink", "https://" + host + "/" + code).toString();
            }
        } catch (Exception e) {
            status = 500;
            reply = "{}";
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
