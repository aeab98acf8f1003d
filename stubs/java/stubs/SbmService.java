// Stand-in for the app's cloud backends (not the real services): the SBM registry that the SBM
// and key fob screens read and change (sbmTree lookups, node shadow batteries, sbm updates, key
// fob search, mapping and unmapping), for a signed-in user (Bearer token). In memory, seeded
// from data/sbm.json. The same lookups stand on several hosts in the app; all reach this one.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class SbmService {
    private final Path seed;
    private JsonObject registry;

    SbmService(Path seed) throws IOException {
        this.seed = seed;
        this.registry = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
    }

    void register(CloudServer server) {
        server.on("GET", "/external/sbm/sbmTree", (http, m) -> signedIn(http, () -> tree(http)));
        server.on("POST", "/external/engservice/v2/node/shadow", (http, m) -> signedIn(http, () -> shadow(http)));
        server.on("PUT", "/external/sbm/sbm", (http, m) -> signedIn(http, () -> update(http)));
        server.on("POST", "/external/sbm/keyfob", (http, m) -> signedIn(http, () -> keyfobSearch(http)));
        server.on("POST", "/external/sbm/mapSbmKeyfob", (http, m) -> signedIn(http, () -> map(http)));
        server.on("PUT", "/external/sbm/sbmKeyfobMap", (http, m) -> signedIn(http, () -> unmap(http)));
        // Test control: the registry as seeded.
        server.on("POST", "/stub/sbm/reset", (http, m) -> {
            synchronized (SbmService.class) {
                registry = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
            }
            http.reply(204, null);
        });
    }

    interface Call {
        void run() throws IOException;
    }

    private static void signedIn(Http http, Call call) throws IOException {
        if (AuthService.session(http) == null) {
            http.reply(401, Http.obj("message", "Unauthorized"));
            return;
        }
        synchronized (SbmService.class) {
            call.run();
        }
    }

    private Iterable<JsonElement> sbms() {
        return registry.getAsJsonArray("sbms");
    }

    private JsonObject keyfob(String field, String value) {
        for (JsonElement k : registry.getAsJsonArray("keyfobs")) {
            if (k.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) return k.getAsJsonObject();
        }
        return null;
    }

    private JsonObject sbmOfKeyfob(int keyfobId) {
        for (JsonElement s : sbms()) {
            for (JsonElement id : s.getAsJsonObject().getAsJsonArray("keyfobs")) {
                if (id.getAsInt() == keyfobId) return s.getAsJsonObject();
            }
        }
        return null;
    }

    /** An SBM as the app reads it: key fobs and functionality as JSON text. */
    private JsonObject record(JsonObject sbm) {
        JsonArray keyfobs = new JsonArray();
        for (JsonElement id : sbm.getAsJsonArray("keyfobs")) {
            JsonObject k = keyfob("id", id.getAsString());
            keyfobs.add(Http.obj("id", k.get("id"), "name", k.get("name"), "enc_key_secondary", k.get("enc_key_secondary"),
                    "mac_address", k.get("mac_address")));
        }
        JsonObject record = sbm.deepCopy();
        record.remove("keyfobs");
        record.addProperty("sbm_id", sbm.get("sbm_id").getAsString());
        record.addProperty("date_of_mapping", sbm.get("date_of_mapping").getAsString());
        record.addProperty("keyfobs_mapped", keyfobs.toString());
        record.addProperty("functionality", sbm.get("functionality").toString());
        return record;
    }

    /** Finds the SBM by its barcode, by the name of a key fob mapped to it, or by VIN. */
    private void tree(Http http) throws IOException {
        JsonArray data = new JsonArray();
        for (JsonElement e : sbms()) {
            JsonObject sbm = e.getAsJsonObject();
            String barcode = http.query.get("barcode"), keyfobName = http.query.get("keyfob"), vin = http.query.get("vin");
            JsonObject k = keyfobName == null ? null : keyfob("name", keyfobName);
            JsonElement sbmVin = sbm.getAsJsonObject("functionality").get("vin");
            if ((barcode != null && barcode.equalsIgnoreCase(sbm.get("sbm_barcode").getAsString()))
                    || (k != null && sbm == sbmOfKeyfob(k.get("id").getAsInt()))
                    || (vin != null && sbmVin != null && vin.equalsIgnoreCase(sbmVin.getAsString()))) {
                data.add(record(sbm));
            }
        }
        http.reply(200, data.size() == 0 ? Http.obj("status", "success", "message", "No records found", "data", data)
                : Http.obj("status", "success", "data", data));
    }

    /** Battery and last-seen time of the SBMs and key fobs asked for by client id. */
    private void shadow(Http http) throws IOException {
        JsonObject battery = registry.getAsJsonObject("battery");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray data = new JsonArray();
        for (JsonElement id : http.json().getAsJsonObject("filters").getAsJsonArray("client_id")) {
            if (id.isJsonNull() || !battery.has(id.getAsString())) continue;
            data.add(Http.obj("client_id", id.getAsString(), "nd_timestamp", utc.format(new Date()),
                    "battery_level", battery.get(id.getAsString())));
        }
        http.reply(200, Http.obj("status", "success", "data", data));
    }

    private JsonObject sbmById(JsonObject body) {
        if (!body.has("sbm_id")) return null;
        for (JsonElement e : sbms()) {
            if (e.getAsJsonObject().get("sbm_id").getAsInt() == body.get("sbm_id").getAsInt()) return e.getAsJsonObject();
        }
        return null;
    }

    /** Merges the given functionality (VIN, immobilisation) or firmware version into the SBM. */
    private void update(Http http) throws IOException {
        JsonObject body = http.json();
        JsonObject sbm = sbmById(body);
        if (sbm == null) {
            http.reply(200, Http.obj("status", "failure", "message", "Unknown SBM"));
            return;
        }
        if (body.has("functionality")) {
            body.getAsJsonObject("functionality").entrySet().forEach(f -> sbm.getAsJsonObject("functionality").add(f.getKey(), f.getValue()));
        }
        if (body.has("sw_ver")) {
            sbm.add("sw_ver", body.get("sw_ver"));
        }
        http.reply(200, Http.obj("status", "success"));
    }

    private void keyfobSearch(Http http) throws IOException {
        JsonObject k = keyfob("name", http.json().getAsJsonObject("filters").getAsJsonArray("name").get(0).getAsString());
        if (k == null) {
            http.reply(200, Http.obj("status", "success", "message", "No records found"));
            return;
        }
        JsonObject found = k.deepCopy();
        found.addProperty("id", k.get("id").getAsString());
        found.addProperty("internal_id", sbmOfKeyfob(k.get("id").getAsInt()) == null ? "on_shelf" : "mapped");
        JsonArray data = new JsonArray();
        data.add(found);
        http.reply(200, Http.obj("status", "success", "data", data));
    }

    private static JsonObject counts(int success, int failed) {
        JsonArray response = new JsonArray();
        response.add(Http.obj("success", success, "failed", failed));
        return Http.obj("status", "success", "response", response);
    }

    /** Maps a key fob on the shelf to an SBM. */
    private void map(Http http) throws IOException {
        int success = 0, failed = 0;
        for (JsonElement e : JsonParser.parseString(http.body).getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            JsonObject sbm = sbmById(m);
            if (sbm != null && m.has("keyfob_id") && keyfob("id", m.get("keyfob_id").getAsString()) != null
                    && sbmOfKeyfob(m.get("keyfob_id").getAsInt()) == null) {
                sbm.getAsJsonArray("keyfobs").add(m.get("keyfob_id").getAsInt());
                success++;
            } else {
                failed++;
            }
        }
        http.reply(200, counts(success, failed));
    }

    /** Puts key fobs back on the shelf. */
    private void unmap(Http http) throws IOException {
        int success = 0, failed = 0;
        for (JsonElement id : http.json().getAsJsonArray("id")) {
            JsonObject sbm = sbmOfKeyfob(id.getAsInt());
            if (sbm != null) {
                sbm.getAsJsonArray("keyfobs").remove(id);
                success++;
            } else {
                failed++;
            }
        }
        http.reply(200, counts(success, failed));
    }
}
