/*
 * Reads the pairing record that the page stores in the secure pairing preferences, talks to the
 * cloud API's remote-action endpoint on the widgets' behalf, and loads the car pictures the
 * widgets draw (assets/cars/<folder>/<paint>.png).
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PairingHelper {
    public static final String PREFS = "byd_superapp_secure_pairing_v1";
    public static final String KEY_STATE = "pairing_state_json";
    public static final String REMOTE_ACTION = "/api/v1/client/remote-action";

    /** The stored pairing JSON text, or "" when the page has stored none. */
    public static String loadPairingState(SharedPreferences prefs) {
        return prefs.getString(KEY_STATE, "");
    }

    /** The stored pairing record (pairCode, deviceHwId, deviceSessionToken, selectedVehicleId), or null. */
    public static JSONObject loadPairingJson(Context context) {
        try {
            String state = loadPairingState(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
            return state.isEmpty() ? null : new JSONObject(state);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Adds the paired device's credentials from the pairing record to a remote-action request. */
    public static JSONObject withCredentials(JSONObject op, JSONObject pairing) throws JSONException {
        return op.put("pair_code", pairing.optString("pairCode", "").trim())
                .put("device_id", pairing.optString("deviceHwId", "").trim())
                .put("device_token", pairing.optString("deviceSessionToken", "").trim());
    }

    /** Posts a remote action; the opened answer, or "" on failure. */
    public static String postJson(String body) {
        return ApiSecurity.postSealed(REMOTE_ACTION, body);
    }

    /**
     * Fetches the paired account's vehicle list and merges the chosen vehicle (vehicleId, else the
     * selected one, else the first) and its telemetry into the widget state.
     */
    public static void syncVehicles(Context context, int vehicleId) {
        try {
            ApiSecurity.appContext = context.getApplicationContext();
            JSONObject pairing = loadPairingJson(context);
            if (pairing == null) return;
            String body = postJson(withCredentials(new JSONObject().put("action", "vehicle_list"), pairing).toString());
            if (body.isEmpty()) return;
            JSONArray vehicles = new JSONObject(body).optJSONArray("vehicles");
            if (vehicles == null || vehicles.length() == 0) return;
            int wanted = vehicleId > 0 ? vehicleId : pairing.optInt("selectedVehicleId", 0);
            JSONObject chosen = vehicles.getJSONObject(0);
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject v = vehicles.getJSONObject(i);
                if (v.optInt("id", 0) == wanted) chosen = v;
            }
            JSONObject telemetry = chosen.optJSONObject("car_telemetry");
            CarWidgetStore.mergeTelemetry(context, chosen, telemetry != null ? telemetry : new JSONObject());
        } catch (Throwable ignored) {
        }
    }

    /** The car picture for folder and paint, else the folder's registered paint, else null. */
    public static Bitmap loadCarImage(Context context, String folder, String paint) {
        Bitmap bitmap = decodeAsset(context, "cars/" + folder + "/" + paint + ".png");
        if (bitmap == null) {
            String fallback = CarWidgetStore.paintByFolder.get(folder);
            if (fallback != null) bitmap = decodeAsset(context, "cars/" + folder + "/" + fallback + ".png");
        }
        return bitmap;
    }

    public static Bitmap decodeAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            return null;
        }
    }
}
