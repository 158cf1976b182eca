package net.torvabex.bydauto.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.CarStandIn;
import standin.CloudApiStandIn;
import standin.KeyStoreStandIn;

/** Shared set-up: a fresh phone (statics, key store, Bluetooth on, permissions) and waiting. */
final class TestEnv {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void freshPhone() {
        PhoneKeyBleService.running = null;
        PhoneKeyStore.cachedPrivateKey = null;
        PhoneKeyStore.lastCounter = -1L;
        PhoneKeyStore.reservedCounter = -1L;
        PhoneKeyStore.cache.clear();
        ApiSecurity.appContext = null;
        ApiSecurity.endpoints = null;
        ApiSecurity.sharedKey = null;
        ApiSecurity.sessionId = null;
        ApiSecurity.sessionKey = null;
        ApiSecurity.workingEndpoint = "";
        CloudSimNfcCardService.tapInProgress = false;
        CloudSimNfcCardService.lastPollMs = 0L;
        CloudSimNfcCardService.clearTask = null;
        CloudSimNfcCardService.observeRestartTask = null;
        CloudSimNfcCardService.observeModePending = false;
        MainActivity.current = null;
        MainActivity.isResumed = false;
        KeyStoreStandIn.install();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    static void nfcPhone() {
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Lets ms of (simulated) time pass, running the main and background loopers as it goes. */
    static void settle(long ms) {
        for (long t = 0; t <= ms; t += 20) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper()) continue;
                try { shadowOf(looper).idle(); } catch (Throwable ignored) { }
            }
        }
    }

    /** A phone key on the phone and on the car, the car's key paired on the phone, Phone Key on. */
    static CarStandIn pairedCar() throws Exception {
        CarStandIn car = new CarStandIn(app(), "F0:CB:00:00:00:01");
        PhoneKeyInfo key = PhoneKeyStore.getPhoneKeyInfo(app());
        car.registerPhoneKey(key.pubKeyB64);
        PhoneKeyStore.pairCarKey(app(), car.publicKeyB64(), "101");
        PhoneKeyBleService.prefs(app()).edit().putBoolean("serviceEnabled", true).commit();
        return car;
    }

    /** Starts the key service as Android does and lets the car be found and the link come up. */
    static ServiceController<PhoneKeyBleService> startKeyService(CarStandIn car) {
        ServiceController<PhoneKeyBleService> service = Robolectric.buildService(PhoneKeyBleService.class,
                new Intent(app(), PhoneKeyBleService.class)).create().startCommand(0, 1);
        settle(100);
        car.advertise(adapter().getBluetoothLeScanner());
        settle(300);
        return service;
    }

    /** Waits (in real time, while simulated time passes too) until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("condition not reached");
            settle(20);
            Thread.sleep(10);
        }
    }

    /** The pairing record the page stores once the phone is paired with the account AB12. */
    static void pairedAccount() {
        app().getSharedPreferences(PairingHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putString(PairingHelper.KEY_STATE,
                        "{\"pairCode\":\"AB12\",\"deviceHwId\":\"hw-1\",\"deviceSessionToken\":\"t-1\",\"selectedVehicleId\":101}")
                .commit();
    }

    static CloudApiStandIn cloud() throws Exception {
        CloudApiStandIn api = new CloudApiStandIn(0, app().getString(R.string.api_shared_key)).withDemoFleet().start();
        ApiSecurity.endpoints = new String[]{api.url()};
        return api;
    }
}
