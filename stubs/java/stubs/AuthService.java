// Stand-in for the app's cloud backends (not the real services): OTP login, PIN login, tokens,
// the IoT hub SAS token and the customer's address and config, for the tenants in
// data/tenants.json. Written from the app's requests and the answers it parses.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the login flow on CloudServer routes. generate stores a six-digit OTP under a random
 * txnId and appends it to the outbox file instead of sending it. validate checks the OTP's tenant,
 * expiry and code, then marks the user. login then needs that mark, keeps the device's androidId
 * and PIN, and opens a session; verify and recreatePin later accept only that same androidId.
 * Sessions live in static maps keyed by access and refresh token, so session() and sasValid() work
 * for other stubs; refresh and logout drop the old pair. The SAS key is drawn at random in each
 * process, so sasValid passes only tokens this run issued.
 */
final class AuthService {
    static final String HUB_HOST = "hub.service.example";
    static final long OTP_TTL_MS = 5 * 60 * 1000;
    static final long ACCESS_TTL_MS = 30 * 60 * 1000;
    static final long SAS_TTL_S = 24 * 3600;

    private static final byte[] HUB_KEY = new byte[32];
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        RANDOM.nextBytes(HUB_KEY);
    }

    /** A pending OTP. */
    private static final class Otp {
        String tenant;
        JsonObject user;
        String code;
        long expiresAt;
    }

    /** A session's tokens. */
    static final class Session {
        String tenant;
        JsonObject user;
        String accessToken;
        String refreshToken;
        long accessExpiresAt;
    }

    private final JsonObject tenants;
    private final Path outbox;
    private final Map<String, Otp> otps = new ConcurrentHashMap<>();
    private final Map<String, Boolean> otpValidated = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    static final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private static final Map<String, Session> byRefresh = new ConcurrentHashMap<>();

    AuthService(JsonObject tenants, Path outbox) {
        this.tenants = tenants;
        this.outbox = outbox;
    }

    void register(CloudServer server) {
        server.on("POST", "/external/mobile/otp/v3/generate", (http, m) -> generate(http));
        server.on("POST", "/external/mobile/otp/v2/validate", (http, m) -> validate(http));
        server.on("POST", "/external/mobile/auth/v2/login", (http, m) -> login(http));
        server.on("PUT", "/external/mobile/auth/v2/refresh", (http, m) -> recreatePin(http));
        server.on("POST", "/external/mobile/auth/v2/verify", (http, m) -> verify(http));
        server.on("GET", "/external/refresh/(.+)", (http, m) -> refresh(http, m.group(1)));
        server.on("POST", "/external/auth/logout/(.*)", (http, m) -> logout(http, m.group(1)));
        server.on("GET", "/external/v2/otp/get-otp/.*", (http, m) -> customer(http));
        // Test control: every access token expires now, as if the session had been idle.
        server.on("POST", "/stub/expire-access-tokens", (http, m) -> {
            byAccess.values().forEach(s -> s.accessExpiresAt = 0);
            http.reply(204, null);
        });
    }

    /** The session of a request's Bearer token, or null when it is unknown or expired. */
    static Session session(Http http) {
        String token = http.bearer();
        Session s = token == null ? null : byAccess.get(token);
        return s != null && s.accessExpiresAt > System.currentTimeMillis() ? s : null;
    }

    /** Checks a hub Authorization header: signed here, for this device, not expired. */
    static boolean sasValid(String header, String deviceId) {
        if (header == null || !header.startsWith("SharedAccessSignature sr=")) return false;
        Map<String, String> parts = new ConcurrentHashMap<>();
        for (String pair : header.substring("SharedAccessSignature ".length()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) parts.put(kv[0], kv[1]);
        }
        String sr = parts.get("sr"), se = parts.get("se"), sig = parts.get("sig");
        return sr != null && se != null && sig != null
                && sr.equals(HUB_HOST + "/devices/" + deviceId)
                && Long.parseLong(se) > System.currentTimeMillis() / 1000
                && sig.equals(sign(sr + "\n" + se));
    }

    private static String sas(String deviceId) {
        String sr = HUB_HOST + "/devices/" + deviceId;
        String se = String.valueOf(System.currentTimeMillis() / 1000 + SAS_TTL_S);
        return "SharedAccessSignature sr=" + sr + "&sig=" + sign(sr + "\n" + se) + "&se=" + se;
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HUB_KEY, "HmacSHA256"));
            // An Azure IoT hub takes a signature over the URL-encoded resource URI, keyed with the
            // decoded device key and sent as standard Base64 that is URL-encoded. This stub
            // instead signs the raw sr with its own random key and writes unpadded Base64url, so
            // its tokens pass only its own sasValid.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject tenant(String name) {
        return name == null ? null : tenants.getAsJsonObject(name.trim().toLowerCase());
    }

    private JsonObject user(JsonObject tenant, String field, String value) {
        for (JsonElement e : tenant.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has(field) && u.get(field).getAsString().equalsIgnoreCase(value)) return u;
        }
        return null;
    }

    private JsonObject userById(String tenantName, String userId) {
        JsonObject tenant = tenant(tenantName);
        return tenant == null || userId == null ? null : user(tenant, "userId", userId);
    }

    private void generate(Http http) throws IOException {
        JsonObject tenant = tenant(http.header("tenantid"));
        if (tenant == null) {
            http.reply(500, Http.obj("message", "Tenant Not Recognised."));
            return;
        }
        JsonObject body = http.json();
        boolean byPhone = body.has("phone");
        if ((!byPhone && !body.has("email")) || !body.has("code")) {
            http.reply(400, Http.obj("message", "phone or email, and code, are required"));
            return;
        }
        JsonObject user = byPhone ? user(tenant, "phone", body.get("phone").getAsString())
                : user(tenant, "email", body.get("email").getAsString());
        if (user == null) {
            http.reply(456, Http.obj("message", "Unable to find user."));
            return;
        }
        if (byPhone && !user.get("code").getAsString().equals(body.get("code").getAsString())) {
            http.reply(456, Http.obj("message", "Unable to send SMS to this number."));
            return;
        }
        Otp otp = new Otp();
        otp.tenant = http.header("tenantid").trim().toLowerCase();
        otp.user = user;
        otp.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        otp.expiresAt = System.currentTimeMillis() + OTP_TTL_MS;
        String txnId = UUID.randomUUID().toString();
        otps.put(txnId, otp);
        String to = byPhone ? "SMS to " + user.get("code").getAsString() + " " + user.get("phone").getAsString()
                : "Email to " + user.get("email").getAsString();
        deliver(to + ": your SmartLink OTP is " + otp.code);
        JsonArray data = new JsonArray();
        data.add(Http.obj("txnId", txnId));
        // the OTP transaction is created
        http.reply(201, Http.obj("status", "success", "data", data));
    }

    private void deliver(String message) throws IOException {
        System.out.println(message);
        Files.writeString(outbox, message + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void validate(Http http) throws IOException {
        JsonObject body = http.json();
        String txnId = body.has("txnId") && !body.get("txnId").isJsonNull() ? body.get("txnId").getAsString() : "";
        Otp otp = otps.get(txnId);
        if (otp == null || otp.expiresAt < System.currentTimeMillis()) {
            otps.remove(txnId);
            http.reply(457, Http.obj("message", "Txn Id sent is invalid or expired."));
            return;
        }
        if (!otp.tenant.equals(String.valueOf(http.header("tenantid")).trim().toLowerCase())) {
            http.reply(456, Http.obj("message", "Tenant does not match the OTP."));
            return;
        }
        if (!body.has("token") || !otp.code.equals(body.get("token").getAsString())) {
            http.reply(457, Http.obj("message", "Token could not be validated"));
            return;
        }
        otps.remove(txnId);
        String userId = otp.user.get("userId").getAsString();
        otpValidated.put(userId, true);
        http.exchange.getResponseHeaders().set("userId", userId);
        http.reply(200, Http.obj("status", "success"));
    }

    private Session open(String tenant, JsonObject user) {
        Session s = new Session();
        s.tenant = tenant;
        s.user = user;
        s.accessToken = UUID.randomUUID().toString();
        s.refreshToken = UUID.randomUUID().toString();
        s.accessExpiresAt = System.currentTimeMillis() + ACCESS_TTL_MS;
        byAccess.put(s.accessToken, s);
        byRefresh.put(s.refreshToken, s);
        return s;
    }

    /** First login after the OTP: registers the device and the PIN, opens a session. */
    private void login(Http http) throws IOException {
        String tenant = String.valueOf(http.header("tenantId")).trim().toLowerCase();
        JsonObject user = userById(tenant, http.header("userId"));
        JsonObject body = http.json();
        if (user == null || otpValidated.remove(user.get("userId").getAsString()) == null
                || !body.has("androidId") || !body.has("userPin")) {
            http.reply(401, Http.obj("status", "failure", "message", "Validate the OTP first"));
            return;
        }
        String userId = user.get("userId").getAsString();
        devices.put(userId, body.get("androidId").getAsString());
        pins.put(userId, body.get("userPin").getAsString());
        GatewayService.deleted.remove(deviceId(userId));
        Session s = open(tenant, user);
        http.exchange.getResponseHeaders().set("tbx-sas-token", sas(deviceId(userId)));
        JsonObject data = Http.obj("accessToken", s.accessToken, "refreshToken", s.refreshToken,
                "userData", Http.obj("username", user.get("username").getAsString()),
                "loggedinDeviceId", Http.obj("contact_number", user.get("phone").getAsString()));
        http.reply(200, Http.obj("status", "success", "data", data));
    }

    private String deviceId(String userId) {
        return "taglink-" + devices.get(userId);
    }

    /** The user and device of a PIN call, or null when the device is not the registered one. */
    private JsonObject registeredUser(Http http, JsonObject body) {
        JsonObject user = userById(String.valueOf(http.header("tenantId")).trim().toLowerCase(), http.header("userId"));
        if (user == null || !body.has("androidId")) return null;
        String device = devices.get(user.get("userId").getAsString());
        return body.get("androidId").getAsString().equals(device) ? user : null;
    }

    /** A new PIN for the registered device after the session expired; answers the SAS only. */
    private void recreatePin(Http http) throws IOException {
        JsonObject body = http.json();
        JsonObject user = registeredUser(http, body);
        if (user == null || !body.has("userPin")) {
            http.reply(401, Http.obj("status", "failure"));
            return;
        }
        String userId = user.get("userId").getAsString();
        pins.put(userId, body.get("userPin").getAsString());
        http.exchange.getResponseHeaders().set("tbx-sas-token", sas(deviceId(userId)));
        http.reply(200, Http.obj("status", "success"));
    }

    /** Login with the saved PIN on the registered device: new tokens and SAS. */
    private void verify(Http http) throws IOException {
        JsonObject body = http.json();
        JsonObject user = registeredUser(http, body);
        if (user == null || !body.has("userPin")
                || !body.get("userPin").getAsString().equals(pins.get(user.get("userId").getAsString()))) {
            http.reply(401, Http.obj("status", "failure", "message", "Pin verification failed"));
            return;
        }
        Session s = open(String.valueOf(http.header("tenantId")).trim().toLowerCase(), user);
        http.exchange.getResponseHeaders().set("tbx-sas-token", sas(deviceId(user.get("userId").getAsString())));
        http.reply(200, Http.obj("status", "success", "data",
                Http.obj("accessToken", s.accessToken, "refreshToken", s.refreshToken)));
    }

    /** New tokens for a refresh token; the old pair is dropped. Status 401 in the body when unknown. */
    private void refresh(Http http, String refreshToken) throws IOException {
        Session old = byRefresh.remove(refreshToken);
        if (old == null) {
            http.reply(200, Http.obj("status", 401, "message", "Refresh token expired"));
            return;
        }
        byAccess.remove(old.accessToken);
        Session s = open(old.tenant, old.user);
        http.reply(200, Http.obj("status", 200, "data",
                Http.obj("accessToken", s.accessToken, "refreshToken", s.refreshToken)));
    }

    private void logout(Http http, String refreshToken) throws IOException {
        Session s = byRefresh.remove(refreshToken);
        if (s == null) {
            http.reply(200, Http.obj("status", "401"));
            return;
        }
        byAccess.remove(s.accessToken);
        http.reply(200, Http.obj("status", "202"));
    }

    /** The customer's server address and config, by company name. */
    private void customer(Http http) throws IOException {
        JsonObject tenant = tenant(http.query.get("name"));
        if (tenant == null) {
            http.reply(404, Http.obj("message", "Unknown customer"));
            return;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        http.reply(200, Http.obj("customerVirtualAddress", tenant.get("serverAddress").getAsString(),
                "serverTimeUtc", utc.format(new Date()),
                "customerConfig", tenant.get("customerConfig").toString()));
    }
}
