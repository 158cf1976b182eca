/*
 * Sends one car-control command to the server and turns the reply into a widget status. run()
 * builds an optional payload, reads the pairing record and posts a car_control request that
 * carries the same correlation id at two levels. It reads the reply as success, power-level
 * blocked or no answer. On success it clears the stored command status and syncs vehicles;
 * otherwise it stores a short localized status. On every path it ends by refreshing all widgets
 * and the lock tile.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

/** Sends one car-control command for the widget, then updates the widget
 *  command status and refreshes the widgets and the lock tile. */
public final class CarCommandTask implements Runnable {
    public final Context context;
    public final String action;
    /**
     * Key under which a failed command's status is stored; when null, the action string is used
     * instead.
     */
    public final String statusKey;
    public final boolean useArabic;
    public final int vehicleId;

    public CarCommandTask(int vehicleId, Context context, String action, String statusKey, boolean useArabic) {
        this.vehicleId = vehicleId; this.context = context;
        this.action = action; this.statusKey = statusKey; this.useArabic = useArabic;
    }

    @Override public final void run() {
        JSONObject extra = null;
                            try {
                                // Only "ac_on" gets an extra payload: the last stored AC
                                // temperature.
                                if ("ac_on".equals(action)) {
                                    extra = new JSONObject();
                                    android.content.SharedPreferences p = CarWidgetStore.getPrefs(context);
                                    int t = p.getInt("last_ac_temp", 22);
                                    // A stored value outside 16..32 falls back to the default, so
                                    // a stored 35 is sent as 22, while 16 and 32 are kept.
                                    if (t < 16 || t > 32) t = 22;
                                    extra.put("temp", t);
                                }
                            } catch (Throwable ignored) {}
                            
                            // Hand the application context to ApiSecurity before any API call
                            Context appContext = context.getApplicationContext();
                            if (appContext != null) {
                                ApiSecurity.appContext = appContext.getApplicationContext();
                            }
                            
                            // Load pairing and get vehicle ID
                            JSONObject pairing = PairingHelper.loadPairingJson(context);
                            // Starts as StateFlags(false, false) and is replaced only after a
                            // non-empty reply is parsed, so a skipped request, an exception or an
                            // empty body ends in the "No answer" status.
                            StateFlags flags = new StateFlags(false, false);
                            if (pairing != null) {
                                String pairCode = pairing.optString("pairCode", "").trim();
                                String hwId = pairing.optString("deviceHwId", "").trim();
                                String token = pairing.optString("deviceSessionToken", "").trim();
                                // A positive vehicle id from the constructor wins; with 0 or less,
                                // the pairing's selectedVehicleId is used, defaulting to 0.
                                int finalVid = vehicleId > 0 ? vehicleId : pairing.optInt("selectedVehicleId", 0);
                                
                                // The request is sent only if there is a pair code or a usable
                                // vehicle id; with neither, nothing is posted.
                                if (!pairCode.isEmpty() || finalVid > 0) {
                                    try {
                                        // Correlation id sent with both the request and its payload.
                                        String crq = "w-"
                                                + Long.toString(System.currentTimeMillis(), 36)
                                                + "-"
                                                + UUID.randomUUID().toString().substring(0, 6);
                                        
                                        // Extra keys are copied first, so "command" and "_crq"
                                        // written below overwrite any extra key with the same
                                        // name.
                                        JSONObject p = new JSONObject();
                                        if (extra != null && extra.names() != null) {
                                            for (int i = 0; i < extra.names().length(); i++) {
                                                String k = extra.names().optString(i, "");
                                                if (!k.isEmpty()) p.put(k, extra.get(k));
                                            }
                                        }
                                        p.put("command", action);
                                        p.put("_crq", crq);
                                        
                                        JSONObject op = new JSONObject();
                                        op.put("vehicle_id", finalVid);
                                        op.put("pair_code", pairCode);
                                        op.put("device_id", hwId);
                                        op.put("device_token", token);
                                        op.put("action", "car_control");
                                        op.put("payload", p);
                                        op.put("_crq", crq);
                                        
                                        // An empty body skips parsing and leaves flags at their
                                        // initial value.
                                        String body = PairingHelper.postJson(op.toString());
                                        if (!body.isEmpty()) {
                                            JSONObject res = new JSONObject(body);
                                            String rootErr = res.optString("error", "");
                                            JSONObject tel = res.optJSONObject("car_telemetry");
                                            // The error is read from the root if the root has one,
                                            // else from car_telemetry; for example
                                            // {"error":"","car_telemetry":{"error":"power_level_blocked"}}
                                            // counts as blocked, as does a power_level_blocked
                                            // flag set to true at either level.
                                            boolean blocked = "power_level_blocked".equalsIgnoreCase(rootErr.isEmpty() && tel != null ? tel.optString("error", "") : rootErr)
                                                    || (tel != null && tel.optBoolean("power_level_blocked", false))
                                                    || res.optBoolean("power_level_blocked", false);
                                            // "ok" must be present and true, while verified and
                                            // lock_confirmed count as true when absent; so
                                            // {"ok":true,"lock_confirmed":false} is not a success.
                                            boolean ok = res.optBoolean("ok", false)
                                                    && res.optBoolean("verified", true)
                                                    && res.optBoolean("lock_confirmed", true)
                                                    && (tel == null || tel.optBoolean("lock_confirmed", true));
                                            
                                            // Telemetry is merged only on success, so a failed or
                                            // unverified command never overwrites the stored car
                                            // state.
                                            if (tel != null && ok) {
                                                CarWidgetStore.mergeTelemetry(context, null, tel);
                                            }
                                            flags = new StateFlags(ok, blocked);
                                        }
                                    } catch (Throwable ignoredError) {}
                                }
                            }

                            // Success is checked first; the blocked case gives "Car asleep", and
                            // any other result gives "No answer".
                            if (flags.allowed) {
                                // Command succeeded: clear any shown command status.
                                Context app = context.getApplicationContext();
                                // Clears all three status keys together, so no stale button, text
                                // or expiry is left behind after a success.
                                app.getSharedPreferences("apn_widget_store_v1", Context.MODE_PRIVATE)
                                   .edit()
                                   .remove("cmd_status_btn")
                                   .remove("cmd_status_text")
                                   .remove("cmd_status_until_ms")
                                   .apply();
                                // Passes the vehicle id given to the constructor, not the one
                                // resolved from the pairing.
                                PairingHelper.syncVehicles(context, vehicleId);
                            } else if (flags.visible) {
                                String commandName = statusKey != null ? statusKey : action;
                                // Uses 4500L as the status time argument; the text language
                                // follows useArabic.
                                CarWidgetStore.setCommandStatus(context, commandName, useArabic ? "السيارة نائمة" : "Car asleep", 4500L);
                            } else {
                                String commandName = statusKey != null ? statusKey : action;
                                CarWidgetStore.setCommandStatus(context, commandName, useArabic ? "لا يوجد رد" : "No answer", 4500L);
                            }

                            // Runs after the preferences are updated, so widgets and tile read the
                            // new state.
                            ApnCarWidgetProvider.refreshAllWidgets(context);
                            CarLockTileService.requestListening(context);
    }
}
