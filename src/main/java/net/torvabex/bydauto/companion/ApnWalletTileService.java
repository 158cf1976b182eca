/*
 * Quick Settings tile that shows an "APN Wallet Key" label and opens MainActivity with the
 * open_apn_wallet extra when tapped. Each time the tile becomes visible, onStartListening reads
 * the pairing state from the secure preferences and shows its pair code as the subtitle. Every
 * failure is swallowed, so a broken state or a missing tile leaves the tile as it was.
 */
package net.torvabex.bydauto.companion;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.json.JSONObject;

public class ApnWalletTileService extends TileService {

    private static final String PREF_NAME_SECURE = "byd_superapp_secure_pairing_v1";

    @Override
    public void onStartListening() {
        super.onStartListening();
        try {
            Tile tile = getQsTile();
            if (tile == null) return;
            String sub = "Tap to Flip Key";
            try {
                SharedPreferences prefs = getSharedPreferences(PREF_NAME_SECURE, MODE_PRIVATE);
                String st = PairingHelper.loadPairingState(prefs);
                // States of five characters or fewer are skipped, and a missing or blank pairCode
                // keeps the "Tap to Flip Key" default; for example, a pairCode of " AB12 " becomes
                // the subtitle "Key · AB12".
                if (st != null && st.length() > 5) {
                    JSONObject j = new JSONObject(st);
                    String pc = j.optString("pairCode", "").trim();
                    if (!pc.isEmpty()) sub = "Key · " + pc;
                }
            } catch (Throwable ignored) {}
            tile.setLabel("APN Wallet Key");
            // setSubtitle exists only from API 29, so older devices show just the label.
            if (Build.VERSION.SDK_INT >= 29) tile.setSubtitle(sub);
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onClick() {
        super.onClick();
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("open_apn_wallet", true);
            // From API 34 startActivityAndCollapse takes a PendingIntent, which must be immutable
            // here; older releases use the Intent overload.
            if (Build.VERSION.SDK_INT >= 34) {
                PendingIntent pi = PendingIntent.getActivity(this, 701, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(i);
            }
        } catch (Throwable ignored) {}
    }
}
