/*
 * Panel stand-in: replaces the app's own backend, which can't be had here. One HTTPS server on 443
 * answers for every host the app names (panel.example, backend.example, api.sample-host.example,
 * media-platform.example, provider.example, api.example), routing by Host header and path. Tests
 * reach it through surefire's argLine (-Djdk.net.hosts.file=stubs/hosts, a trust store holding the
 * certificate that tools/stub-certs.sh makes); the app's URLs are not changed.
 *
 * It does the work of the routes the app calls: brand registration challenge and completion and
 * the device challenge and configuration, each with a real ECDSA signature check against the key
 * the installation registered; signed device actions; the update manifest and the file it names;
 * diagnostics intake with acknowledgements. Brands, settings, capabilities, catalogue, messages,
 * manifest and media come from its data folder (stubs/panel/data).
 *
 * It is a licence server that refuses every licence: enrollment with a pairing code and
 * redeem_voucher are refused, every configuration carries license.canPlay false and no lease, and
 * no token is issued for the media and stream routes. No key, date, code or setting changes that.
 *
 * In-process: PanelServer.start() / PanelServer.stop(); alone: java stubs.PanelServer [port [data [keystore]]].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PanelServer {
    public static final String REFUSED = "Licence refused: this panel grants no licences. Share your App Key or MAC with your reseller.";
    static final int PAGE = 20;
    static HttpsServer server;
    static Path data;
    static final SecureRandom random = new SecureRandom();
    /** Open challenges by id; each is answered once. */
    static final Map<String, Map<String, Object>> challenges = new ConcurrentHashMap<>();
    /** Installations by id: brandId, applicationId, keyFingerprint, publicKey, deviceId. */
    static final Map<String, Map<String, Object>> installations = new ConcurrentHashMap<>();
    /** Diagnostic events and device actions received, in order. */
    public static final List<Object> received = java.util.Collections.synchronizedList(new ArrayList<>());

    public static void start() throws Exception {
        start(443, Path.of("stubs/panel/data"), Path.of(System.getProperty("stubs.keystore", "target/stubs/panel.p12")));
    }

    public static synchronized void start(int port, Path dataDir, Path keyStore) throws Exception {
        if (server != null) return;
        data = dataDir;
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Another test run on this machine may hold the port for a while: wait for it (up to 2 min).
        for (long until = System.currentTimeMillis() + 120_000; server == null; Thread.sleep(200)) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > until) throw busy;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PanelServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        challenges.clear();
        installations.clear();
        received.clear();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
            Path.of(args.length > 1 ? args[1] : "stubs/panel/data"),
            Path.of(args.length > 2 ? args[2] : "target/stubs/panel.p12"));
        System.out.println("panel stand-in listening on " + server.getAddress());
    }

    /** A refusal: the HTTP status and the error text the app shows. */
    static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            try {
                if (path.startsWith("/api/v2/media/") && (host.equals("panel.example") || host.equals("media-platform.example"))) {
                    media(ex, path.substring("/api/v2/media/".length()));
                    return;
                }
                Map<String, Object> body = ex.getRequestMethod().equals("POST")
                    ? asMap(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) : Map.of();
                reply(ex, 200, route(host, ex.getRequestMethod() + " " + path, body, query(ex)));
            } catch (Refusal r) {
                reply(ex, r.status, obj("success", false, "error", r.getMessage(), "message", r.getMessage()));
            } catch (Exception e) {
                reply(ex, 400, obj("success", false, "error", "Bad request: " + e.getMessage()));
            }
        } catch (Exception ignored) {
            // The client went away; nothing to answer.
        }
    }

    static Map<String, Object> route(String host, String call, Map<String, Object> body, Map<String, String> query) throws Exception {
        switch (host + " " + call) {
            case "panel.example POST /api/v2/brand/register/challenge": return brandChallenge(body);
            case "panel.example POST /api/v2/brand/register/complete": return brandComplete(body);
            case "panel.example GET /api/v2/brand/manifest": return manifest(query.get("applicationId"));
            case "panel.example POST /api/v2/enrollment/challenge": return enrollmentChallenge(body);
            case "panel.example POST /api/v2/enrollment/complete": return enrollmentComplete(body);
            case "panel.example POST /api/v2/device/challenge": return deviceChallenge(body);
            case "panel.example POST /api/v2/device/config": return configuration(body);
            case "panel.example POST /api/v2/device/action/challenge": return actionChallenge(body);
            case "panel.example POST /api/v2/device/action": return action(body);
            case "backend.example POST /api/diagnostics": return diagnostics(body);
            case "api.example GET /api/settings": return obj("success", true, "data", settings());
            case "api.example POST /api/auth":
            case "api.example POST /api/sync":
                return obj("success", true, "data", obj("macAddress", body.get("macAddress"), "playlistUrl", "",
                    "licenseActive", false, "messages", data("messages.json")), "message", REFUSED);
            default:
                // api.example's activation, upload, identity, VPN and MAG routes, and the token-only
                // media and stream routes of api.sample-host.example and provider.example: no licence,
                // so no token and no service.
                if (host.equals("api.example") || host.equals("api.sample-host.example") || host.equals("provider.example"))
                    throw new Refusal(403, REFUSED);
                throw new Refusal(404, "Unknown route " + call);
        }
    }

    // ---- brand registration: the build's brand key becomes an installation

    static Map<String, Object> brandChallenge(Map<String, Object> body) throws Exception {
        String brandId = str(body, "brandId"), appId = str(body, "applicationId"), key = str(body, "publicKey");
        Map<String, Object> brand = asMap(asMap(data("brands.json")).get(brandId));
        if (brand == null || !asList(brand.get("applicationIds")).contains(appId)) throw new Refusal(403, "Unknown brand or application");
        String fingerprint = fingerprint(publicKey(key));
        String id = UUID.randomUUID().toString(), nonce = nonce();
        String message = String.join("\n", "obreza-brand-registration-v1", issuer(), brandId, appId, id, nonce, fingerprint);
        challenges.put(id, obj("kind", "brand", "nonce", nonce, "brandId", brandId, "applicationId", appId,
            "publicKey", key, "keyFingerprint", fingerprint, "message", message));
        return obj("success", true, "challengeId", id, "nonce", nonce, "issuer", issuer(), "brandId", brandId,
            "applicationId", appId, "keyFingerprint", fingerprint, "message", message);
    }

    static Map<String, Object> brandComplete(Map<String, Object> body) throws Exception {
        Map<String, Object> c = take(body, "brand");
        if (!c.get("brandId").equals(body.get("brandId")) || !c.get("applicationId").equals(body.get("applicationId")))
            throw new Refusal(403, "Challenge does not match");
        verify(c, body);
        Map<String, Object> installation = installations.values().stream()
            .filter(i -> i.get("keyFingerprint").equals(c.get("keyFingerprint"))).findFirst().orElse(null);
        if (installation == null) {
            installation = obj("installationId", UUID.randomUUID().toString(), "brandId", c.get("brandId"),
                "applicationId", c.get("applicationId"), "keyFingerprint", c.get("keyFingerprint"),
                "publicKey", c.get("publicKey"), "deviceId", UUID.randomUUID().toString());
            installations.put((String) installation.get("installationId"), installation);
        }
        return obj("success", true, "installationId", installation.get("installationId"), "brandId", c.get("brandId"),
            "applicationId", c.get("applicationId"), "keyFingerprint", c.get("keyFingerprint"));
    }

    // ---- enrollment with a pairing code: the signature is checked, then the licence is refused

    static Map<String, Object> enrollmentChallenge(Map<String, Object> body) throws Exception {
        String code = str(body, "code").replace("-", "").replace(" ", "");
        if (!code.matches("[a-fA-F0-9]{20}")) throw new Refusal(400, "Malformed pairing code");
        String key = str(body, "publicKey");
        return proofChallenge("enroll", str(body, "applicationId"), key, fingerprint(publicKey(key)), "");
    }

    static Map<String, Object> enrollmentComplete(Map<String, Object> body) throws Exception {
        verify(take(body, "enroll"), body);
        throw new Refusal(403, REFUSED);
    }

    // ---- device configuration: signed with the installation's key; never a licence or lease

    static Map<String, Object> deviceChallenge(Map<String, Object> body) throws Exception {
        Map<String, Object> i = installation(body);
        return proofChallenge("config", (String) i.get("applicationId"), (String) i.get("publicKey"),
            (String) i.get("keyFingerprint"), (String) i.get("installationId"));
    }

    static Map<String, Object> configuration(Map<String, Object> body) throws Exception {
        Map<String, Object> i = installation(body);
        Map<String, Object> c = take(body, "config");
        if (!i.get("installationId").equals(c.get("installationId"))) throw new Refusal(403, "Challenge does not match");
        verify(c, body);
        Map<String, Object> settings = settings();
        Map<String, Object> brand = asMap(asMap(data("brands.json")).get(i.get("brandId")));
        List<Object> catalog = new ArrayList<>();
        // Each entry as the panel lists it, but none may play: there is no licence.
        for (Object item : asList(data("catalog.json"))) {
            Map<String, Object> entry = new LinkedHashMap<>(asMap(item));
            entry.put("canPlay", false);
            catalog.add(entry);
        }
        Map<String, Object> result = obj("success", true, "installationId", i.get("installationId"),
            "brand", obj("id", i.get("brandId"), "applicationId", i.get("applicationId"), "name", brand.get("name")),
            "device", obj("id", i.get("deviceId")),
            "license", obj("canPlay", false, "status", "unlicensed", "reason", REFUSED),
            "policy", settings.get("policy"),
            "privateProvider", null,
            "capabilities", data("capabilities.json"),
            "configuration", settings.get("configuration"),
            "catalog", page(catalog, str(body, "catalogPage")),
            "messages", page(asList(data("messages.json")), str(body, "messagesPage")));
        return result;
    }

    // ---- signed device actions

    static Map<String, Object> actionChallenge(Map<String, Object> body) throws Exception {
        Map<String, Object> i = installation(body);
        String action = str(body, "action"), id = UUID.randomUUID().toString(), nonce = nonce();
        String hash = hex(sha256(Json.canonical(body.get("payload")).getBytes(StandardCharsets.UTF_8)));
        String message = String.join("\n", "obreza-action-v1", issuer(), action, id, nonce,
            (String) i.get("applicationId"), (String) i.get("keyFingerprint"), (String) i.get("installationId"), hash);
        challenges.put(id, obj("kind", "action", "nonce", nonce, "installationId", i.get("installationId"),
            "action", action, "requestHash", hash, "publicKey", i.get("publicKey"), "message", message));
        return obj("success", true, "challengeId", id, "nonce", nonce, "issuer", issuer(), "applicationId",
            i.get("applicationId"), "installationId", i.get("installationId"), "requestHash", hash, "message", message);
    }

    static Map<String, Object> action(Map<String, Object> body) throws Exception {
        Map<String, Object> i = installation(body);
        Map<String, Object> c = take(body, "action");
        String hash = hex(sha256(Json.canonical(body.get("payload")).getBytes(StandardCharsets.UTF_8)));
        if (!i.get("installationId").equals(c.get("installationId")) || !c.get("action").equals(body.get("action"))
            || !c.get("requestHash").equals(hash)) throw new Refusal(403, "Challenge does not match");
        verify(c, body);
        Map<String, Object> payload = asMap(body.get("payload"));
        switch (str(body, "action")) {
            case "redeem_voucher":
                throw new Refusal(403, REFUSED);
            case "save_manual_playlist": {
                Map<String, Object> caps = asMap(data("capabilities.json"));
                boolean xtream = "xtream".equalsIgnoreCase(String.valueOf(payload.get("sourceType")));
                if (!Boolean.TRUE.equals(caps.get(xtream ? "manualXtream" : "manualM3u")))
                    throw new Refusal(403, "Manual playlists are not enabled for this app");
                i.put("manualPlaylist", payload);
                received.add(obj("action", "save_manual_playlist", "payload", payload));
                return obj("success", true, "saved", true);
            }
            case "diagnostics":
                received.add(obj("action", "diagnostics", "payload", payload));
                return obj("success", true, "accepted", true);
            default:
                throw new Refusal(400, "Unknown action");
        }
    }

    // ---- update manifest and media

    static Map<String, Object> manifest(String appId) throws Exception {
        Map<String, Object> manifest = asMap(data("manifest.json"));
        String brandId = asMap(data("brands.json")).entrySet().stream()
            .filter(e -> asList(asMap(e.getValue()).get("applicationIds")).contains(appId))
            .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new Refusal(404, "Unknown application"));
        Map<String, Object> update = asMap(manifest.get("update"));
        Object offer = null;
        if (update != null) {
            byte[] file = Files.readAllBytes(data.resolve("media").resolve((String) update.get("file")));
            offer = obj("versionCode", update.get("versionCode"), "versionName", update.get("versionName"),
                "url", issuer() + "/api/v2/media/" + update.get("file"), "sha256", hex(sha256(file)),
                "bytes", file.length, "releaseNotes", update.get("releaseNotes"));
        }
        return obj("success", true, "applicationId", appId, "brandId", brandId,
            "minimumVersionCode", manifest.get("minimumVersionCode"), "update", offer);
    }

    /** A file of data/media, whole or from a byte offset (Range: bytes=N-, If-Range by ETag). */
    static void media(HttpExchange ex, String name) throws Exception {
        Path file = data.resolve("media").resolve(name).normalize();
        if (!file.startsWith(data.resolve("media")) || !Files.isRegularFile(file)) {
            reply(ex, 404, obj("success", false, "error", "Not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String etag = "\"" + hex(sha256(bytes)).substring(0, 16) + "\"";
        String range = ex.getRequestHeaders().getFirst("Range"), ifRange = ex.getRequestHeaders().getFirst("If-Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        ex.getResponseBody().write(bytes, from, bytes.length - from);
    }

    // ---- diagnostics intake (backend.example)

    static Map<String, Object> diagnostics(Map<String, Object> body) {
        if (str(body, "macAddress").isBlank() || str(body, "deviceKey").isBlank()) throw new Refusal(403, "Unknown device");
        List<Object> accepted = new ArrayList<>();
        for (Object event : asList(body.get("events"))) {
            Object id = asMap(event).get("id");
            if (id instanceof String) {
                received.add(event);
                accepted.add(id);
            }
        }
        return obj("success", true, "acceptedIds", accepted);
    }

    // ---- helpers

    static Map<String, Object> proofChallenge(String purpose, String appId, String key, String fingerprint, String installationId) {
        String id = UUID.randomUUID().toString(), nonce = nonce();
        String message = String.join("\n", "obreza-installation-v1", issuer(), purpose, id, nonce, appId, fingerprint, installationId);
        challenges.put(id, obj("kind", purpose, "nonce", nonce, "publicKey", key, "installationId", installationId, "message", message));
        return obj("success", true, "challengeId", id, "nonce", nonce, "issuer", issuer(), "purpose", purpose,
            "applicationId", appId, "keyFingerprint", fingerprint, "installationId", installationId, "message", message);
    }

    /** The open challenge the request answers, removed so it can't be answered twice. */
    static Map<String, Object> take(Map<String, Object> body, String kind) {
        Map<String, Object> c = challenges.remove(str(body, "challengeId"));
        if (c == null || !c.get("kind").equals(kind) || !c.get("nonce").equals(body.get("nonce")))
            throw new Refusal(403, "Unknown or used challenge");
        return c;
    }

    static void verify(Map<String, Object> challenge, Map<String, Object> body) throws Exception {
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey((String) challenge.get("publicKey")))));
        check.update(((String) challenge.get("message")).getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try { valid = check.verify(Base64.getDecoder().decode(str(body, "signature"))); } catch (Exception e) { valid = false; }
        if (!valid) throw new Refusal(401, "Invalid signature");
    }

    static Map<String, Object> installation(Map<String, Object> body) {
        Map<String, Object> i = installations.get(str(body, "installationId"));
        if (i == null || !i.get("applicationId").equals(body.get("applicationId"))) throw new Refusal(403, "Unknown installation");
        return i;
    }

    static Map<String, Object> settings() throws Exception { return asMap(data("settings.json")); }

    static Map<String, Object> page(List<Object> items, String number) {
        int page = Integer.parseInt(number), pages = Math.max(1, (items.size() + PAGE - 1) / PAGE);
        int from = Math.min(items.size(), (page - 1) * PAGE);
        return obj("page", page, "pages", pages, "items", items.subList(from, Math.min(items.size(), from + PAGE)));
    }

    static Object data(String name) throws Exception {
        return Json.parse(Files.readString(data.resolve(name)));
    }

    static String issuer() { return "https://panel.example"; }

    static byte[] publicKey(String base64) throws Exception {
        byte[] key = Base64.getDecoder().decode(base64);
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        return key;
    }

    static String fingerprint(byte[] key) throws Exception { return hex(sha256(key)); }

    static byte[] sha256(byte[] value) throws Exception { return MessageDigest.getInstance("SHA-256").digest(value); }

    static String hex(byte[] value) { return HexFormat.of().formatHex(value); }

    static String nonce() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException(key + " missing");
        return (String) value;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void reply(HttpExchange ex, int status, Object value) throws Exception {
        byte[] bytes = Json.write(value).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) map.put((String) kv[n], kv[n + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) { return (Map<String, Object>) value; }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value) { return value == null ? List.of() : (List<Object>) value; }

    /** Minimal JSON: objects are maps, arrays lists, numbers kept as their text (Json.Num). */
    static final class Json {
        record Num(String text) {
            @Override public String toString() { return text; }
        }

        final String s;
        int at;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("trailing text");
            return value;
        }

        void space() { while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++; }

        Object value() {
            space();
            char c = s.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (s.charAt(at) == '}') { at++; return map; }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(at++) == ',');
                if (s.charAt(at - 1) != '}') throw new IllegalArgumentException("expected }");
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (s.charAt(at) == ']') { at++; return list; }
                do { list.add(value()); space(); } while (s.charAt(at++) == ',');
                if (s.charAt(at - 1) != ']') throw new IllegalArgumentException("expected ]");
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < s.length() && "+-0123456789.eE".indexOf(s.charAt(at)) >= 0) at++;
            if (start == at) throw new IllegalArgumentException("unexpected " + c);
            return new Num(s.substring(start, at));
        }

        void expect(char c) {
            if (s.charAt(at++) != c) throw new IllegalArgumentException("expected " + c);
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(at++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(at++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
            return out.toString();
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) return quote((String) value, false);
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                    out.append(out.length() > 1 ? "," : "").append(quote((String) e.getKey(), false)).append(':').append(write(e.getValue()));
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(write(item));
                return out.append(']').toString();
            }
            return value.toString();
        }

        /**
         * The app's canonicalPayload (PlatformEnrollmentClient.kt) as Gson writes it: keys sorted and
         * written HTML-safe (Gson().toJson), values as JsonElement.toString() writes them.
         */
        static String canonical(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) value).entrySet())
                    out.append(out.length() > 1 ? "," : "").append(quote((String) e.getKey(), true)).append(':').append(canonical(e.getValue()));
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(canonical(item));
                return out.append(']').toString();
            }
            return write(value);
        }

        static String quote(String text, boolean htmlSafe) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\t': out.append("\\t"); break;
                    case '\b': out.append("\\b"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\f': out.append("\\f"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029' || htmlSafe && "<>&='".indexOf(c) >= 0)
                            out.append(String.format("\\u%04x", (int) c));
                        else out.append(c);
                }
            }
            return out.append('"').toString();
        }
    }
}
