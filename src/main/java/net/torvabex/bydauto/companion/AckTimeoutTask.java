/*
 * Dispatches deferred work chosen by taskKind. Each case casts target and payload to the types its
 * caller paired with that kind. The cases handle WebView media-permission decisions for
 * CompanionChromeClient, pruning a PhoneKeyBleService queue, tearing down a BleBridge and its
 * HandlerThread, requesting runtime permissions, forwarding BLE scan results, and finishing a
 * widget refresh job. A kind paired with the wrong objects fails at run time with
 * ClassCastException. Case 0 is posted to the UI thread by CompanionChromeClient, and it reads and
 * writes MainActivity's pending-permission fields there.
 */
package net.torvabex.bydauto.companion;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobParameters;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Runs one of several deferred tasks, selected by taskKind.
public final class AckTimeoutTask implements Runnable {
    /**
     * Selects the branch in run(); 0 to 5 have fixed meanings, and every other value falls to the
     * widget refresh job branch.
     */
    public final int taskKind;
    public final Object target;
    public final Object payload;

    /**
     * Parameters come in the order target, payload, kind, and target must be the object the chosen
     * branch casts it to.
     */
    public AckTimeoutTask(Object target, Object payload, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                CompanionChromeClient client = (CompanionChromeClient) target;
                PermissionRequest request = (PermissionRequest) payload;
                // A null request returns with neither grant nor deny.
                if (request == null) {
                    return;
                }
                // The requesting origin must pass the same navigation check the activity applies
                // to its WebView; otherwise the request is denied.
                if (!MainActivity.isAllowedNavigation(request.getOrigin(), client.activity.webView)) {
                    request.deny();
                    return;
                }
                String[] requestedResources = request.getResources();
                if (requestedResources == null || requestedResources.length == 0) {
                    request.deny();
                    return;
                }
                // Only video and audio capture are kept. Any other resource type is left out of
                // the grant, so a request for video plus protected media grants only video.
                ArrayList<String> grantedResources = new ArrayList<>();
                boolean wantsCamera = false;
                boolean wantsMic = false;
                for (String resource : requestedResources) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        grantedResources.add(resource);
                        wantsCamera = true;
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        grantedResources.add(resource);
                        wantsMic = true;
                    }
                }
                // When nothing grantable remains, the whole request is denied rather than granted
                // with an empty list.
                if (grantedResources.isEmpty()) {
                    request.deny();
                    return;
                }
                MainActivity activity = client.activity;
                // Only the Android runtime permissions that match the kept resources are checked,
                // so an audio-only request never asks for CAMERA.
                ArrayList<String> missingPermissions = new ArrayList<>();
                if (wantsCamera && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(Manifest.permission.CAMERA);
                }
                if (wantsMic && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(Manifest.permission.RECORD_AUDIO);
                }
                String[] toGrant = grantedResources.toArray(new String[0]);
                if (missingPermissions.isEmpty()) {
                    request.grant(toGrant);
                    return;
                }
                // Only one request is parked at a time. A different earlier request is denied so
                // it is not left open, and a failing deny is ignored. The same request arriving
                // again is kept.
                if (activity.pendingPermissionRequest != null && activity.pendingPermissionRequest != request) {
                    try { activity.pendingPermissionRequest.deny(); } catch (Throwable ignored) {}
                }
                // The request and its filtered resources stay on the activity, unanswered, while
                // runtime permissions are requested under code 1006.
                activity.pendingPermissionRequest = request;
                activity.pendingPermissions = toGrant;
                activity.requestPermissions(missingPermissions.toArray(new String[0]), 1006);
                return;
            }
            case 1: {
                // Removes every queued AuthRequest whose waiter is this latch. It uses the
                // iterator's own remove, so the loop keeps a valid position, and requests of other
                // waiters remain.
                PhoneKeyBleService service = (PhoneKeyBleService) target;
                CompletionLatch waiter = (CompletionLatch) payload;
                Iterator<AuthRequest> queuedRequests = service.opQueue.iterator();
                while (queuedRequests.hasNext()) {
                    AuthRequest request = queuedRequests.next();
                    if (request.waiter == waiter) {
                        queuedRequests.remove();
                    }
                }
                return;
            }
            case 2: {
                // Teardown order is: stop scanning, drop the GATT link, unregister the bond
                // receiver, then reset the device map and set the discovered list to an empty JSON
                // array. quitSafely lets messages already due run before the thread stops.
                BleBridge bridge = (BleBridge) target;
                HandlerThread thread = (HandlerThread) payload;
                bridge.stopScan();
                bridge.disconnectGatt();
                bridge.unregisterBondReceiver();
                bridge.devicesByAddress.clear();
                bridge.discoveredJson = "[]";
                if (thread != null) {
                    thread.quitSafely();
                }
                return;
            }
            case 3: {
                // Requests the listed permissions under code 1463. Any exception is swallowed,
                // including an ArrayStoreException from a non-String item in the raw list.
                Activity activity = (Activity) target;
                List<?> toRequest = (List<?>) payload;
                try { activity.requestPermissions(toRequest.toArray(new String[0]), 1463); } catch (Throwable ignored) {}
                return;
            }
            case 4: {
                // A single result is forwarded to handleScanResult with the callback's owner as
                // the bridge, without the null checks the batch case applies.
                BleScanCallback callback = (BleScanCallback) target;
                ScanResult result = (ScanResult) payload;
                BleBridge.handleScanResult((BleBridge) callback.owner, result);
                return;
            }
            case 5: {
                BleScanCallback callback = (BleScanCallback) target;
                // Batch results skip null entries and entries without a device, then forward the
                // rest in list order.
                for (ScanResult result : (List<ScanResult>) payload) {
                    if (result != null && result.getDevice() != null) {
                        BleBridge.handleScanResult((BleBridge) callback.owner, result);
                    }
                }
                return;
            }
            default: {
                // Syncs vehicles, redraws all widgets, then refreshes the tile. A throw in any
                // step skips the later steps, but jobFinished still runs with reschedule false.
                JobParameters params = (JobParameters) payload;
                WidgetRefreshJobService self = (WidgetRefreshJobService) target;
                try {
                    PairingHelper.syncVehicles(self.getApplicationContext(), 0);
                    ApnCarWidgetProvider.refreshAllWidgets(self.getApplicationContext());
                    CarLockTileService.requestListening(self.getApplicationContext());
                } catch (Throwable ignored) {}
                self.jobFinished(params, false);
            }
        }
    }
}
