// Stand-in for the app's cloud backends (not the real services): the customer server's shipment
// API (trips, reference lists, live trips, edit and end), on the customer server's port 9007.
// Trips are kept in memory; every call must carry the customer's uid and ukey (its config).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class ShipmentService {
    private final JsonObject tenants;
    private final List<JsonObject> trips = new ArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    ShipmentService(JsonObject tenants) {
        this.tenants = tenants;
    }

    void register(CloudServer server) {
        server.on("GET", "/api/v1/(locations|products|gateways|tags)", (http, m) -> call(http, t -> list(http, t, m.group(1))));
        server.on("GET", "/api/v1/livetrips", (http, m) -> call(http, t -> liveTrips(http, t)));
        server.on("POST", "/api/v2/trips", (http, m) -> call(http, t -> create(http, t)));
        server.on("GET", "/api/v1/editTrip/(\\d+)", (http, m) -> call(http, t -> trip(http, t, m.group(1))));
        server.on("POST", "/api/v1/editTrip", (http, m) -> call(http, t -> edit(http, t)));
        server.on("POST", "/api/v1/endTrip/([^/]+)", (http, m) -> call(http, t -> end(http, t, m.group(1))));
        // Test control: no trips.
        server.on("POST", "/stub/shipments/reset", (http, m) -> {
            synchronized (trips) {
                trips.clear();
            }
            http.reply(204, null);
        });
    }

    interface TenantCall {
        void run(String tenant) throws IOException;
    }

    /** Runs the call for the customer whose uid and ukey the request carries. */
    private void call(Http http, TenantCall call) throws IOException {
        for (Map.Entry<String, JsonElement> t : tenants.entrySet()) {
            JsonObject config = t.getValue().getAsJsonObject().getAsJsonObject("customerConfig");
            if (config.get("string_uuid").getAsString().equals(http.query.get("uid"))
                    && config.get("string_ukey").getAsString().equals(http.query.get("ukey"))) {
                synchronized (trips) {
                    call.run(t.getKey());
                }
                return;
            }
        }
        http.reply(401, Http.obj("status", "failure", "message", "Unknown uid or ukey"));
    }

    private JsonObject tenant(String name) {
        return tenants.getAsJsonObject(name);
    }

    private void list(Http http, String tenant, String kind) throws IOException {
        JsonArray data = new JsonArray();
        if (kind.equals("tags")) {
            for (JsonElement tag : tenant(tenant).getAsJsonArray("tags")) {
                data.add(Http.obj("cid", tag.getAsJsonObject().get("clientId")));
            }
        } else {
            String field = kind.equals("locations") ? "lname" : kind.equals("products") ? "pname" : "gateway_id";
            for (JsonElement v : tenant(tenant).getAsJsonArray(kind)) {
                data.add(Http.obj(field, v));
            }
        }
        http.reply(200, Http.obj("status", "success", "data", data));
    }

    private static String date(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000));
    }

    private JsonObject find(String tenant, String id) {
        for (JsonObject trip : trips) {
            if (trip.get("tenant").getAsString().equals(tenant) && trip.get("id").getAsString().equals(id)) return trip;
        }
        return null;
    }

    private JsonObject liveTripOf(String tenant, String sensorId) {
        for (JsonObject trip : trips) {
            if (!trip.get("tenant").getAsString().equals(tenant) || !trip.get("status").getAsString().equals("live")) continue;
            for (JsonElement pair : trip.getAsJsonArray("crateSensors")) {
                if (pair.getAsJsonObject().get("sensor_id").getAsString().equals(sensorId)) return trip;
            }
        }
        return null;
    }

    private void liveTrips(Http http, String tenant) throws IOException {
        JsonArray data = new JsonArray();
        for (JsonObject trip : trips) {
            if (!trip.get("tenant").getAsString().equals(tenant) || !trip.get("status").getAsString().equals("live")) continue;
            long now = System.currentTimeMillis() / 1000;
            long from = trip.get("departureDate").getAsLong(), to = trip.get("arrivalDate").getAsLong();
            long progress = to <= from ? 100 : Math.max(0, Math.min(100, (now - from) * 100 / (to - from)));
            data.add(Http.obj("id", trip.get("id").getAsString(), "source", trip.get("source").getAsString(),
                    "destination", trip.get("destination").getAsString(), "departureDate", date(from), "arrivalDate", date(to),
                    "status", "live", "eta", date(to), "gateway", trip.get("gateway").getAsString(),
                    "productFamily", trip.get("product").getAsString(), "progress", String.valueOf(progress),
                    "locationLat", "", "locationLng", "", "shipmentRisk", "low"));
        }
        http.reply(200, Http.obj("status", "success", "data", data));
    }

    /** A new trip: each sensor must be one of the customer's tags and not on another live trip. */
    private void create(Http http, String tenant) throws IOException {
        JsonObject body = http.json();
        JsonArray result = new JsonArray();
        JsonArray accepted = new JsonArray();
        for (JsonElement e : body.has("crateSensors") ? body.getAsJsonArray("crateSensors") : new JsonArray()) {
            String sensor = e.getAsJsonObject().get("sensor_id").getAsString();
            String mac = null;
            for (JsonElement tag : tenant(tenant).getAsJsonArray("tags")) {
                if (tag.getAsJsonObject().get("clientId").getAsString().equals(sensor)) mac = tag.getAsJsonObject().get("deviceId").getAsString();
            }
            if (mac == null) {
                result.add(Http.obj("sid", "-1", "sensor_id", sensor, "status", "is not a tag of this customer"));
            } else if (liveTripOf(tenant, sensor) != null) {
                result.add(Http.obj("sid", "-1", "sensor_id", sensor, "status", "is already mapped to a trip"));
            } else {
                result.add(Http.obj("sid", String.valueOf(accepted.size() + 1), "sensor_id", sensor, "sensor_mac_id", mac, "status", "attached"));
                accepted.add(e);
            }
        }
        if (accepted.size() == 0 || !body.has("source") || !body.has("destination")) {
            http.reply(200, Http.obj("status", "failure", "statusCode", 500, "message", "No sensor could be attached", "trip", result));
            return;
        }
        JsonObject trip = body.deepCopy();
        String id = String.valueOf(nextId.incrementAndGet());
        trip.addProperty("id", id);
        trip.addProperty("tenant", tenant);
        trip.addProperty("status", "live");
        trip.addProperty("product", body.has("product_id") ? body.get("product_id").getAsString() : "");
        trip.add("crateSensors", accepted);
        trips.add(trip);
        http.reply(200, Http.obj("status", "success", "statusCode", 200, "tripId", id, "trip", result));
    }

    private void trip(Http http, String tenant, String id) throws IOException {
        JsonObject trip = find(tenant, id);
        if (trip == null) {
            http.reply(200, Http.obj("status", "failure", "message", "No such trip"));
            return;
        }
        http.reply(200, Http.obj("status", "success", "data", Http.obj("source", trip.get("source"),
                "destination", trip.get("destination"), "product_id", trip.get("product"), "gateway", trip.get("gateway"),
                "departureDate", date(trip.get("departureDate").getAsLong()), "arrivalDate", date(trip.get("arrivalDate").getAsLong()),
                "crateSensors", trip.getAsJsonArray("crateSensors"))));
    }

    private void edit(Http http, String tenant) throws IOException {
        JsonObject body = http.json();
        JsonObject trip = body.has("id") ? find(tenant, body.get("id").getAsString()) : null;
        if (trip == null || !trip.get("status").getAsString().equals("live")) {
            http.reply(200, Http.obj("status", "failure", "message", "No such live trip"));
            return;
        }
        for (String field : new String[]{"source", "destination", "departureDate", "arrivalDate", "gateway", "category", "container_id", "crateSensors"}) {
            if (body.has(field)) trip.add(field, body.get(field));
        }
        if (body.has("product_id")) trip.add("product", body.get("product_id"));
        http.reply(200, Http.obj("status", "success"));
    }

    private void end(Http http, String tenant, String id) throws IOException {
        JsonObject trip = find(tenant, id);
        if (trip == null || !trip.get("status").getAsString().equals("live")) {
            http.reply(200, Http.obj("status", "failure", "message", "No such live trip"));
            return;
        }
        trip.addProperty("status", "ended");
        http.reply(200, Http.obj("status", "success"));
    }
}
