/*
 * Robolectric tests of the receiver that a BLE scan match or scan error wakes. With the key
 * service enabled in its preferences, a plain wake intent must start PhoneKeyBleService. An error
 * from a first-match scan must instead re-arm an all-matches scan with a pending intent and start
 * nothing.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleScanWakeReceiverTest {
    private SharedPreferences prefs;

    @Before public void setUp() {
        TestEnv.freshPhone();
        prefs = PhoneKeyBleService.prefs(TestEnv.app());
        // commit, not apply, so the value is written before onReceive reads it.
        prefs.edit().putBoolean("serviceEnabled", true).commit();
    }

    @Test public void aScanMatchStartsTheKeyService() {
        new BleScanWakeReceiver().onReceive(TestEnv.app(), new Intent(BleScanWakeReceiver.ACTION_WAKE));
        Intent started = shadowOf(TestEnv.app()).getNextStartedService();
        assertEquals(PhoneKeyBleService.class.getName(), started.getComponent().getClassName());
        // The extra marks the start as coming from a BLE wake.
        assertTrue(started.getBooleanExtra("spbt_from_ble_wake", false));
    }

    @Test public void anErrorFromAFirstMatchScanReArmsAnAllMatchesScan() {
        prefs.edit().putString(BleScanWakeReceiver.K_MODE, "first").putBoolean(BleScanWakeReceiver.K_ARMED, true).commit();
        new BleScanWakeReceiver().onReceive(TestEnv.app(), new Intent(BleScanWakeReceiver.ACTION_WAKE)
                .putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2));
        assertEquals("all", prefs.getString(BleScanWakeReceiver.K_MODE, ""));
        assertTrue(prefs.getBoolean(BleScanWakeReceiver.K_ARMED, false));
        assertTrue(prefs.getBoolean(BleScanWakeReceiver.K_FORCE_ALL, false));
        // The re-armed scan must be registered with a pending intent on the shadow scanner.
        assertNotNull(shadowOf(TestEnv.adapter().getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent());
        assertNull("no start while the scan failed", shadowOf(TestEnv.app()).getNextStartedService());
    }
}
