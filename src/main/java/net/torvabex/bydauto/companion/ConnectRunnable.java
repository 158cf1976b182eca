/*
 * Runs one of three deferred jobs chosen by taskKind: answering a WebView geolocation prompt,
 * reading a WebView's URL for a thread waiting on a latch, or starting a BLE connection through
 * BleBridge. The three-argument BleBridge constructor fixes kind 2, which lands in the default
 * branch, as does any kind other than 0 and 1. Target, payload and extra are cast per branch, so a
 * constructor call that does not match its kind fails with ClassCastException.
 */
package net.torvabex.bydauto.companion;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

public final class ConnectRunnable implements Runnable {
    public final int taskKind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public ConnectRunnable(Object target, Object payload, Object extra, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Payload receives the address and extra the adapter, the reverse of the parameter order.
     */
    public ConnectRunnable(BleBridge bridge, BluetoothAdapter adapter, String address) {
        this.taskKind = 2;
        this.target = bridge;
        this.extra = adapter;
        this.payload = address;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                MainActivity activity = ((CompanionChromeClient) target).activity;
                boolean allowed = false;
                String origin = (String) payload;
                // Null, empty or blank origins stay disallowed, and a parse or check failure also
                // leaves the origin disallowed.
                if (origin != null) {
                    String trimmed = origin.trim();
                    if (!trimmed.isEmpty()) {
                        try { allowed = MainActivity.isAllowedNavigation(Uri.parse(trimmed), activity.webView); } catch (Throwable ignored) {}
                    }
                }
                GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) extra;
                // A disallowed origin is refused with retain false, so the decision is not
                // remembered for later prompts.
                if (!allowed) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // Either fine or coarse location already granted is enough to allow the origin.
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Otherwise both permissions are requested under code 1004, and the origin is
                // answered as allowed at once rather than after the user's choice.
                String[] requestFixed = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                activity.requestPermissions(requestFixed, 1004);
                callback.invoke(origin, true, false);
                return;
            }
            case 1: {
                // Writes the URL into slot 0 of the caller's array. The latch is counted down even
                // when getUrl throws, so the waiting thread is always released, with slot 0
                // unchanged in that case.
                String[] holder = (String[]) target;
                WebView webView = (WebView) payload;
                try { holder[0] = webView.getUrl(); } catch (Throwable ignored) {}
                ((CountDownLatch) extra).countDown();
                return;
            }
            default: {
                BleBridge bridge = (BleBridge) target;
                BluetoothAdapter adapter = (BluetoothAdapter) extra;
                String address = (String) payload;
                // A closed bridge, or one without an active handler, does nothing and reports no
                // pair result.
                if (bridge.closed) {
                    return;
                }
                Handler handler = bridge.activeHandler();
                if (handler == null) {
                    return;
                }
                // Scanning, any open GATT link and pending connect and pair timeouts are cleared
                // first, so an earlier attempt's timeout cannot fire during this one.
                bridge.stopScan();
                bridge.disconnectGatt();
                handler.removeCallbacks(bridge.connectTimeoutTask);
                handler.removeCallbacks(bridge.pairTimeoutTask);
                // A device cached from scanning is reused. Otherwise the adapter builds one from
                // the address, and an invalid address reports a failed pair with reason
                // bad_address.
                DeviceRecord cached = bridge.devicesByAddress.get(address);
                BluetoothDevice device = cached != null ? cached.device : null;
                if (device == null) {
                    try {
                        device = adapter.getRemoteDevice(address);
                    } catch (Throwable ignored) {
                        bridge.notifyPairResult(false, address, "SPBT Car", false, "bad_address");
                        return;
                    }
                }
                // The incremented generation is passed to connectGatt to tag this attempt. The
                // flags below reset all pairing and retry progress left from earlier attempts.
                bridge.connectGeneration++;
                bridge.idle = false;
                bridge.device = device;
                bridge.characteristic = null;
                bridge.targetAddress = address;
                String cachedName = cached != null ? cached.name : bridge.getDeviceName(device);
                // The target name falls back to SPBT Car when the cached or reported name is null
                // or empty.
                bridge.targetName = cachedName == null || cachedName.isEmpty() ? "SPBT Car" : cachedName;
                bridge.pendingSearch = false;
                bridge.pendingConnect = false;
                bridge.bondWaitActive = false;
                bridge.bondRequested = false;
                bridge.rePairAllowed = false;
                bridge.pairingFlag = false;
                bridge.retryScheduled = false;
                // The bond-state receiver is registered only once, with an export flag from
                // Android 13 (TIRAMISU) on. If registration fails, the flag stays false, so the
                // next connect tries again.
                if (!bridge.bondReceiverRegistered && !bridge.closed) {
                    try {
                        IntentFilter bondFilter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            bridge.appContext.registerReceiver(bridge.bondStateReceiver, bondFilter, Context.RECEIVER_EXPORTED);
                        } else {
                            bridge.appContext.registerReceiver(bridge.bondStateReceiver, bondFilter);
                        }
                        bridge.bondReceiverRegistered = true;
                    } catch (Throwable ignored) {}
                }
                // The 30-second connect timeout is armed before connectGatt, so it covers the
                // whole attempt.
                handler.postDelayed(bridge.connectTimeoutTask, 30000);
                bridge.connectGatt(device, bridge.connectGeneration);
                return;
            }
        }
    }
}
