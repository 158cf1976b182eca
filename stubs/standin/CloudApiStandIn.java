/*
 * STAND-IN for the car maker's cloud API, which cannot be had here. A small HTTP server on this
 * machine that speaks the app's sealed-JSON envelope (AES-256-GCM under HMAC-SHA256(shared key,
 * session id), the session id coming in the X-Client-Session header) and keeps its vehicles and
 * their telemetry in memory. Every answer is computed from the request and that state:
 *   GET  /api/v1/health                   {"ok":true}
 *   POST /api/v1/client/remote-action     action car_control (lock, unlock, A/C, windows, horn),
 *                                         vehicle_list, nfc_apdu (an emulated card's answers)
 * A request that does not open under its session gets 400 with an empty body.
 * Start it alone with:  mvn -q test-compile exec:java   (port 8787, key from settings.xml)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudApiStandIn {
    /** AID of the card that nfc_apdu emulates (the payment directory, PPSE). */
    public static final String CARD_AID = "325041592E5359532E4444463031";

    public final byte[] sharedKey;
    public final Map<Integer, Vehicle> vehicles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public static final class Vehicle {
        public final int id;
        public final String pairCode;
        public final String model;
        public final String type;
        public volatile boolean online = true;
        /** An asleep car refuses commands with power_level_blocked. */
        public volatile boolean asleep = false;
        public volatile boolean locked = true;
        public volatile boolean acOn = false;
        public volatile int acTemp = 22;
        public final int[] windowsPct = new int[4];
        public volatile int sunroofPct = 0;
        public volatile int hornCount = 0;
        public volatile double soc = 76;
        public volatile int evRangeKm = 320;
        public volatile int fuelRangeKm = 480;

        public Vehicle(int id, String pairCode, String model, String type) {
            this.id = id;
            this.pairCode = pairCode;
            this.model = model;
            this.type = type;
        }

        synchronized JSONObject telemetry() throws Exception {
            JSONArray windows = new JSONArray();
            for (int pct : windowsPct) windows.put(pct);
            return new JSONObject()
                    .put("online", online)
                    .put("locked", locked)
                    .put("lock_confirmed", true)
                    .put("ac_on", acOn)
                    .put("ac_temp_driver", acTemp)
                    .put("power_level", asleep ? 0 : 2)
                    .put("soc", soc)
                    .put("ev_range_km", evRangeKm)
                    .put("fuel_range_km", fuelRangeKm)
                    .put("total_range_km", evRangeKm + fuelRangeKm)
                    .put("win_fl_pct", windowsPct[0]).put("win_fr_pct", windowsPct[1])
                    .put("win_rl_pct", windowsPct[2]).put("win_rr_pct", windowsPct[3])
                    .put("sunroof_pct", sunroofPct)
                    .put("car_type", type);
        }

        synchronized JSONObject listing() throws Exception {
            return new JSONObject().put("id", id).put("vehicle_id", id).put("pair_code", pairCode)
                    .put("car_model", model).put("car_name", model).put("car_type", type)
                    .put("online", online).put("car_telemetry", telemetry());
        }
    }

    public CloudApiStandIn(int port, String sharedKey) throws Exception {
        this.sharedKey = sharedKey.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Two cars on one account, as a fresh stand-in starts with. */
    public CloudApiStandIn withDemoFleet() {
        vehicles.put(101, new Vehicle(101, "AB12", "Seal", "SEAL"));
        vehicles.put(102, new Vehicle(102, "AB12", "Tang", "TANG"));
        return this;
    }

    public CloudApiStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String sid = ex.getRequestHeaders().getFirst("X-Client-Session");
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/api/v1/health")) {
                String answer = "{\"ok\":true}";
                send(ex, 200, sid == null || sid.isEmpty() ? answer : seal(sid, answer));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.equals("/api/v1/client/remote-action")) {
                send(ex, 404, "");
                return;
            }
            JSONObject request;
            try {
                JSONObject envelope = new JSONObject(read(ex.getRequestBody()));
                if (sid == null || !sid.equals(envelope.getString("sid"))) throw new IllegalArgumentException("sid");
                request = new JSONObject(open(envelope));
            } catch (Exception unreadable) {
                send(ex, 400, "");
                return;
            }
            JSONObject answer = answer(request);
            if (request.has("_crq")) answer.put("_crq", request.get("_crq"));
            send(ex, 200, seal(sid, answer.toString()));
        } catch (Exception e) {
            try { send(ex, 500, ""); } catch (Exception ignored) { }
        }
    }

    JSONObject answer(JSONObject request) throws Exception {
        String action = request.optString("action", "");
        if ("nfc_apdu".equals(action)) {
            return new JSONObject().put("ok", true).put("response", apdu(request.optString("apdu", "")));
        }
        String pairCode = request.optString("pair_code", "");
        if ("vehicle_list".equals(action)) {
            JSONArray list = new JSONArray();
            for (Vehicle v : vehicles.values()) if (!pairCode.isEmpty() && v.pairCode.equals(pairCode)) list.put(v.listing());
            if (list.length() == 0) return new JSONObject().put("ok", false).put("error", "not_paired");
            return new JSONObject().put("ok", true).put("vehicles", list);
        }
        if ("car_control".equals(action)) {
            Vehicle v = vehicles.get(request.optInt("vehicle_id", 0));
            if (v == null || !v.pairCode.equals(pairCode)) {
                return new JSONObject().put("ok", false).put("error", "not_paired");
            }
            if (v.asleep) {
                return new JSONObject().put("ok", false).put("error", "power_level_blocked")
                        .put("car_telemetry", v.telemetry().put("power_level_blocked", true));
            }
            JSONObject payload = request.optJSONObject("payload");
            String command = payload == null ? "" : payload.optString("command", "");
            synchronized (v) {
                switch (command) {
                    case "lock_doors": v.locked = true; break;
                    case "unlock_doors": v.locked = false; break;
                    case "ac_on": v.acOn = true; v.acTemp = payload.optInt("temp", v.acTemp); break;
                    case "ac_off": v.acOn = false; break;
                    case "windows_closed":
                        for (int i = 0; i < 4; i++) v.windowsPct[i] = 0;
                        v.sunroofPct = 0;
                        break;
                    case "flash_horn": v.hornCount++; break;
                    default: return new JSONObject().put("ok", false).put("error", "unknown_command");
                }
            }
            return new JSONObject().put("ok", true).put("verified", true).put("lock_confirmed", true)
                    .put("car_telemetry", v.telemetry());
        }
        return new JSONObject().put("ok", false).put("error", "unknown_action");
    }

    /** The emulated card: SELECT of its AID gives its FCI, another AID 6A82, other commands 6D00. */
    static String apdu(String hex) {
        String h = hex.toUpperCase();
        if (h.length() < 8) return "6700";
        // Only SELECT by name (CLA 00, INS A4, P1 04) is served, and P2 and any Le byte are
        // ignored. Every other command gets 6D00, including the GET PROCESSING OPTIONS or READ
        // RECORD that a payment reader would send next.
        if (!h.startsWith("00A404")) return "6D00";
        int lc = h.length() >= 10 ? Integer.parseInt(h.substring(8, 10), 16) : 0;
        if (h.length() < 10 + 2 * lc) return "6700";
        String aid = h.substring(10, 10 + 2 * lc);
        if (!aid.equals(CARD_AID)) return "6A82";
        String dfName = "84" + String.format("%02X", lc) + aid;
        // The proprietary template A5 is sent empty, so this FCI names the directory but lists no
        // applications. An EMV PPSE answer instead carries its directory entries under BF0C inside
        // A5.
        String body = dfName + "A500";
        return "6F" + String.format("%02X", body.length() / 2) + body + "9000";
    }

    SecretKeySpec keyFor(String sid) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sharedKey, "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal(sid.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    String seal(String sid, String plain) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(sid), new GCMParameterSpec(128, iv));
        cipher.updateAAD(sid.getBytes(StandardCharsets.UTF_8));
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("v", 1).put("sid", sid)
                .put("iv", Base64.getEncoder().encodeToString(iv))
                .put("data", Base64.getEncoder().encodeToString(data)).toString();
    }

    String open(JSONObject envelope) throws Exception {
        String sid = envelope.getString("sid");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keyFor(sid),
                new GCMParameterSpec(128, Base64.getDecoder().decode(envelope.getString("iv"))));
        cipher.updateAAD(sid.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.getDecoder().decode(envelope.getString("data"))), StandardCharsets.UTF_8);
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
        ex.close();
    }

    /** The shared key the app is built with (res/values/settings.xml). */
    public static String settingsKey() throws Exception {
        Path settings = Paths.get("src/main/res/values/settings.xml");
        Matcher m = Pattern.compile("<string name=\"api_shared_key\">([^<]*)</string>")
                .matcher(new String(Files.readAllBytes(settings), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException("api_shared_key not found in " + settings);
        return m.group(1);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        CloudApiStandIn api = new CloudApiStandIn(port, args.length > 1 ? args[1] : settingsKey()).withDemoFleet().start();
        System.out.println("cloud API stand-in listening on " + api.url());
    }
}
