/*
 * Runs PhoneKeyBleService against a CarStandIn paired by TestEnv. The car is found by a scan, and
 * its signed acknowledgement decides whether the phone counts as authenticated. Signal strength
 * then drives automatic unlock and lock. Results are read from statusJson and from the car's own
 * locked flag and its list of operations done.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.CarStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhoneKeyServiceTest {
    private ServiceController<PhoneKeyBleService> service;

    @Before public void setUp() {
        TestEnv.freshPhone();
    }

    @After public void tearDown() {
        // Destroys the service if a test started one, then lets shutdown work run before the next
        // setUp.
        if (service != null) service.destroy();
        TestEnv.settle(50);
    }

    private static JSONObject status() throws Exception {
        return new JSONObject(PhoneKeyBleService.statusJson(TestEnv.app()));
    }

    @Test public void findsCarByScanAndVerifiesItsSignedAck() throws Exception {
        CarStandIn car = TestEnv.pairedCar();
        car.rssi = -95; // far away: no automatic operation, only polls
        service = TestEnv.startKeyService(car);
        assertEquals("ready", status().getString("state"));
        assertTrue(status().getBoolean("authenticated"));
        assertTrue(car.locked);

        // runCommand returns a latch holding the outcome; with the car's acknowledgement verified
        // it reports ok, and operation 0x12 leaves the car unlocked.
        CompletionLatch result = PhoneKeyBleService.runCommand(0x12);
        assertEquals("ok", result.message);
        assertTrue(result.success);
        assertFalse(car.locked);
    }

    @Test public void ackSignedByAKeyThatIsNotPairedIsRefused() throws Exception {
        CarStandIn car = TestEnv.pairedCar();
        car.rssi = -95;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        // A fresh P-256 key that the phone never paired now signs the car's acknowledgements, so
        // their verification must fail.
        car.signingKey = kpg.generateKeyPair().getPrivate();
        service = TestEnv.startKeyService(car);
        assertFalse(status().getBoolean("authenticated"));
        assertEquals("ack_sig_invalid", status().getJSONObject("lastAck").getString("reason"));
        // Commands are refused while the phone is not authenticated.
        assertEquals("not_authenticated", PhoneKeyBleService.runCommand(0x12).message);
    }

    @Test public void walkingUpUnlocksAndWalkingAwayLocks() throws Exception {
        CarStandIn car = TestEnv.pairedCar();
        car.rssi = -60; // at the unlock threshold (-75) with the screen on
        service = TestEnv.startKeyService(car);
        // 500 ms of loopers is enough for the automatic unlock, operation 0x12, to be sent and
        // acknowledged.
        TestEnv.settle(500);
        assertFalse("automatic unlock acknowledged", car.locked);
        assertTrue(car.opsDone.contains(0x12));

        // Dropping the signal to -95 leads to the walk-away lock, recorded as operation 0x14,
        // within 2000 ms of loopers.
        car.setRssi(-95);
        TestEnv.settle(2000);
        assertTrue("walk-away lock acknowledged", car.locked);
        assertTrue(car.opsDone.contains(0x14));
    }
}
