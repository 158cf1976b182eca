/*
 * Keeps the companion app's widget data in one preferences file and turns it into a ConnectionState
 * for the widgets. Incoming JSON arrives either whole through saveWidgetStateJson or as partial
 * telemetry through mergeTelemetry, which folds new keys into the stored copy. Both write the same
 * last_widget_state_json and updated_epoch_ms keys. loadWidgetState then layers defaults, separate
 * preference keys and that stored JSON, and uses the static model tables to pick a picture folder
 * and display name. The other helpers normalize style and theme text and format times.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CarWidgetStore {
  /**
   * Car code to picture folder; every code resolveModelCode can return is registered below.
   */
  public static final HashMap<String, String> folderByCode = new HashMap<String, String>();
  public static final HashMap<String, String> nameByCode = new HashMap<String, String>();
  /**
   * Keyed by folder rather than code, so codes that share a folder share one paint entry and the
   * last registration for that folder wins; the shared folders here are always given the same
   * paint.
   */
  public static final HashMap<String, String> paintByFolder = new HashMap<String, String>();

  static {
    // Filled once at class load, before any method reads the tables; the OTHER entry supplies the
    // suv folder and the My car name used as last fallbacks.
    registerModel("B8", "b8", "Leopard 8", "night-black");
    registerModel("B7", "b7", "Tai 7", "black");
    registerModel("B5", "b5", "Leopard 5", "night-black");
    registerModel("B3", "yuan", "Tai 3", "cosmos-black");
    registerModel("U7", "u7", "YangWang U7", "obsidian-black");
    registerModel("U8", "tang", "YangWang U8", "silver-sand-black");
    registerModel("U9", "seal", "YangWang U9", "cosmos-black");
    registerModel("Z9GT", "z9gt", "Denza Z9 GT", "obsidian-black");
    registerModel("N9", "n9", "Denza N9", "dark-gold");
    registerModel("N8", "tang", "Denza N8", "silver-sand-black");
    registerModel("N7", "sealion", "Denza N7", "cosmos-black");
    registerModel("D9", "minivan", "Denza D9", "black");
    registerModel("SHARK", "shark", "Shark 6", "tidal-black");
    registerModel("TANG", "tang", "Tang", "silver-sand-black");
    registerModel("HAN", "han", "Han", "space-black");
    registerModel("SONG", "song", "Song Plus", "delan-black");
    registerModel("SEAL", "seal", "Seal", "cosmos-black");
    registerModel("SEALION", "sealion", "Sea Lion 7", "cosmos-black");
    registerModel("QIN", "seal", "Qin", "cosmos-black");
    registerModel("YUAN", "yuan", "Yuan Plus", "cosmos-black");
    registerModel("DOLPHIN", "dolphin", "Dolphin", "obsidian-black");
    registerModel("SEAGULL", "seagull", "Seagull", "polar-night-black");
    registerModel("XIA", "minivan", "Xia", "black");
    registerModel("OTHER", "suv", "My car", "black");
  }

  /**
   * Overwrites any earlier entry for the same code, and in paintByFolder for the same folder.
   */
  public static void registerModel(String code, String folder, String name, String paint) {
    folderByCode.put(code, folder);
    nameByCode.put(code, name);
    paintByFolder.put(folder, paint);
  }

  /**
   * Maps any text to one of A to D: trimmed, upper-cased, then tested in the order B, C, D, so the
   * first match wins. For example " hero " gives B, "ring" gives C, "status" gives D, "bring"
   * gives B, and null or unmatched text gives A.
   */
  public static String normalizeStyle(String style) {
    if (style == null) return "A";
    String clean = style.trim().toUpperCase(Locale.US);
    if (clean.startsWith("B") || clean.contains("HERO")) return "B";
    if (clean.startsWith("C") || clean.contains("RING")) return "C";
    if (clean.startsWith("D") || clean.contains("STATUS")) return "D";
    return "A";
  }

  /**
   * Picks a fixed WidgetTheme by trimmed, lower-cased name, so " Gold " selects gold; null and
   * unknown names fall to the apn case. Only pearl and sand pass true as the last argument.
   */
  public static WidgetTheme themeColorsFor(String theme) {
    String clean = theme == null ? "apn" : theme.trim().toLowerCase(Locale.US);
    switch (clean) {
      case "gold":
        return new WidgetTheme(-15394530, -14736341, -1249552, -7432804, -2513855, -15462134, -12701678, false);
      case "yellow":
        return new WidgetTheme(-15329770, -14540254, -328966, -6052957, -340971, -15462144, -12898042, false);
      case "pearl":
        return new WidgetTheme(-1, -1117450, -15788246, -10786696, -16026443, -1, -2298633, true);
      case "sand":
        return new WidgetTheme(-1, -922654, -14016232, -8754342, -4959479, -1, -859444, true);
      case "red":
        return new WidgetTheme(-15068654, -14214630, -330251, -5726048, -495247, -15071995, -12249578, false);
      case "emerald":
        return new WidgetTheme(-16114666, -15586783, -983561, -7033950, -13315175, -16575475, -15907790, false);
      case "graphite":
        return new WidgetTheme(-15066081, -14342100, -723723, -6511697, -1710101, -15658476, -13749704, false);
      case "apn":
      default:
        return new WidgetTheme(-16050901, -15523521, -460036, -7035976, -13058568, -16575969, -15584936, false);
    }
  }

  public static SharedPreferences getPrefs(Context context) {
    // Every read and write in this class goes through this one file, opened in mode 0 (private)
    // from the application context.
    return context.getApplicationContext().getSharedPreferences("apn_widget_store_v1", 0);
  }

  /**
   * The type is tried first: upper-cased with everything but A-Z and 0-9 removed, so " Sea Lion "
   * becomes SEALION and is returned when registered. Otherwise the lower-cased model text is
   * searched for substrings in a fixed order that matters: "sealion" is tested before "seal", so
   * "Sea Lion 7" resolves to SEALION. Null inputs act as empty and end at OTHER.
   */
  public static String resolveModelCode(String type, String model) {
    final String rawType = type == null ? "" : type;
    final String clean = rawType.trim().toUpperCase(Locale.US);
    final String clean2 = clean.replaceAll("[^A-Z0-9]", "");
    if (folderByCode.containsKey(clean2)) return clean2;

    String m = model == null ? "" : model;
    final String t = m.toLowerCase(Locale.US);
    if (t.contains("leopard 8") || t.contains("b8") || t.contains("l8")) return "B8";
    if (t.contains("tai 7") || t.contains("b7") || t.contains("t7")) return "B7";
    if (t.contains("leopard 5") || t.contains("b5") || t.contains("l5")) return "B5";
    if (t.contains("tai 3") || t.contains("b3")) return "B3";
    if (t.contains("u7")) return "U7";
    if (t.contains("u8")) return "U8";
    if (t.contains("u9")) return "U9";
    if (t.contains("z9")) return "Z9GT";
    if (t.contains("n9")) return "N9";
    if (t.contains("n8")) return "N8";
    if (t.contains("n7")) return "N7";
    if (t.contains("d9")) return "D9";
    if (t.contains("shark")) return "SHARK";
    if (t.contains("sealion") || t.contains("sea lion")) return "SEALION";
    if (t.contains("seagull")) return "SEAGULL";
    if (t.contains("dolphin")) return "DOLPHIN";
    if (t.contains("song")) return "SONG";
    if (t.contains("seal")) return "SEAL";
    if (t.contains("tang")) return "TANG";
    if (t.contains("han")) return "HAN";
    if (t.contains("qin")) return "QIN";
    if (t.contains("yuan") || t.contains("atto")) return "YUAN";
    if (t.contains("xia")) return "XIA";
    return "OTHER";
  }

  /**
   * Builds the state in three layers, each overriding the last: hard-coded defaults, the separate
   * preference keys, then the stored JSON.
   */
  public static ConnectionState loadWidgetState(Context context) {
    ConnectionState st = new ConnectionState();
    st.vehicleId = 0;
    // These defaults equal the B8 registration and the apn theme, and stay when nothing has been
    // saved.
    st.carName = "Leopard 8";
    st.carType = "B8";
    st.pictureFolder = "b8";
    st.paint = "night-black";
    st.theme = "apn";
    st.language = "en";
    st.online = false;
    st.updatedEpochMs = 0L;
    st.socPercent = 0;
    st.evRangeKm = 0;
    st.fuelRangeKm = 0;
    st.totalRangeKm = 0;
    st.locked = true;
    st.acOn = false;
    st.charging = false;
    st.fullyCharged = false;
    st.chargePowerKw = 0d;
    st.chargeMinutesLeft = 0;
    st.commandStatusButton = "";
    st.commandStatusText = "";
    st.commandStatusUntilMs = 0L;

    SharedPreferences p = getPrefs(context);
    st.theme = p.getString("apn_theme", "apn");
    st.paint = p.getString("apn_paint", "night-black");
    st.language = p.getString("apn_lang", "en");
    getPrefs(context).getInt("last_ac_temp", 22);
    st.updatedEpochMs = p.getLong("updated_epoch_ms", 0L);
    // Command status written by setCommandStatus; the expiry is an absolute epoch time in
    // milliseconds.
    st.commandStatusButton = p.getString("cmd_status_btn", "");
    st.commandStatusText = p.getString("cmd_status_text", "");
    st.commandStatusUntilMs = p.getLong("cmd_status_until_ms", 0L);

    String raw = p.getString("last_widget_state_json", "");
    // A stored string of two characters or fewer, such as "{}", counts as absent.
    if (raw == null || raw.length() <= 2) return st;
    try {
      JSONObject s = new JSONObject(raw);
      st.vehicleId = s.optInt("vehicle_id", 0);
      s.optString("pair_code", "");
      st.carType = s.optString("car_type", "");
      String model = s.optString("car_model", "");
      String name = s.optString("car_name", "");
      st.pictureFolder = s.optString("pic_folder", "");
      // A missing pic_folder is resolved from car_type and car_model, ending at suv when no folder
      // is found.
      if (st.pictureFolder.isEmpty()) {
        String code = resolveModelCode(st.carType, model);
        String folder = folderByCode.get(code);
        st.pictureFolder = folder == null ? "suv" : folder;
      }
      // Name priority: car_name, then car_model, then the registered name for the resolved code,
      // then My car.
      if (!name.isEmpty()) st.carName = name;
      else if (!model.isEmpty()) st.carName = model;
      else {
        String nm = nameByCode.get(resolveModelCode(st.carType, model));
        st.carName = nm == null ? "My car" : nm;
      }
      if (s.has("online")) st.online = s.optBoolean("online", false);
      long updated = s.optLong("updated_epoch_ms", 0L);
      // Keeps the newer of the preference timestamp and the one inside the JSON.
      if (updated > st.updatedEpochMs) st.updatedEpochMs = updated;

      JSONObject root = s.optJSONObject("car_telemetry");
      if (root != null) {
        // Telemetry's own online key, when present, overrides the top-level one.
        if (root.has("online")) st.online = root.optBoolean("online", st.online);
        // State of charge rounded and clamped to 0..100: 99.6 gives 100, -3 gives 0.
        st.socPercent = Math.max(0, Math.min(100, (int) Math.round(root.optDouble("soc", 0d))));
        st.evRangeKm = Math.max(0, (int) Math.round(root.optDouble("ev_range_km", 0d)));
        st.fuelRangeKm = Math.max(0, (int) Math.round(root.optDouble("fuel_range_km", 0d)));
        st.totalRangeKm = Math.max(0, (int) Math.round(root.optDouble("total_range_km", 0d)));
        // A missing or zero total range is rebuilt from its parts: ev 320 and fuel 480 give 800.
        if (st.totalRangeKm <= 0) st.totalRangeKm = st.evRangeKm + st.fuelRangeKm;
        // A missing lock flag reads as locked; a missing ac_on falls back to raw_ac_power equal to
        // 1.
        st.locked = root.optBoolean("locked", true);
        st.acOn = root.optBoolean("ac_on", root.optInt("raw_ac_power", 0) == 1);
        root.optInt("ac_temp_driver", 0);
        root.optInt("power_level", 0);
        int gun = root.optInt("charging_gun_state", 0);
        // ChargingState wins over charging_state when both exist.
        int cState = root.optInt("ChargingState", root.optInt("charging_state", 0));
        int cWork = root.optInt("charging_work_state", 0);
        double kw = root.optDouble("charging_kw", 0d);
        // Power is kept only in (0.05, 500] kW, otherwise it stays 0; above 0.2 kW it alone counts
        // as charging.
        if (kw > 0.05 && kw <= 500d) st.chargePowerKw = kw;
        boolean plugged = root.optBoolean("is_plugged_in", false) || gun == 2 || gun == 3
            || cState == 1 || cState == 2 || cState == 3;
        boolean charging = root.optBoolean("is_charging", false) || cState == 1 || cState == 2
            || cWork == 1 || cWork == 2 || st.chargePowerKw > 0.2d;
        // A full battery never counts as charging, so at soc 100 with the gun in, charging is
        // false and fullyCharged is true.
        if (st.socPercent >= 100) charging = false;
        st.charging = charging;
        st.fullyCharged = plugged && (!charging || st.socPercent >= 100 || gun == 3);
        // Remaining minutes come from the total, or else hours and minutes combined, so 1 h 30
        // gives 90; only 1 to 5999 is kept, anything else becomes 0.
        int mins = root.optInt("charging_rest_total_min", 0);
        if (mins <= 0) {
          int h = root.optInt("charging_rest_hours", 0);
          int m = root.optInt("charging_rest_mins", 0);
          if (h > 0 || m > 0) mins = h * 60 + m;
        }
        st.chargeMinutesLeft = (mins > 0 && mins < 6000) ? mins : 0;
        JSONArray doors = root.optJSONArray("doors_open");
        // The first four doors_open entries follow the order of the fallback keys: front-left,
        // front-right, rear-left, rear-right; a shorter or missing array uses those keys instead.
        if (doors != null && doors.length() >= 4) {
          st.doorFrontLeftOpen = doors.optBoolean(0, false);
          st.doorFrontRightOpen = doors.optBoolean(1, false);
          st.doorRearLeftOpen = doors.optBoolean(2, false);
          st.doorRearRightOpen = doors.optBoolean(3, false);
        } else {
          st.doorFrontLeftOpen = root.optBoolean("door_fl", false);
          st.doorFrontRightOpen = root.optBoolean("door_fr", false);
          st.doorRearLeftOpen = root.optBoolean("door_rl", false);
          st.doorRearRightOpen = root.optBoolean("door_rr", false);
        }
        st.trunkOpen = root.optBoolean("trunk_open", false);
        // Window and sunroof values are copied as raw integers with no range check.
        st.windowFrontLeftPct = root.optInt("win_fl_pct", 0);
        st.windowFrontRightPct = root.optInt("win_fr_pct", 0);
        st.windowRearLeftPct = root.optInt("win_rl_pct", 0);
        st.windowRearRightPct = root.optInt("win_rr_pct", 0);
        st.sunroofPct = root.optInt("sunroof_pct", 0);
      }
    } catch (Throwable ignored) {
      // Malformed state leaves the remaining fields as they are.
    }
    return st;
  }

  /**
   * A per-widget style wins, then default_style, then A; the result is normalized, so stored text
   * of any case maps to A to D.
   */
  public static String getWidgetStyle(Context context, int appWidgetId) {
    SharedPreferences p = getPrefs(context);
    String style = p.getString("widget_style_" + appWidgetId, null);
    if (style == null) style = p.getString("default_style", "A");
    return normalizeStyle(style);
  }

  /**
   * Zero or negative times show --:--; otherwise 24-hour time in the device's default time zone,
   * with Locale.US keeping ASCII digits.
   */
  public static String formatClock(long epochMs) {
    if (epochMs <= 0L) return "--:--";
    return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(epochMs));
  }

  /*
   * Stores the latest widget state JSON and copies theme, paint, language,
   * widget style, driver A/C temperature and the vehicle list into their own
   * preferences in one commit.
   */
  public static void saveWidgetStateJson(Context context, String rawJson) {
    // Null or too-short input returns without touching stored data.
    if (rawJson == null || rawJson.trim().length() < 2) return;
    try {
      // Parsing happens before the editor opens, and any exception skips apply, so a bad payload
      // changes nothing.
      JSONObject root = new JSONObject(rawJson);
      SharedPreferences.Editor e = getPrefs(context).edit();
      e.putString("last_widget_state_json", root.toString());
      // Each setting is copied only when present and non-empty, so a payload without theme keeps
      // the previous theme.
      if (root.has("theme") && !root.optString("theme", "").isEmpty()) e.putString("apn_theme", root.optString("theme", "apn"));
      if (root.has("paint") && !root.optString("paint", "").isEmpty()) e.putString("apn_paint", root.optString("paint", "night-black"));
      if (root.has("lang") && !root.optString("lang", "").isEmpty()) e.putString("apn_lang", root.optString("lang", "en"));
      if (root.has("widget_style") && !root.optString("widget_style", "").isEmpty()) e.putString("default_style", normalizeStyle(root.optString("widget_style", "A")));
      JSONObject telemetry = root.optJSONObject("car_telemetry");
      if (telemetry != null) {
        int ac = telemetry.optInt("ac_temp_driver", 0);
        // Only 16 to 32 inclusive is kept, so the 0 from a missing key is ignored.
        if (ac >= 16 && ac <= 32) e.putInt("last_ac_temp", ac);
      }
      JSONArray vehicles = root.optJSONArray("vehicles");
      // An empty or missing vehicles array leaves the previous list in place.
      if (vehicles != null && vehicles.length() > 0) e.putString("vehicles_list_json", vehicles.toString());
      long updated = root.optLong("updated_epoch_ms", System.currentTimeMillis());
      // A missing or non-positive timestamp is replaced by the current time.
      e.putLong("updated_epoch_ms", updated > 0L ? updated : System.currentTimeMillis());
      e.apply();
    } catch (Throwable ignored) {
      // If JSON contains a wrong field type, skip saving this update and continue safely.
    }
  }

  /**
   * New telemetry keys overwrite their old values, keys it lacks keep theirs, and JSON nulls are
   * skipped rather than erasing. A null telemetry argument throws inside the try, so nothing is
   * written.
   */
  public static void mergeTelemetry(Context context, JSONObject vehicle, JSONObject telemetry) {
    try {
      SharedPreferences p = getPrefs(context);
      JSONObject latest = new JSONObject();
      String raw = p.getString("last_widget_state_json", "");
      if (raw != null && raw.length() > 2) {
        try {
          latest = new JSONObject(raw);
        } catch (Throwable ignored) {
          // An unreadable stored string is dropped and the merge starts from an empty object.
          latest = new JSONObject();
        }
      }
      JSONObject oldTelemetry = latest.optJSONObject("car_telemetry");
      if (oldTelemetry == null) oldTelemetry = new JSONObject();
      JSONArray names = telemetry.names();
      if (names != null) {
        for (int i = 0; i < names.length(); i++) {
          String key = names.optString(i, "");
          if (!key.isEmpty() && !telemetry.isNull(key)) {
            oldTelemetry.put(key, telemetry.get(key));
          }
        }
      }
      latest.put("car_telemetry", oldTelemetry);
      if (vehicle != null) {
        // If id is present but not an integer, the stored vehicle_id is kept.
        if (vehicle.has("id")) latest.put("vehicle_id", vehicle.optInt("id", latest.optInt("vehicle_id", 0)));
        if (vehicle.has("online")) latest.put("online", vehicle.optBoolean("online", true));
        // primary_pair_code is preferred; pair_code is used only when that key is missing.
        String pair = vehicle.optString("primary_pair_code", vehicle.optString("pair_code", ""));
        if (!pair.isEmpty()) latest.put("pair_code", pair);
        String model = vehicle.optString("car_model", "");
        if (!model.isEmpty()) latest.put("car_model", model);
        // car_type falls back to the merged telemetry's own car_type.
        String cType = vehicle.optString("car_type", oldTelemetry.optString("car_type", ""));
        if (!cType.isEmpty()) latest.put("car_type", cType);
      } else {
        // Telemetry without vehicle data marks the car online.
        latest.put("online", true);
      }
      long now = System.currentTimeMillis();
      // The same time goes into the JSON and the preference key, so loadWidgetState's newer-of-two
      // check sees one value.
      latest.put("updated_epoch_ms", now);
      SharedPreferences.Editor e = p.edit();
      e.putString("last_widget_state_json", latest.toString());
      e.putLong("updated_epoch_ms", now);
      // Reads the merged telemetry, so an update without ac_temp_driver reuses the stored value.
      int ac = oldTelemetry.optInt("ac_temp_driver", 0);
      if (ac >= 16 && ac <= 32) e.putInt("last_ac_temp", ac);
      e.apply();
    } catch (Throwable ignored) {
      // Skip malformed telemetry payloads safely.
    }
  }

  /*
   * Records a short-lived command status shown by native widget layouts.
   * The status stays for at least 500 ms from now.
   */
  public static void setCommandStatus(Context context, String button, String text, long durationMs) {
    SharedPreferences.Editor e = getPrefs(context).edit()
        .putString("cmd_status_btn", button == null ? "" : button)
        .putString("cmd_status_text", text);
    // For example 200 ms keeps the status until now plus 500 ms, and 3000 ms until now plus 3000
    // ms.
    long until = System.currentTimeMillis() + Math.max(500L, durationMs);
    e.putLong("cmd_status_until_ms", until).apply();
  }

  /**
   * Splits minutes into hours and remainder: 135 gives "2 h 15 min left", 120 gives "2 h left", 45
   * gives "45 min left", and zero or negative gives an empty string. The Arabic form puts its word
   * before the numbers.
   */
  public static String formatRemaining(boolean arabic, int minutes) {
    if (minutes <= 0) return "";
    int h = minutes / 60;
    int m = minutes % 60;
    if (!arabic) {
      if (h > 0 && m > 0) return h + " h " + m + " min left";
      if (h > 0) return h + " h left";
      return m + " min left";
    }
    if (h > 0 && m > 0) return "متبقي " + h + " س " + m + " د";
    if (h > 0) return "متبقي " + h + " س";
    return "متبقي " + m + " د";
  }

}
