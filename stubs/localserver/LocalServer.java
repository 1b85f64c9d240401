package localserver;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import llc.planeenglish.planeenglish.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's HTTP backends, which can't be had here: a small server on 127.0.0.1
 * (run by the host, not by the app) answering the endpoints that res/values names.
 * Its port is the one in the app's endpoint strings (R.string.PREF_LICENSES_ENDPOINT), so those
 * strings are the one setting. Answers are computed from the request and from the seed files on
 * the class path under "stubdata/":
 *  - licences: always refuses (error 4 for an access code, else 3, "none available");
 *  - certificates: makes a one-page PDF certificate for the request and serves it;
 *  - the achievement queue: keeps each message posted to it (the SQS stand-in posts here);
 *  - WINGS credit: the first claim of a user and course succeeds, a second reports it was claimed;
 *  - map configuration and tiles (/map-data/...): files under stubdata/maps/;
 *  - cloud speech: no recogniser here, so it hears the first expected response when audio came;
 *  - the sign-on provider: authorize (redirects back with a code), token, profile, custom token
 *    (a JWT whose payload holds the uid, as the Firebase Auth stand-in reads it) and logout.
 */
public class LocalServer {
    private static HttpServer server;
    private static final Map<String, byte[]> certificates = new HashMap<>();
    private static final Set<String> wingsClaims = new HashSet<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final List<Map<String, String>> queued = new ArrayList<>();

    /** The messages that the achievement queue received, oldest first. */
    public static synchronized List<Map<String, String>> queuedMessages() {
        return new ArrayList<>(queued);
    }

    public static synchronized int start(Context context) throws IOException {
        Uri endpoint = Uri.parse(context.getString(R.string.PREF_LICENSES_ENDPOINT));
        if (server != null) return endpoint.getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", endpoint.getPort()), 0);
        server.createContext("/", LocalServer::handle);
        server.start();
        return endpoint.getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(exchange);
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/licenses")) {
                send(exchange, 200, json("code", 403, "error", form.containsKey("access_code") ? 4 : 3));
            } else if (path.startsWith("/certificates/") && certificates.containsKey(last)) {
                send(exchange, 200, "application/pdf", certificates.get(last));
            } else if (path.startsWith("/certificates")) {
                String id = UUID.randomUUID() + ".pdf";
                certificates.put(id, certificatePdf(form.get("user_name"), form.get("certificate_name"),
                        form.get("group_name"), form.get("score")));
                send(exchange, 200, json("code", 200, "certificate", base(exchange) + "/certificates/" + id));
            } else if (path.startsWith("/wings")) {
                boolean first = wingsClaims.add(form.get("user_id") + "/" + form.get("course_id"));
                send(exchange, 200, json("message", first ? "credit=Success" : "credit=Already claimed"));
            } else if (path.startsWith("/speech")) {
                JSONArray transcripts = new JSONArray();
                String audio = form.get("encoded_speech");
                if (audio != null && !audio.isEmpty() && form.containsKey("expected_response_0")) {
                    transcripts.put(new JSONObject().put("transcript", form.get("expected_response_0")));
                }
                send(exchange, 200, json("code", 200, "message", transcripts));
            } else if (path.startsWith("/achievement-queue")) {
                synchronized (LocalServer.class) {
                    queued.add(form);
                }
                send(exchange, 200, json("MessageId", UUID.randomUUID().toString()));
            } else if (path.startsWith("/map-data/")) {
                byte[] file = resource("stubdata/maps" + path.substring("/map-data".length()));
                if (file == null) send(exchange, 404, json("error", "not found"));
                else send(exchange, 200, path.endsWith(".json") ? "application/json" : "image/png", file);
            } else if (path.endsWith("/authorize")) {
                String code = UUID.randomUUID().toString();
                codes.put(code, form.containsKey("login_hint") ? form.get("login_hint") : "pilot");
                exchange.getResponseHeaders().add("Location", form.get("redirect_uri")
                        + "?state=" + form.get("state") + "&code=" + code);
                send(exchange, 302, json());
            } else if (path.endsWith("/token")) {
                String user = form.containsKey("code") ? codes.get(form.get("code")) : form.get("refresh_token");
                if (user == null) send(exchange, 400, json("error", "invalid_grant"));
                else send(exchange, 200, json("access_token", "access:" + user, "refresh_token", user, "token_type", "Bearer"));
            } else if (path.endsWith("/profile")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer access:")) send(exchange, 401, json("error", "unauthorized"));
                else send(exchange, 200, json("userId", auth.substring("Bearer access:".length())));
            } else if (path.endsWith("/custom-token")) {
                String userId = form.get("userId");
                if (userId == null) send(exchange, 400, json("error", "no user"));
                else send(exchange, 200, json("token", customToken(userId)));
            } else if (path.endsWith("/logout")) {
                send(exchange, 200, json("success", true));
            } else {
                send(exchange, 404, json("error", "not found"));
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static String customToken(String uid) throws Exception {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString(json("alg", "none", "typ", "JWT").getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(json("uid", uid).getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + ".";
    }

    private static String base(HttpExchange exchange) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String json(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json.toString();
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = LocalServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) return null;
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A one-page PDF with the certificate's lines in Helvetica. */
    static byte[] certificatePdf(String user, String certificate, String group, String score) {
        StringBuilder text = new StringBuilder("BT /F1 24 Tf 72 720 Td (Certificate of Completion) Tj /F1 14 Tf");
        for (String line : new String[]{certificate, group, "Awarded to " + user, "Score " + score}) {
            text.append(" 0 -36 Td (").append(String.valueOf(line).replaceAll("[()\\\\]", "")).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
