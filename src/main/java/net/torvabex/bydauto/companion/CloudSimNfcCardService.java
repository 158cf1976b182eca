/*
 * The app's NFC card: a host card-emulation service whose command APDUs are answered by the cloud
 * API (the "CloudSim"). On Android 15 it also works in observe mode: polling frames from a reader
 * mark a tap in progress and mirror it to the page, and the flag clears once polling has been
 * quiet for 1200 ms (DelayedResetTask kind 0). After a transaction the system leaves observe mode,
 * so it is switched on again (CleanupTask kind 0) while the screen is resumed and the page still
 * asks for it.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.PollingFrame;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloudSimNfcCardService extends HostApduService {
    public static volatile boolean tapInProgress = false;
    public static volatile long lastPollMs = 0L;
    public static Runnable clearTask;
    public static Runnable observeRestartTask;
    /** Set while the page asks for observe mode. */
    public static volatile boolean observeModePending = false;

    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Answer to a command the cloud could not answer: "no precise diagnosis". */
    public static final byte[] SW_UNKNOWN = {(byte) 0x6F, 0x00};

    /** Switches observe mode through NfcAdapter (API 35); false when it could not be switched. */
    public static boolean setObserveMode(Context context, boolean on) {
        if (Build.VERSION.SDK_INT < 35) return false;
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            return adapter != null && adapter.setObserveModeEnabled(on);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void processPollingFrames(List<PollingFrame> frames) {
        lastPollMs = System.currentTimeMillis();
        boolean held = tapInProgress;
        tapInProgress = true;
        MainActivity activity = MainActivity.current;
        if (activity != null) activity.runOnUiThread(new NfcMirrorTapRunnable(activity, true, held));
        if (clearTask != null) handler.removeCallbacks(clearTask);
        clearTask = new DelayedResetTask(0);
        handler.postDelayed(clearTask, 1200L);
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        executor.execute(new ApduRelay(this, apdu));
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
        if (observeRestartTask != null) handler.removeCallbacks(observeRestartTask);
        observeRestartTask = new CleanupTask(getApplicationContext(), 0);
        handler.postDelayed(observeRestartTask, 500L);
    }

    /** Relays one command APDU to the cloud API and sends its answer back to the reader. */
    public static final class ApduRelay implements Runnable {
        public final CloudSimNfcCardService service;
        public final byte[] apdu;

        public ApduRelay(CloudSimNfcCardService service, byte[] apdu) {
            this.service = service;
            this.apdu = apdu;
        }

        @Override public final void run() {
            byte[] answer = SW_UNKNOWN;
            try {
                ApiSecurity.appContext = service.getApplicationContext();
                JSONObject op = new JSONObject().put("action", "nfc_apdu").put("apdu", PhoneKeyStore.toHex(apdu));
                JSONObject pairing = PairingHelper.loadPairingJson(service);
                if (pairing != null) PairingHelper.withCredentials(op, pairing);
                String body = PairingHelper.postJson(op.toString());
                String hex = body.isEmpty() ? "" : new JSONObject(body).optString("response", "");
                if (hex.length() >= 4 && hex.length() % 2 == 0) {
                    answer = new byte[hex.length() / 2];
                    for (int i = 0; i < answer.length; i++) {
                        answer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                }
            } catch (Throwable ignored) {
                answer = SW_UNKNOWN;
            }
            service.sendResponseApdu(answer);
        }
    }
}
