/*
 * Quick Settings tile for the car lock, driven by the ConnectionState returned by
 * CarWidgetStore.loadWidgetState. When locked is true, a tap opens
 * WidgetBiometricActivity with the unlock_doors command. Otherwise the tap sends lock_doors
 * directly through ApnCarWidgetProvider.sendCommand and refreshes the tile. refreshTile uses
 * Arabic or English text according to isArabic, and marks the tile active exactly when
 * locked is true.
 */
package net.torvabex.bydauto.companion;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class CarLockTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        ConnectionState s = CarWidgetStore.loadWidgetState(this);
        // The unlock path goes through WidgetBiometricActivity, with vehicleId passed as
        // vehicle_id. The lock path calls sendCommand without it.
        if (s.locked) {
            Intent i = new Intent(this, WidgetBiometricActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.putExtra("cmd", "unlock_doors");
            i.putExtra("btn_key", "lock");
            i.putExtra("vehicle_id", s.vehicleId);
            i.putExtra("from_tile", true);
            try {
                // From API 34 startActivityAndCollapse needs an immutable PendingIntent; older
                // releases pass the Intent directly.
                if (Build.VERSION.SDK_INT >= 34) {
                    PendingIntent pi = PendingIntent.getActivity(this, 709, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    startActivityAndCollapse(pi);
                } else {
                    startActivityAndCollapse(i);
                }
            } catch (Throwable ignored) {}
        } else {
            Context app = getApplicationContext();
            ApnCarWidgetProvider.sendCommand(s.vehicleId, app, "lock_doors", "lock", true);
            // Redraws at once from whatever loadWidgetState returns right after sendCommand.
            refreshTile();
        }
    }

    public final void refreshTile() {
        try {
            Tile tile = getQsTile();
            if (tile == null) return;
            ConnectionState s = CarWidgetStore.loadWidgetState(this);
            boolean ar = s.isArabic();
            // A cached "lock" label takes precedence over the computed lock state.
            String cached = s.getCommandStatus("lock");
            String stateText;
            // A non-empty "lock" command status, such as "Locking…", is shown as is. An empty one
            // falls through, and either remaining branch picks Locked or Unlocked by
            // locked.
            if (!cached.isEmpty()) {
                stateText = cached;
            } else if (s.isRecentlyOnline()) {
                stateText = s.locked ? (ar ? "مقفلة" : "Locked") : (ar ? "غير مقفلة" : "Unlocked");
            } else {
                stateText = s.locked ? (ar ? "مقفلة" : "Locked") : (ar ? "غير مقفلة" : "Unlocked");
            }
            String label = ar ? "قفل السيارة" : "Car lock";
            tile.setLabel(label);
            if (Build.VERSION.SDK_INT >= 29) tile.setSubtitle(stateText);
            tile.setState(s.locked ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        } catch (Throwable ignored) {}
    }

    /**
     * Asks the system to bind the tile and call onStartListening, so code outside the tile can
     * make it redraw; any failure is ignored.
     */
    public static void requestListening(Context c) {
        try {
            TileService.requestListeningState(c.getApplicationContext(),
                    new ComponentName(c.getApplicationContext(), CarLockTileService.class));
        } catch (Throwable ignored) {}
    }
}
