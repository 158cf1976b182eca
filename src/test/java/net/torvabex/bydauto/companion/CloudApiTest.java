package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private CloudApiStandIn cloud;
    private SharedPreferences widgetPrefs;

    @Before public void setUp() throws Exception {
        TestEnv.freshPhone();
        widgetPrefs = CarWidgetStore.getPrefs(TestEnv.app());
        cloud = TestEnv.cloud();
        TestEnv.pairedAccount();
    }

    @After public void tearDown() {
        cloud.stop();
    }

    private void pressWidgetButton(String cmd) {
        // Every press targets vehicle 101 and the lock button key; only the command varies.
        new ApnCarWidgetProvider().onReceive(TestEnv.app(),
                new Intent("net.example.bydauto.companion.ACTION_WIDGET_CMD")
                        .putExtra("cmd", cmd).putExtra("btn_key", "lock").putExtra("vehicle_id", 101));
    }

    private String commandStatus() {
        return widgetPrefs.getString("cmd_status_text", "");
    }

    @Test public void widgetLockButtonLocksTheCarAndMergesItsTelemetry() throws Exception {
        cloud.vehicles.get(101).locked = false;
        pressWidgetButton("lock_doors");
        // The status text is removed once a command completes, so its absence marks the end of the
        // lock round trip.
        TestEnv.await(() -> !widgetPrefs.contains("cmd_status_text"));
        assertTrue(cloud.vehicles.get(101).locked);
        JSONObject state = new JSONObject(widgetPrefs.getString("last_widget_state_json", ""));
        assertTrue(state.getJSONObject("car_telemetry").getBoolean("locked"));
        assertTrue(CarWidgetStore.loadWidgetState(TestEnv.app()).locked);
    }

    @Test public void widgetCommandWithoutAnAnswerOrToASleepingCarSaysSo() throws Exception {
        cloud.vehicles.get(101).asleep = true;
        pressWidgetButton("flash_horn");
        TestEnv.await(() -> "Car asleep".equals(commandStatus()));
        assertEquals(0, cloud.vehicles.get(101).hornCount);

        cloud.stop();
        pressWidgetButton("flash_horn");
        TestEnv.await(() -> "No answer".equals(commandStatus()));
    }

    @Test public void acOnAsksForTheLastTemperatureOnlyWithinRange() throws Exception {
        // A stored temperature of 35 is out of range, so the car must be asked for 22 instead.
        widgetPrefs.edit().putInt("last_ac_temp", 35).commit();
        pressWidgetButton("ac_on");
        TestEnv.await(() -> cloud.vehicles.get(101).acOn);
        assertEquals(22, cloud.vehicles.get(101).acTemp);
    }

    @Test public void refreshJobSyncsTheVehicleListIntoTheWidgetState() throws Exception {
        cloud.vehicles.get(101).evRangeKm = 250;
        WidgetRefreshJobService job = Robolectric.setupService(WidgetRefreshJobService.class);
        // JobParameters has no public constructor, so one is built by reflection; onStartJob
        // returning true means the work runs on after it returns.
        assertTrue(job.onStartJob(org.robolectric.util.ReflectionHelpers.callConstructor(JobParameters.class)));
        TestEnv.await(() -> shadowOf(job).getIsJobFinished());
        ConnectionState state = CarWidgetStore.loadWidgetState(TestEnv.app());
        assertEquals(101, state.vehicleId);
        assertEquals(250, state.evRangeKm);
        assertEquals("Seal", state.carName);
    }

    @Test public void pageHttpRequestIsTaggedSealedAndAnsweredFromTheSecondEndpoint() throws Exception {
        int closedPort;
        // The socket is bound to a free port and closed at once, leaving a port that refuses
        // connections.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        ApiSecurity.endpoints = new String[]{"http://127.0.0.1:" + closedPort, cloud.url()};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bridge.httpRequest("POST", "/api/v1/client/remote-action",
                "{\"action\":\"car_control\",\"vehicle_id\":101,\"pair_code\":\"AB12\",\"payload\":{\"command\":\"unlock_doors\"}}", "cb7");
        TestEnv.await(() -> String.valueOf(shadowOf(activity.webView).getLastEvaluatedJavascript()).contains("\"cb7\""));
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The answer is the argument after "cb7" and before the closing ");}".
        String answer = script.substring(script.indexOf("\"cb7\",") + 6, script.lastIndexOf(");}"));
        // The answer is a quoted JSON string, so wrapping it in an object and reading it back
        // unescapes it before it is parsed again.
        JSONObject reply = new JSONObject(new JSONObject("{\"a\":" + answer + "}").getString("a"));
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.getString("_crq").startsWith("crq-"));
        assertFalse(cloud.vehicles.get(101).locked);
        assertEquals(cloud.url(), ApiSecurity.workingEndpoint);
    }
}
