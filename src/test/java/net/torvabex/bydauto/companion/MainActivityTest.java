/*
 * Drives MainActivity under Robolectric and checks what the embedded page and the platform see:
 * page loading and bridge registration, navigation and asset rules, back handling, biometric and
 * location answers, WebView permission prompts, NFC card scans, widget and tile updates, launch
 * intents, and the key service's report of an unregistered key. Each test launches the activity
 * through launch, then plays the parts Android and the page would play. It calls the WebViewClient
 * and WebChromeClient callbacks directly and answers evaluateJavascript callbacks with JSON-quoted
 * strings. Results are read back from the last script the shadow WebView evaluated, while TestEnv
 * resets shared statics before each test.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import standin.CarStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by the test that starts the key service, so tearDown knows whether there is a
     * service to destroy.
     */
    private ServiceController<PhoneKeyBleService> keyService;

    @Before public void setUp() {
        TestEnv.freshPhone();
    }

    @After public void tearDown() {
        // The service is destroyed first, then 50 ms of loopers let work posted during its
        // shutdown finish before the next setUp resets the statics.
        if (keyService != null) keyService.destroy();
        TestEnv.settle(50);
    }

    private void launch(Intent intent) {
        // setup() drives create, start and resume, so the page load and both bridges are in place
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private ShadowWebView web() {
        // activity.webView is read on every call because a renderer crash replaces the WebView,
        // and a cached shadow would keep pointing at the old one.
        return shadowOf(activity.webView);
    }

    private void pageFinished() {
        // The shadow WebView records loads without running them, so the page's completion is
        // signalled by hand; bridge.ready and the boot check both wait for it.
        web().getWebViewClient().onPageFinished(activity.webView, MainActivity.INDEX_URL);
    }

    private String lastScript() {
        // String.valueOf turns a missing script into the text null, so the contains checks fail as
        // assertions instead of throwing NullPointerException.
        return String.valueOf(web().getLastEvaluatedJavascript());
    }

    @Test public void launchLoadsThePageWithBothBridgesChecksBootAndSurvivesARendererCrash() {
        launch(null);
        assertEquals(MainActivity.INDEX_URL, web().getLastLoadedUrl());
        assertSame(activity.bridge, web().getJavascriptInterface("AndroidBridge"));
        assertSame(activity.bleBridge, web().getJavascriptInterface("SpbtBle"));

        pageFinished();
        assertTrue(activity.bridge.ready);
        // The boot check runs some time after the page finishes, and 1700 ms of looper time is
        // enough for it to evaluate its script that looks for __CS_BOOT_OK.
        TestEnv.settle(1700);
        assertTrue(lastScript().contains("__CS_BOOT_OK"));
        // evaluateJavascript hands back JSON, so the page's answer blank arrives as a quoted
        // string; that answer makes the activity load the page again and count one retry in
        // loadRetries.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"blank\"");
        assertEquals("a blank page is loaded again", 1, activity.loadRetries);

        WebView crashed = activity.webView;
        // A gone renderer makes the activity build a new WebView, load INDEX_URL into it and
        // attach the same bridge object again, which the checks below confirm after 20 ms of
        // loopers.
        web().getWebViewClient().onRenderProcessGone(crashed, null);
        TestEnv.settle(20);
        assertNotSame(crashed, activity.webView);
        assertEquals(MainActivity.INDEX_URL, web().getLastLoadedUrl());
        assertSame(activity.bridge, web().getJavascriptInterface("AndroidBridge"));
    }

    @Test public void assetAndNavigationPolicy() {
        launch(null);
        AssetWebViewClient client = (AssetWebViewClient) web().getWebViewClient();
        // false leaves the activity's own asset page to the WebView.
        assertFalse(client.handleExternalUrl(Uri.parse("file:///android_asset/www/index.html")));
        // A path that climbs out of www with .. and an asset that does not exist both give null.
        assertNull(client.interceptAssetRequest("file:///android_asset/www/../cars/b8/night-black.json"));
        assertNull(client.interceptAssetRequest("file:///android_asset/www/missing-font.woff2"));

        // true marks the URL as handled, but for a file URL outside the app's assets no activity
        // is started.
        assertTrue(client.handleExternalUrl(Uri.parse("file:///data/data/other/secret.html")));
        assertNull("blocked file URLs open nothing", shadowOf(activity).getNextStartedActivity());
        // Web and tel links are handed to other apps as ACTION_VIEW intents that carry the URL as
        // data.
        assertTrue(client.handleExternalUrl(Uri.parse("https://example.org/help")));
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.handleExternalUrl(Uri.parse("tel:+4930123456")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void backKeyClosesAModalOrMovesTheAppBack() {
        launch(null);
        pageFinished();
        // Each back press asks the page through a script; the reply closed_modal keeps the task in
        // front, while an empty string reply moves the task to the back.
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"closed_modal\"");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void biometricPromptFromThePageAnswersSuccessAndError() {
        launch(null);
        // The shadow BiometricPrompt finishes whichever session is open, and the result reaches
        // the page as a JSON object passed to __onAndroidBiometricResult.
        activity.bridge.authenticate("Unlock", "");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestEnv.settle(20);
        assertTrue(lastScript(), lastScript().contains("__onAndroidBiometricResult({\"ok\":true"));

        activity.bridge.authenticate("Unlock", "");
        // On error the page gets ok false, method biometric and the prompt's message text, and the
        // object holds no other field, so the code 7 is not passed on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        TestEnv.settle(20);
        assertTrue(lastScript(), lastScript().contains("{\"ok\":false,\"method\":\"biometric\",\"error\":\"Too many attempts\"}"));
    }

    @Test public void locationFromThePageOrUnavailable() throws Exception {
        launch(null);
        pageFinished();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With every listed provider switched off, requestLocation must answer the page with error
        // unavailable rather than wait for a fix.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(p, false);
        }
        activity.bridge.requestLocation();
        // await polls for up to 10 s of real time while running loopers, since the answer may take
        // several passes to reach the page.
        TestEnv.await(() -> lastScript().contains("__onAndroidLocation("));
        assertTrue(lastScript(), lastScript().contains("\"error\":\"unavailable\""));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.bridge.requestLocation();
        // With only GPS enabled, requestLocation registers a listener, and waiting for it makes
        // sure the simulated fix below has a receiver.
        TestEnv.await(() -> activity.bridge.locationListener != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        TestEnv.await(() -> lastScript().contains("\"lat\":52.52"));
        // After it delivers the fix, the bridge clears locationListener.
        assertNull("updates stop after the GPS fix", activity.bridge.locationListener);
    }

    /** A WebView media request that records its answer. */
    static final class MediaRequest extends PermissionRequest {
        final Uri origin;
        /**
         * Stays null until grant is called, which the tests read as not yet answered.
         */
        String[] granted;
        boolean denied;

        MediaRequest(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        /**
         * Every instance asks only for video capture, the resource the CAMERA permission covers.
         */
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void webViewPermissionPrompts() {
        launch(null);
        WebChromeClient chrome = web().getWebChromeClient();
        // With CAMERA already granted, a request from the app's file origin is granted at once
        // with exactly the resources it asked for.
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.CAMERA);
        MediaRequest held = new MediaRequest("file:///");
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, held.granted);

        // Once CAMERA is denied, the request is held unanswered and the activity asks for the
        // permission with request code 1006; the grant result for that code then answers the held
        // request.
        shadowOf(TestEnv.app()).denyPermissions(Manifest.permission.CAMERA);
        MediaRequest parked = new MediaRequest("file:///");
        chrome.onPermissionRequest(parked);
        assertNull(parked.granted);
        assertEquals(1006, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1006, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(parked.granted);

        // A request from a web origin is denied outright.
        MediaRequest foreign = new MediaRequest("https://evil.example");
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] allowed = {false};
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue("the app's own page", allowed[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test public void physicalCardScanStoresAndDeliversTheCard() {
        // nfcPhone runs before launch so that the NFC adapter exists when the activity starts.
        TestEnv.nfcPhone();
        launch(null);
        // Starting a scan turns on reader mode; a discovered tag ends it, stores the card JSON
        // under last_scanned_card_json and passes it to __onApnKeyPhysicalCardScanned.
        assertTrue(activity.bridge.startPhysicalCardScan());
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(TestEnv.app()));
        assertTrue(nfc.isInReaderMode());
        nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        TestEnv.settle(20);
        assertTrue(activity.bridge.prefs.getString("last_scanned_card_json", "").contains("\"uid\""));
        assertTrue(lastScript(), lastScript().contains("__onApnKeyPhysicalCardScanned({"));
        assertFalse("the scan ends", nfc.isInReaderMode());
    }

    @Test public void widgetAndPairingStateFromThePage() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestEnv.app()));
        // The widget is created before launch, so an ApnCarWidgetProvider instance already exists
        // when the page saves state.
        int id = widgets.createWidget(ApnCarWidgetProvider.class, R.layout.widget_a_4x2);
        launch(null);
        // Saving widget state from the page re-renders existing widgets: fuel_range_km 444 appears
        // as the text 444 in w_fuel_val.
        activity.bridge.saveWidgetState("{\"car_name\":\"My Seal\",\"online\":true,\"car_telemetry\":{\"fuel_range_km\":444}}");
        TestEnv.await(() -> "444".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.w_fuel_val)).getText().toString()));

        // The pairing code saved by the page reaches the quick settings tile, whose subtitle
        // becomes Key · followed by the code.
        activity.bridge.savePairingState("{\"pairCode\":\"ZX9\"}");
        ApnWalletTileService tile = Robolectric.setupService(ApnWalletTileService.class);
        tile.onStartListening();
        assertEquals("Key · ZX9", tile.getQsTile().getSubtitle());
    }

    @Test public void launchIntentsResumeTheKeyAndAskForTheWalletRole() throws Exception {
        launch(null);
        pageFinished();
        // Without a paired car, finishing the page load starts no service.
        assertNull(shadowOf(TestEnv.app()).getNextStartedService());
        // Once pairedCar has set up the keys and switched the service on, the resume_walkup_key
        // extra on a new intent starts PhoneKeyBleService.
        TestEnv.pairedCar();
        controller.newIntent(new Intent().putExtra("resume_walkup_key", true));
        assertEquals(PhoneKeyBleService.class.getName(),
                shadowOf(TestEnv.app()).getNextStartedService().getComponent().getClassName());

        // With the wallet role available, open_apn_wallet starts an activity for result with
        // request code 1007 and tells the page through __onOpenApnWallet.
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_WALLET);
        controller.newIntent(new Intent().putExtra("open_apn_wallet", true));
        assertEquals(1007, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        TestEnv.settle(20);
        assertTrue(lastScript().contains("__onOpenApnWallet"));
    }

    @Test public void keyNotRegisteredOnTheCarIsToldToThePage() throws Exception {
        launch(null);
        pageFinished();
        // Unlike pairedCar, this creates the phone key and pairs the car key but never registers
        // the phone key on the CarStandIn, so the car does not know it.
        CarStandIn car = new CarStandIn(TestEnv.app(), "F0:CB:00:00:00:03");
        PhoneKeyStore.getPhoneKeyInfo(TestEnv.app());
        PhoneKeyStore.pairCarKey(TestEnv.app(), car.publicKeyB64(), "101");
        PhoneKeyBleService.prefs(TestEnv.app()).edit().putBoolean("serviceEnabled", true).commit();
        keyService = TestEnv.startKeyService(car);
        TestEnv.settle(50);
        assertTrue(lastScript(), lastScript().contains("__onSpbtKeyNotRegistered"));
        // The same condition is kept in the service's status JSON as keyUnknownOnCar.
        assertTrue(new JSONObject(PhoneKeyBleService.statusJson(TestEnv.app())).getBoolean("keyUnknownOnCar"));
    }
}
