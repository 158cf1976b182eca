package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.SmsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import standin.CarStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleBridgeTest {
    private MainActivity activity;
    private BleBridge bridge;

    @Before public void setUp() {
        TestEnv.freshPhone();
        // setup() runs the activity through create, start and resume, so the bridge and WebView
        // exist before any test uses them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.bleBridge;
    }

    private String lastScript() {
        // Bridge answers that go to the page as scripts are read back from the shadow WebView's
        // most recent evaluation.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private String session() {
        assertEquals("{\"ok\":true,\"delivery\":\"top-frame\"}", bridge.requestSession());
        String script = lastScript();
        // The token sits between the first "('" and the next "')" in the delivered script, so the
        // +2 skips the opening quote pair.
        return script.substring(script.indexOf("('") + 2, script.indexOf("')"));
    }

    @Test public void pairsTheCarAsThePageDoes() throws Exception {
        String token = session();
        JSONObject key = new JSONObject(bridge.generateOrGetKeyJson(token));
        assertTrue(key.getBoolean("ok"));
        assertFalse(key.getString("pubKeyB64").isEmpty());

        CarStandIn car = new CarStandIn(TestEnv.app(), "F0:CB:00:00:00:02");
        // The car's public key and a string vehicle id go in as one JSON string, and the answer
        // must report the key as set and "101" as active.
        JSONObject configured = new JSONObject(bridge.configureJson(token,
                new JSONObject().put("carPubKeyB64", car.publicKeyB64()).put("vehicleId", "101").toString()));
        assertTrue(configured.getBoolean("hasCarKey"));
        assertEquals("101", configured.getString("activeVehicleId"));

        assertTrue(new JSONObject(bridge.startBleSearch(token, 30)).getBoolean("ok"));
        car.advertise(TestEnv.adapter().getBluetoothLeScanner());
        // settle lets the queued scan results reach the bridge before the discovered list is read.
        TestEnv.settle(100);
        JSONArray found = new JSONArray(bridge.getDiscoveredCarsJson(token));
        assertEquals("F0:CB:00:00:00:02", found.getJSONObject(0).getString("address"));
        assertEquals("SPBT Car", found.getJSONObject(0).getString("name"));

        assertTrue(new JSONObject(bridge.connectDiscoveredCar(token, "F0:CB:00:00:00:02")).getBoolean("connecting"));
        // Pairing finishes asynchronously, so the test waits before reading the result script.
        TestEnv.settle(2000);
        String result = lastScript();
        assertTrue(result, result.contains("__onSpbtBlePairResult("));
        // "Result(" is seven characters, so +7 starts the slice at the "{" and lastIndexOf(");")
        // cuts off the call's closing.
        JSONObject pair = new JSONObject(result.substring(result.indexOf("Result({") + 7, result.lastIndexOf(");")));
        assertTrue(pair.getBoolean("ok"));
        assertTrue(pair.getBoolean("bonded"));
    }

    @Test public void aWrongSessionTokenIsRefused() {
        session();
        assertEquals("{\"ok\":false,\"error\":\"bad_session\"}", bridge.getStatusJson("not-the-token"));
        // A null token is refused with the same bad_session answer as a wrong one.
        assertEquals("{\"ok\":false,\"error\":\"bad_session\"}", bridge.connectDiscoveredCar(null, "F0:CB:00:00:00:02"));
    }

    @Test public void sendsTheWakeSmsOnlyWithTheSession() {
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.SEND_SMS);
        String wake = "CSW1.0123456789ab.1734412800";
        // The refused call must not reach the SMS manager, which the null last-sent check
        // confirms.
        assertEquals("{\"ok\":false,\"error\":\"bad_session\"}", bridge.sendWakeSms("not-the-token", "+4915112345678", wake));
        ShadowSmsManager sms = shadowOf(TestEnv.app().getSystemService(SmsManager.class));
        assertNull(sms.getLastSentTextMessageParams());
        // The number is passed with spaces and must arrive with them removed, as the following
        // assertion shows.
        assertEquals("{\"ok\":true,\"sent\":true}", bridge.sendWakeSms(session(), "+49 151 1234 5678", wake));
        assertEquals("+4915112345678", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(wake, sms.getLastSentTextMessageParams().getText());
    }
}
