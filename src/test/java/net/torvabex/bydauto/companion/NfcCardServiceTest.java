/*
 * Tests the NFC card emulation service and the NFC mode the page can switch. setUp starts each
 * test on a phone with NFC and MainActivity resumed. Observe mode follows the activity's pause and
 * resume, polling frames show a tap on the page that clears after a quiet spell, and command APDUs
 * are answered later with a reply from the cloud API started by TestEnv.cloud, or with an error
 * word once that cloud stops.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.PollingFrame;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CloudApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class NfcCardServiceTest {
    private static final byte[] SELECT_PPSE = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};
    private ActivityController<MainActivity> screen;

    @Before public void setUp() {
        TestEnv.freshPhone();
        TestEnv.nfcPhone();
        // Built in setUp so the page's WebView exists to receive the mirror-tap script, and the
        // bridge exists to set observe mode.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test public void observeModeFromThePageIsOnWhileTheScreenIsResumed() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(TestEnv.app());
        shadowOf(adapter).setObserveModeSupported(true);
        // The setting is applied only while the activity is resumed: pause turns observe mode off
        // and resume turns it on again.
        assertTrue(screen.get().bridge.setNfcObserveMode(true));
        assertTrue(adapter.isObserveModeEnabled());
        screen.pause();
        assertFalse(adapter.isObserveModeEnabled());
        screen.resume();
        assertTrue(adapter.isObserveModeEnabled());
    }

    /** The quiet check compares wall-clock times, so real time has to pass as well. */
    private static void pass(long ms) throws InterruptedException {
        // The sleep comes first, so wall-clock time has moved on before the loopers run any quiet
        // check.
        Thread.sleep(ms);
        TestEnv.settle(ms);
    }

    @Test public void pollingMirrorsATapThatClearsAfterQuiet() throws Exception {
        CloudSimNfcCardService card = Robolectric.setupService(CloudSimNfcCardService.class);
        // An empty frame list still counts as a poll.
        List<PollingFrame> loop = Collections.emptyList();
        card.processPollingFrames(loop);
        TestEnv.settle(20);
        // The script is guarded, so it does nothing when the page has no __onAndroidNfcMirrorTap
        // handler.
        assertEquals("if(window.__onAndroidNfcMirrorTap){window.__onAndroidNfcMirrorTap(true,false);}",
                shadowOf(screen.get().webView).getLastEvaluatedJavascript());
        assertTrue(CloudSimNfcCardService.tapInProgress);
        // Timeline: polls at about 0 ms and 800 ms; at 1600 ms the last poll is 800 ms old, so the
        // tap holds, and at 2100 ms it is 1300 ms old, past 1200 ms, so it clears.
        pass(800);
        card.processPollingFrames(loop);
        pass(800);
        assertTrue("polling within 1200 ms keeps the tap", CloudSimNfcCardService.tapInProgress);
        pass(500);
        assertFalse(CloudSimNfcCardService.tapInProgress);
    }

    /** Sends a command APDU as the NFC stack does and returns the service's answer. */
    private static byte[] transceive(byte[] apdu) throws Exception {
        CloudSimNfcCardService card = Robolectric.setupService(CloudSimNfcCardService.class);
        byte[][] answer = new byte[1][];
        // HostApduService sends responses through its private mNfcService messenger; swapping in a
        // messenger that keeps the bundle's data bytes captures what the service sends to the NFC
        // stack.
        Field stack = HostApduService.class.getDeclaredField("mNfcService");
        stack.setAccessible(true);
        stack.set(card, new Messenger(new IMessenger.Stub() {
            @Override public void send(Message msg) {
                answer[0] = msg.getData().getByteArray("data");
            }
        }));
        // A null return means the reply is sent later, so the test waits for the messenger to
        // receive it.
        assertNull("answered later", card.processCommandApdu(apdu, null));
        TestEnv.await(() -> answer[0] != null);
        return answer[0];
    }

    @Test public void selectIsAnsweredByTheCloudOrWithAnErrorWord() throws Exception {
        CloudApiStandIn cloud = TestEnv.cloud();
        byte[] fci = transceive(SELECT_PPSE);
        // The cloud's reply starts with the byte 6f and ends with the status word 9000.
        assertEquals("6f", PhoneKeyStore.toHex(fci).substring(0, 2));
        assertEquals("9000", PhoneKeyStore.toHex(fci).substring(fci.length * 2 - 4));
        cloud.stop();
        // With the cloud stopped, the service still answers, with the two bytes 6F 00.
        assertArrayEquals(new byte[]{0x6F, 0x00}, transceive(SELECT_PPSE));
    }
}
