package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    /**
     * Filled by the host proxy in bind, in launch order, so get(0) is the first thing a tile
     * started in the current test.
     */
    private final List<PendingIntent> launched = new ArrayList<>();
    private CloudApiStandIn cloud;

    @Before public void setUp() throws Exception {
        TestEnv.freshPhone();
        cloud = TestEnv.cloud();
        TestEnv.pairedAccount();
    }

    @After public void tearDown() {
        cloud.stop();
    }

    /** Binds the tile as the system's Quick Settings host would, recording what it launches. */
    private <T extends TileService> T bind(Class<T> type) throws Exception {
        T tile = Robolectric.setupService(type);
        // mService is a private field of TileService, which is why reflection and setAccessible
        // are needed to put the proxy in its place.
        Field host = TileService.class.getDeclaredField("mService");
        host.setAccessible(true);
        host.set(tile, Proxy.newProxyInstance(IQSService.class.getClassLoader(), new Class<?>[]{IQSService.class},
                (proxy, method, args) -> {
                    // Every host call returns null, and only startActivity is recorded; its second
                    // argument is cast to the PendingIntent it carries.
                    if (method.getName().equals("startActivity")) launched.add((PendingIntent) args[1]);
                    return null;
                }));
        // The tests read the tile right after bind, so the tile is put into its listening state
        // here first.
        tile.onStartListening();
        return tile;
    }

    private static void carState(boolean locked) {
        // Stores a minimal state with only vehicle 101 and its lock flag; for example,
        // carState(true) stores {"vehicle_id":101,"car_telemetry":{"locked":true}}.
        CarWidgetStore.saveWidgetStateJson(TestEnv.app(),
                "{\"vehicle_id\":101,\"car_telemetry\":{\"locked\":" + locked + "}}");
    }

    @Test public void carLockTileShowsTheStateAndItsTapLocksOrAsksForBiometrics() throws Exception {
        carState(true);
        CarLockTileService tile = bind(CarLockTileService.class);
        assertEquals("Locked", tile.getQsTile().getSubtitle());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // When the car is locked, a tap does not send a command directly: it launches
        // WidgetBiometricActivity with the command unlock_doors.
        Intent gate = shadowOf(launched.get(0)).getSavedIntent();
        assertEquals(WidgetBiometricActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("unlock_doors", gate.getStringExtra("cmd"));

        // The cloud car and the stored state are both switched to unlocked so that they agree;
        // calling onStartListening again re-reads the stored state.
        cloud.vehicles.get(101).locked = false;
        carState(false);
        tile.onStartListening();
        assertEquals("Unlocked", tile.getQsTile().getSubtitle());
        tile.onClick();
        assertEquals("Locking…", tile.getQsTile().getSubtitle());
        TestEnv.await(() -> cloud.vehicles.get(101).locked);
    }

    @Test public void walletTileShowsThePairCodeAndOpensTheWallet() throws Exception {
        ApnWalletTileService tile = bind(ApnWalletTileService.class);
        assertEquals("Key · AB12", tile.getQsTile().getSubtitle());
        tile.onClick();
        Intent open = shadowOf(launched.get(0)).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_apn_wallet", false));
    }
}
