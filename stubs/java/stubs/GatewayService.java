// Stand-in for the app's cloud backends (not the real services): the IoT hub's device-to-cloud
// endpoint, and the customer server's tag list (taglinkLogin), tag record-key positions (tagpos)
// and gateway version endpoints. Written from the app's requests and the answers it parses.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class GatewayService {
    private final JsonObject tenants;
    /** Device-to-cloud messages received, by device id. */
    private final Map<String, List<JsonElement>> messages = new ConcurrentHashMap<>();
    /** Last record key and its time per tag, as the gateways report them. */
    private final Map<String, JsonObject> positions = new ConcurrentHashMap<>();
    private final List<JsonElement> versions = new CopyOnWriteArrayList<>();
    private final AtomicInteger refuse = new AtomicInteger();
    /** Devices deleted from the hub; a new login provisions its device again. */
    static final java.util.Set<String> deleted = ConcurrentHashMap.newKeySet();

    GatewayService(JsonObject tenants) {
        this.tenants = tenants;
    }

    void register(CloudServer server) {
        server.on("POST", "/devices/([^/]+)/messages/events", (http, m) -> deviceToCloud(http, m.group(1)));
        server.on("POST", "/restservice/v1/d2c/taglinkLogin", (http, m) -> tagList(http));
        server.on("POST", "/restservice/v1/qtag/tagpos", (http, m) -> tagPosition(http));
        server.on("POST", "/gatewayparamservice/v1/d2c/version", (http, m) -> {
            versions.add(JsonParser.parseString(http.body));
            http.reply(200, Http.obj("status", "success"));
        });
        // Test control: the hub refuses the next n messages (503); the messages a device sent;
        // a device deleted from the hub.
        server.on("POST", "/stub/hub/refuse/(\\d+)", (http, m) -> {
            refuse.set(Integer.parseInt(m.group(1)));
            http.reply(204, null);
        });
        server.on("GET", "/stub/hub/messages/([^/]+)", (http, m) ->
                http.reply(200, messages.getOrDefault(m.group(1), List.of())));
        server.on("GET", "/stub/gateway/versions", (http, m) -> http.reply(200, versions));
        server.on("POST", "/stub/hub/delete/([^/]+)", (http, m) -> {
            deleted.add(m.group(1));
            http.reply(204, null);
        });
    }

    private void deviceToCloud(Http http, String deviceId) throws IOException {
        if (deleted.contains(deviceId)) {
            http.reply(404, Http.obj("Message", "Device not found"));
            return;
        }
        if (!AuthService.sasValid(http.header("Authorization"), deviceId)) {
            http.reply(401, Http.obj("Message", "Unauthorized"));
            return;
        }
        if (refuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            http.reply(503, Http.obj("Message", "Server busy"));
            return;
        }
        messages.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(JsonParser.parseString(http.body));
        http.reply(204, null);
    }

    /** The tags of the customer whose user has this phone number, with their last record keys. */
    private void tagList(Http http) throws IOException {
        String phone = http.json().has("phoneNumber") ? http.json().get("phoneNumber").getAsString() : "";
        for (Map.Entry<String, JsonElement> tenant : tenants.entrySet()) {
            JsonObject t = tenant.getValue().getAsJsonObject();
            for (JsonElement u : t.getAsJsonArray("users")) {
                if (u.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                    JsonArray qtags = new JsonArray();
                    for (JsonElement tag : t.getAsJsonArray("tags")) {
                        String id = tag.getAsJsonObject().get("deviceId").getAsString();
                        JsonObject position = positions.get(id);
                        qtags.add(Http.obj("deviceId", id, "clientId", tag.getAsJsonObject().get("clientId").getAsString(),
                                "recordKey", position == null ? JsonNull.INSTANCE : position.get("recordKey"),
                                "unixTimestamp", position == null ? JsonNull.INSTANCE : position.get("unixTimestamp")));
                    }
                    http.reply(200, Http.obj("qtags", qtags));
                    return;
                }
            }
        }
        http.reply(404, Http.obj("message", "Unknown user"));
    }

    /** A gateway reports how far it has read a tag; signed with its hub SAS token. */
    private void tagPosition(Http http) throws IOException {
        String auth = http.header("authorization");
        String device = auth == null ? "" : auth.replaceAll(".*sr=[^/]+/devices/([^&]+)&.*", "$1");
        JsonObject body = http.json();
        if (!AuthService.sasValid(auth, device)) {
            http.reply(401, Http.obj("message", "Unauthorized"));
            return;
        }
        if (!body.has("deviceId") || !body.has("recordKey")) {
            http.reply(400, Http.obj("message", "deviceId and recordKey are required"));
            return;
        }
        positions.put(body.get("deviceId").getAsString(), body);
        http.reply(200, Http.obj("status", "success"));
    }
}
