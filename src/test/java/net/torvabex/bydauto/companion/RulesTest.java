/*
 * Checks the helpers the app's features rest on, each test starting from TestEnv.freshPhone. The
 * tests cover CarWidgetStore's parsing and normalising of page state, PhoneKeyStore's counters and
 * paired car keys, ApiSecurity's endpoint ordering and sealed payloads, and PhoneKeyBleService's
 * queue, signal smoothing and authentication window. Most tests call static methods with the
 * application context and read the results straight back. The last test builds the service with
 * create() only and inspects its fields.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.CarStandIn;

/** The rules the jobs rest on: widget state, key store, cloud endpoints, the key service's queue. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Taken when the test instance is built; freshPhone in setUp then resets state for this same
     * application.
     */
    private final Context context = TestEnv.app();

    @Before public void setUp() {
        TestEnv.freshPhone();
    }

    @Test public void widgetStateLayersStoredJsonOverDefaults() {
        // With nothing stored, loadWidgetState falls back to defaults, including the model name
        // Leopard 8 and a locked car.
        ConnectionState empty = CarWidgetStore.loadWidgetState(context);
        assertEquals("Leopard 8", empty.carName);
        assertTrue("a car without telemetry counts as locked", empty.locked);

        // Worked values: soc 99.6 rounds to 100, range is 320 electric plus 480 fuel, giving 800
        // km, and 1 h 30 min left gives 90 minutes, while the model Sea Lion 7 picks the sealion
        // picture folder.
        CarWidgetStore.saveWidgetStateJson(context, "{\"car_model\":\"Sea Lion 7\",\"theme\":\"pearl\",\"car_telemetry\":"
                + "{\"soc\":99.6,\"ev_range_km\":320,\"fuel_range_km\":480,\"charging_kw\":7.2,\"is_plugged_in\":true,"
                + "\"charging_rest_hours\":1,\"charging_rest_mins\":30,\"sunroof_pct\":40}}");
        ConnectionState s = CarWidgetStore.loadWidgetState(context);
        assertEquals("sealion", s.pictureFolder);
        assertEquals(100, s.socPercent);
        assertEquals(800, s.totalRangeKm);
        // Although it is plugged in and drawing 7.2 kW, a car at 100 percent counts as fully
        // charged rather than charging, and the power figure is still kept.
        assertFalse("a full battery is not charging", s.charging);
        assertTrue(s.fullyCharged);
        assertEquals(7.2, s.chargePowerKw, 0.001);
        assertEquals(90, s.chargeMinutesLeft);
        assertEquals(40, s.sunroofPct);
        // The pearl theme's colours are bordered.
        assertTrue(CarWidgetStore.themeColorsFor(s.theme).bordered);
    }

    @Test public void styleAndModelNamesAreNormalized() {
        // Style input is trimmed before matching: hero maps to B, ring to C, and null to the
        // default A.
        assertEquals("B", CarWidgetStore.normalizeStyle(" hero "));
        assertEquals("C", CarWidgetStore.normalizeStyle("ring"));
        assertEquals("A", CarWidgetStore.normalizeStyle(null));
        // With an empty code the model name decides: Sea Lion 7 gives SEALION and Seal Performance
        // gives SEAL, while null for both gives OTHER.
        assertEquals("SEALION", CarWidgetStore.resolveModelCode("", "Sea Lion 7"));
        assertEquals("SEAL", CarWidgetStore.resolveModelCode("", "Seal Performance"));
        assertEquals("OTHER", CarWidgetStore.resolveModelCode(null, null));
        // 135 minutes splits into 2 h 15 min.
        assertEquals("2 h 15 min left", CarWidgetStore.formatRemaining(false, 135));
    }

    @Test public void commandStatusShowsOnlyForItsButtonUntilItExpires() {
        // The status is tied to the lock button and the last argument sets its expiry; the test
        // moves commandStatusUntilMs into the past instead of waiting.
        CarWidgetStore.setCommandStatus(context, "lock", "Locking…", 200L);
        ConnectionState s = CarWidgetStore.loadWidgetState(context);
        assertEquals("Locking…", s.getCommandStatus("lock"));
        assertEquals("", s.getCommandStatus("ac"));
        s.commandStatusUntilMs = System.currentTimeMillis() - 1;
        assertEquals("", s.getCommandStatus("lock"));
    }

    @Test public void countersAreReservedAheadAndNeverReusedAfterARestart() {
        // Counters start at 1 and rise by one within a process.
        assertEquals(1L, PhoneKeyStore.nextCounter(context));
        assertEquals(2L, PhoneKeyStore.nextCounter(context));
        PhoneKeyStore.lastCounter = -1L; // the process restarts
        // Resetting only lastCounter models a restart; getting 66 next means counters up to 65
        // were reserved ahead, so none handed out before the restart can come back.
        assertEquals("counters handed out before are skipped", 66L, PhoneKeyStore.nextCounter(context));
    }

    @Test public void pairingKeepsTheEarlierCarKeyAndAtMostEight() throws Exception {
        ArrayList<String> keys = new ArrayList<>();
        // Ten cars pair in turn, the first with an empty vehicle id and the rest as car1 to car9.
        for (int i = 0; i < 10; i++) {
            CarStandIn car = new CarStandIn(context, String.format("F0:CB:00:00:01:%02X", i));
            keys.add(car.publicKeyB64());
            PhoneKeyStore.pairCarKey(context, car.publicKeyB64(), i == 0 ? "" : "car" + i);
        }
        ArrayList<String> stored = PhoneKeyStore.getCarPublicKeys(context);
        // Only eight keys are kept: the newest becomes the current car key with its vehicle id,
        // and the oldest drops out.
        assertEquals(8, stored.size());
        assertEquals(keys.get(9), PhoneKeyStore.getCarPublicKeyB64(context));
        assertEquals("car9", PhoneKeyStore.findVehicleIdForKey(context, keys.get(9)));
        assertFalse("the oldest key is evicted", stored.contains(keys.get(0)));
        try {
            // A base64 value that is not a P-256 public key makes pairCarKey throw.
            PhoneKeyStore.pairCarKey(context, "bm90IGEga2V5", "car1");
            fail("a key that is not P-256 was paired");
        } catch (Exception expected) {
        }
    }

    @Test public void endpointsFollowTheSettingAndTheLastOneThatAnswered() {
        // Endpoints are set directly, and a relative path is joined onto each base in order.
        ApiSecurity.endpoints = new String[]{"https://a.example", "https://b.example"};
        assertArrayEquals(new String[]{"https://a.example/api/v1/health", "https://b.example/api/v1/health"},
                ApiSecurity.resolveEndpoints("api/v1/health"));
        // After b answers it moves to the front, and an absolute URL on a known host is rebuilt
        // onto every endpoint, keeping its path and query.
        ApiSecurity.recordEndpoint("https://b.example/api/v1/health");
        assertArrayEquals(new String[]{"https://b.example/x?y=1", "https://a.example/x?y=1"},
                ApiSecurity.resolveEndpoints("https://a.example/x?y=1"));
        // A host outside the list resolves to no endpoint at all, and navigation to it is not
        // allowed.
        assertEquals(0, ApiSecurity.resolveEndpoints("https://evil.example/x").length);
        assertTrue(MainActivity.isAllowedNavigation(android.net.Uri.parse("https://b.example/page"), null));
        assertFalse(MainActivity.isAllowedNavigation(android.net.Uri.parse("https://evil.example/page"), null));
    }

    @Test public void onlyTheCurrentSessionOpensASealedReply() throws Exception {
        // deriveKey sets up the key that encryptPayload seals with and decryptPayload opens with.
        ApiSecurity.deriveKey(context);
        String sealed = ApiSecurity.encryptPayload("{\"ok\":true}");
        assertEquals("{\"ok\":true}", ApiSecurity.decryptPayload(sealed));
        JSONObject tampered = new JSONObject(sealed);
        String data = tampered.getString("data");
        // Swapping the first character between A and B always changes it, so the tampered data
        // must fail to open and give null.
        tampered.put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1));
        assertNull(ApiSecurity.decryptPayload(tampered.toString()));
        // After resetKeys, a reply sealed under the earlier keys no longer opens.
        ApiSecurity.resetKeys();
        assertNull("a reply sealed for an old session", ApiSecurity.decryptPayload(sealed));
    }

    @Test public void keyServiceQueuesManualOperationsFirstAndAutomaticOnesOnce() {
        ServiceController<PhoneKeyBleService> controller = Robolectric.buildService(PhoneKeyBleService.class).create();
        PhoneKeyBleService service = controller.get();
        CompletionLatch manual = new CompletionLatch();
        // 0x10 is queued twice to test duplicates; once the automatic 0x12 arrives, only it and
        // the manual 0x14 remain.
        service.enqueue(0x10);
        service.enqueue(0x10);
        service.enqueue(0x11);
        // This operation is manual and carries a latch, so it goes to the front of the queue.
        service.enqueueOp(0x14, true, manual, null);
        service.enqueue(0x12);
        ArrayList<Integer> order = new ArrayList<>();
        for (AuthRequest r : service.opQueue) order.add(r.kind);
        assertEquals("manual first; an automatic unlock drops queued polls and welcomes",
                java.util.Arrays.asList(0x14, 0x12), order);

        service.onRssi(-80);
        service.onRssi(-60);
        // After -80 then -60 the value is -64, and a further -80 only brings it to -73, so a rise
        // moves it further than a fall of similar size.
        assertEquals("rises count fast", -64, service.rssi);
        service.onRssi(-80);
        assertEquals("falls count slower", -73, service.rssi);

        service.state = "ready";
        // A ready state with a fresh elapsedRealtime stamp counts as authenticated; 25 000 ms of
        // looper time, which also advances SystemClock, ends that.
        service.lastAuthOkMs = SystemClock.elapsedRealtime();
        assertTrue(service.isAuthenticated());
        TestEnv.settle(25_000);
        assertFalse("authentication lasts 25 s", service.isAuthenticated());
        // Destroying the service completes a waiting latch with service_destroyed once 20 ms of
        // loopers have run.
        controller.destroy();
        TestEnv.settle(20);
        assertEquals("service_destroyed", manual.message);
    }
}
