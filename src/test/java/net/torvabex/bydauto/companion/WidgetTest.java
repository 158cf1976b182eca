/*
 * Tests the home-screen car widget, its configure screen and the biometric gate behind widget
 * commands, using Robolectric. setUp stores one fixed car state and creates one widget of
 * ApnCarWidgetProvider through the shadow AppWidgetManager. The tests change per-widget
 * preferences keyed by widgetId, refresh the widget, and read its rendered views through text.
 * find locates configure-screen views by their visible text.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.CloudApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Vehicle 101 is the current car, and two cars are listed. The telemetry is unlocked, with 320
     * km EV and 480 km fuel range and the front-left window at 30 percent. The expected "800 km"
     * in styles B and C matches 320 + 480.
     */
    private static final String STATE = "{\"vehicle_id\":101,\"car_model\":\"Seal\",\"car_type\":\"SEAL\",\"online\":true,"
            + "\"vehicles\":[{\"vehicle_id\":101,\"car_name\":\"Seal\"},{\"vehicle_id\":102,\"car_name\":\"Tang\"}],"
            + "\"car_telemetry\":{\"locked\":false,\"soc\":64,\"ev_range_km\":320,\"fuel_range_km\":480,\"win_fl_pct\":30}}";
    private ShadowAppWidgetManager widgets;
    private int widgetId;
    private CloudApiStandIn cloud;

    @Before public void setUp() {
        TestEnv.freshPhone();
        CarWidgetStore.saveWidgetStateJson(TestEnv.app(), STATE);
        widgets = shadowOf(AppWidgetManager.getInstance(TestEnv.app()));
        widgetId = widgets.createWidget(ApnCarWidgetProvider.class, R.layout.widget_a_4x2);
    }

    @After public void tearDown() {
        if (cloud != null) cloud.stop();
    }

    private String text(int id) {
        // Reads the widget's view as last rendered; the cast throws if the id is not a TextView.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child index order that returns the first TextView whose text equals
     * the given text exactly, or null if none matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = find(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test public void drawsEachStyleFromTheStoredState() {
        // Each row gives a style letter, the expected first-button text, and a style-specific
        // value; C has null because only the prefix of its status line is checked.
        String[][] expected = {
            {"A", "Lock", "480"}, {"B", "Lock", "km EV · 800 km"}, {"C", "Lock", null}, {"D", "Close windows", "Front-left window open"}
        };
        for (String[] style : expected) {
            // commit writes synchronously, so the refresh on the next line already sees the new
            // style.
            CarWidgetStore.getPrefs(TestEnv.app()).edit().putString("widget_style_" + widgetId, style[0]).commit();
            ApnCarWidgetProvider.refreshAllWidgets(TestEnv.app());
            // The style letter is the assertion message, so a failure names the style that drew
            // wrongly.
            assertEquals(style[0], style[1], text(R.id.w_btn1_txt));
            if ("A".equals(style[0])) assertEquals(style[2], text(R.id.w_fuel_val));
            if ("B".equals(style[0])) assertEquals(style[2], text(R.id.w_ev_unit));
            if ("C".equals(style[0])) assertTrue(text(R.id.w_status_line).startsWith("800 km · "));
            if ("D".equals(style[0])) assertEquals(style[2], text(R.id.w_headline));
        }

        // Switches to style A in Arabic. The widget is then measured and laid out at exactly 640
        // by 320, so getLeft has real positions. A first button starting right of the midpoint
        // (320) means the row is mirrored.
        CarWidgetStore.getPrefs(TestEnv.app()).edit().putString("widget_style_" + widgetId, "A").putString("apn_lang", "ar").commit();
        ApnCarWidgetProvider.refreshAllWidgets(TestEnv.app());
        View arabic = widgets.getViewFor(widgetId);
        arabic.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        arabic.layout(0, 0, 640, 320);
        assertTrue("first button on the right", arabic.findViewById(R.id.w_btn1_box).getLeft() > 320);
    }

    @Test public void configureScreenListsCarsAndStoresTheChoice() {
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Seal"));
        // Choosing "Tang" should store car 102; the style click goes to the parent view of the "D
        // · Status" label, not to the label itself.
        find(root, "Tang").performClick();
        ((View) find(root, "D · Status").getParent()).performClick();
        find(root, "Use this style").performClick();

        assertEquals("D", CarWidgetStore.getWidgetStyle(activity, widgetId));
        // getInt defaults to 0, so a missing car choice fails this check instead of throwing.
        assertEquals(102, CarWidgetStore.getPrefs(activity).getInt("widget_car_" + widgetId, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test public void unlockFromTheWidgetWaitsForTheBiometricGate() throws Exception {
        cloud = TestEnv.cloud();
        TestEnv.pairedAccount();
        Intent unlock = new Intent(TestEnv.app(), WidgetBiometricActivity.class)
                .putExtra("cmd", "unlock_doors").putExtra("btn_key", "lock").putExtra("vehicle_id", 101);

        // The first gate is refused with a prompt error. The activity must finish, and the cloud
        // car must still be locked after TestEnv.settle, so no unlock was sent.
        Activity refused = Robolectric.buildActivity(WidgetBiometricActivity.class, unlock).setup().get();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled");
        TestEnv.settle(200);
        assertTrue(refused.isFinishing());
        assertTrue(cloud.vehicles.get(101).locked);

        Activity gate = Robolectric.buildActivity(WidgetBiometricActivity.class, unlock).setup().get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestEnv.settle(20);
        assertTrue(gate.isFinishing());
        TestEnv.await(() -> !cloud.vehicles.get(101).locked);
    }
}
