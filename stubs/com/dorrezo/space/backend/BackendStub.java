/*
 * Stand-in for the SDK's backend (a server that can't be had), for tests and the example host.
 * It listens on the loopback address only, on a free port:
 *     BackendStub backend = BackendStub.start();
 *     ApiMngr.INSTANCE.setHost(backend.url());   // then Dorrezo.initSDK(BackendStub.APP_KEY)
 *     ...
 *     backend.stop();
 * It reads every POST the way the SDK writes it (AES/GCM, key = SHA-256 of the x-appk header,
 * the 16-byte IV after ciphertext and tag, over a gzipped JSON body) and answers from
 * backend.json beside it:
 *   /init   the config (placements, events, okid, ri), gzipped and encrypted the same way; an app
 *           key that backend.json does not list gets HTTP 401.
 *   /lad    the placement's campaign {code, tid, ptid, cids, pcr}, or code 1 "No fill".
 *   /cdid   keeps the user id, /event keeps the event; both answer {"code":0}.
 *   other   paths go to RewardRoutes; what it does not know is 404.
 * GET /page/<name> serves the placements' pages; "{host}" in backend.json stands for url().
 * Received events, user ids and load requests are kept in order in events/cdids/loads.
 */
package com.dorrezo.space.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStub {
    public static final String APP_KEY = "demo-app-key";

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> cdids = new CopyOnWriteArrayList<>();
    public final List<JSONObject> loads = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final JSONObject data;

    private BackendStub(HttpServer server) throws Exception {
        this.server = server;
        try (InputStream in = BackendStub.class.getResourceAsStream("backend.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8).replace("{host}", url()));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start() throws Exception {
        return new BackendStub(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                String page = data.getJSONObject("pages").optString(path.substring(path.lastIndexOf('/') + 1), null);
                reply(exchange, page == null ? 404 : 200, page == null ? "Not found" : page);
                return;
            }
            String appKey = exchange.getRequestHeaders().getFirst("x-appk");
            if (!data.getJSONArray("appKeys").toString().contains(JSONObject.quote(appKey))) {
                reply(exchange, 401, "Unknown app key");
                return;
            }
            JSONObject body = new JSONObject(new String(gunzip(crypt(Cipher.DECRYPT_MODE, appKey, readAll(exchange.getRequestBody()))), StandardCharsets.UTF_8));
            JSONObject answer;
            switch (path) {
                case "/init":
                    byte[] config = crypt(Cipher.ENCRYPT_MODE, appKey, gzip(data.getJSONObject("config").toString().getBytes(StandardCharsets.UTF_8)));
                    exchange.sendResponseHeaders(200, config.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(config);
                    }
                    return;
                case "/lad":
                    loads.add(body);
                    JSONObject ad = data.getJSONObject("ads").optJSONObject(body.optString("pid"));
                    answer = ad == null ? new JSONObject().put("code", 1).put("msg", "No fill") : new JSONObject(ad.toString()).put("code", 0);
                    break;
                case "/cdid":
                    cdids.add(body);
                    answer = new JSONObject().put("code", 0);
                    break;
                case "/event":
                    events.add(body);
                    answer = new JSONObject().put("code", 0);
                    break;
                default:
                    answer = RewardRoutes.handle(path, body);
            }
            if (answer == null) {
                reply(exchange, 404, "Not found");
            } else {
                reply(exchange, 200, answer.toString());
            }
        } catch (Exception e) {
            reply(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] crypt(int mode, String appKey, byte[] input) throws Exception {
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8)), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, key, new GCMParameterSpec(128, Arrays.copyOfRange(input, input.length - 16, input.length)));
            return cipher.doFinal(input, 0, input.length - 16);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(input);
        byte[] out = Arrays.copyOf(sealed, sealed.length + 16);
        System.arraycopy(iv, 0, out, sealed.length, 16);
        return out;
    }

    private static byte[] gzip(byte[] input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(input);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] input) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(input)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
