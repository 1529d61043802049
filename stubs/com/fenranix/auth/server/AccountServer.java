/*
 * Stand-in for the ican account server (a remote service that is not rebuilt here): a small HTTP
 * server on loopback (the JDK's com.sun.net.httpserver) that answers ApiComponent's form POSTs plainly
 * from what they carry. Each request must carry "verify", the MD5 of its other values in key order
 * followed by the game key the server was given; a request that fails it is refused with code 999.
 * Point the app at it with the system property ApiComponent.BASE_URL_SETTING = baseUrl().
 */
package com.fenranix.auth.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer {
    private final HttpServer server;
    private final String gameKey;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public AccountServer(String gameKey) throws IOException {
        this.gameKey = gameKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Each request received, as "path field=value&...", its fields in the order sent. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + " " + body);
        Map<String, String> form = new LinkedHashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        JSONObject answer = new JSONObject();
        try {
            if (!verified(form)) {
                answer.put("code", "999").put("message", "verify failed");
            } else if (path.equals("member/regBind")) {
                answer.put("code", "0").put("session", UUID.randomUUID().toString())
                        .put("info", new JSONObject().put("member_account", form.get("account")));
            } else if (path.equals("payment/verify") || path.equals("member/sendSid")) {
                answer.put("code", "0").put("message", "ok");
            } else if (path.equals("product/list")) {
                answer.put("code", "0").put("products", new JSONArray());
            } else {
                answer.put("code", "999").put("message", "no such api: " + path);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean verified(Map<String, String> form) throws Exception {
        TreeMap<String, String> signed = new TreeMap<>(form);
        String verify = signed.remove("verify");
        StringBuilder plain = new StringBuilder();
        for (String value : signed.values()) {
            plain.append(value);
        }
        plain.append(gameKey);
        byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest)).equals(verify);
    }
}
