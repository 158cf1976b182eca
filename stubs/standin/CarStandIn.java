/*
 * STAND-IN for the car's Bluetooth LE key module, a device that cannot be had here; Robolectric's
 * Bluetooth shadows are the radio. The car advertises the key service (fcb0) under the name
 * "SPBT Car", and on every GATT link the app opens to it, it serves:
 *   fcb1  the 20-byte challenge (version 2, car flags, sequence, 16-byte nonce), new after each read
 *   fcb2  takes the phone's signed frame and notifies the car's ACK, signed with its own P-256 key
 *   fcb3  the pairing characteristic, readable only once the phone is bonded
 * A frame is checked against the phone keys registered on the car (key id = first 4 bytes of the
 * SHA-256 of the key), the challenge nonce and the phone's counter; ACK status 0 means done,
 * 1 bad frame or unknown op, 2 key not registered or bad signature, 3 stale nonce, 4 replayed
 * counter. Unlock (0x12) and the walk-away lock (0x14) change the car's lock state. Like the real
 * stack, link events reach the app on the looper it connected from; bonding completes as the
 * phone asks for it and is announced by the bond-state broadcast.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torvabex.bydauto.companion.PhoneKeyStore;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class CarStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID SERVICE = uuid16(0xfcb0);
    public static final UUID CHALLENGE = uuid16(0xfcb1);
    public static final UUID ACK = uuid16(0xfcb2);
    public static final UUID PAIRING = uuid16(0xfcb3);
    public static final UUID CCCD = uuid16(0x2902);
    private static final byte[] FRAME_PREFIX = "SPBTv2".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ACK_PREFIX = "SPBTv2-ACK".getBytes(StandardCharsets.US_ASCII);

    public final Context context;
    public final BluetoothDevice device;
    public final KeyPair carKey;
    /** The key ACKs are signed with; the car's own unless a test swaps it. */
    public volatile PrivateKey signingKey;
    public volatile boolean locked = true;
    public volatile int welcomeCount = 0;
    public volatile int rssi = -60;
    public final List<Integer> opsDone = new CopyOnWriteArrayList<>();
    public final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
    private final Map<String, PublicKey> phoneKeys = new ConcurrentHashMap<>();
    private final Map<String, Long> phoneCounters = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long ackCounter = 0;
    private int sequence = 0;

    public CarStandIn(Context context, String address) throws Exception {
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice radio = shadowOf(device);
        radio.setName("SPBT Car");
        radio.setCreatedBond(true);
        radio.setGattConnectionInterceptor(this);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        carKey = kpg.generateKeyPair();
        signingKey = carKey.getPrivate();
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public String publicKeyB64() {
        return Base64.encodeToString(carKey.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Registers a phone key (Base64 SPKI) on the car, as its owner would. */
    public void registerPhoneKey(String spkiB64) throws Exception {
        byte[] spki = Base64.decode(spkiB64, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        phoneKeys.put(PhoneKeyStore.toHex(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(spki), 4)), key);
    }

    /** One advertisement, heard by every running scan whose filters let it through. */
    public void advertise(BluetoothLeScanner scanner) {
        byte[] name = "SPBT Car".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2); adv.write(0x01); adv.write(0x06);
        adv.write(3); adv.write(0x03); adv.write(0xb0); adv.write(0xfc);
        adv.write(name.length + 1); adv.write(0x09); adv.write(name, 0, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) continue;
            boolean heard = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (!heard) for (ScanFilter f : scan.scanFilters()) heard |= f.matches(result);
            if (heard) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The signal strength the phone measures on every open link from now on. */
    public void setRssi(int value) {
        rssi = value;
        for (BluetoothGatt gatt : links) shadowOf(gatt).setRssi(value);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic challenge = new BluetoothGattCharacteristic(CHALLENGE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic ack = new BluetoothGattCharacteristic(ACK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ack.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic pairing = new BluetoothGattCharacteristic(PAIRING,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        pairing.setValue(carKey.getPublic().getEncoded());
        challenge.setValue(nextChallenge());
        service.addCharacteristic(challenge);
        service.addCharacteristic(ack);
        service.addCharacteristic(pairing);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ack);
        shadow.setRssi(rssi);
        Link link = new Link(shadow.getGattCallback(), new Handler(Looper.myLooper()), ack);
        shadow.setGattCallback(link);
        links.add(gatt);
        link.radio.post(() -> link.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    synchronized byte[] nextChallenge() {
        byte[] c = new byte[20];
        c[0] = 2;
        c[1] = (byte) (locked ? 1 : 0);
        c[3] = (byte) (++sequence);
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        System.arraycopy(nonce, 0, c, 4, 16);
        return c;
    }

    /** Checks one signed frame, acts on it and builds the signed 72-byte ACK. */
    synchronized byte[] answer(byte[] frame, byte[] issued) throws Exception {
        int op = frame.length > 1 ? frame[1] & 0xff : 0;
        int status = 0;
        byte[] phoneChallenge = frame.length >= 20 ? Arrays.copyOfRange(frame, 12, 20) : new byte[8];
        if (frame.length < 92 || frame[0] != 2) {
            status = 1;
        } else {
            String keyId = PhoneKeyStore.toHex(Arrays.copyOfRange(frame, 4, 8));
            long counter = le32(frame, 8);
            byte[] signed = new byte[33];
            System.arraycopy(FRAME_PREFIX, 0, signed, 0, 6);
            System.arraycopy(frame, 1, signed, 6, 3);
            System.arraycopy(frame, 4, signed, 9, 24);
            PublicKey phone = phoneKeys.get(keyId);
            if (phone == null || !verify(phone, signed, Arrays.copyOfRange(frame, 28, 92))) {
                status = 2;
            } else if (issued == null || !Arrays.equals(Arrays.copyOfRange(frame, 20, 28), Arrays.copyOfRange(issued, 4, 12))) {
                status = 3;
            } else if (counter <= phoneCounters.getOrDefault(keyId, 0L)) {
                status = 4;
            } else {
                phoneCounters.put(keyId, counter);
                switch (op) {
                    case 0x10: break;
                    case 0x11: welcomeCount++; break;
                    case 0x12: locked = false; break;
                    case 0x14: locked = true; break;
                    case 0x18: break;
                    default: status = 1;
                }
                if (status == 0) opsDone.add(op);
            }
        }
        long counter = ++ackCounter;
        byte[] signed = new byte[24];
        System.arraycopy(ACK_PREFIX, 0, signed, 0, 10);
        signed[10] = (byte) op;
        signed[11] = (byte) status;
        System.arraycopy(phoneChallenge, 0, signed, 12, 8);
        putLe32(signed, 20, counter);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signingKey);
        s.update(signed);
        byte[] ack = new byte[72];
        ack[0] = 2;
        ack[1] = (byte) op;
        ack[2] = (byte) status;
        ack[3] = (byte) (locked ? 1 : 0);
        putLe32(ack, 4, counter);
        System.arraycopy(derToRaw(s.sign()), 0, ack, 8, 64);
        return ack;
    }

    static boolean verify(PublicKey key, byte[] data, byte[] raw) throws Exception {
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(key);
        v.update(data);
        return v.verify(PhoneKeyStore.toDerSignature(raw));
    }

    static byte[] derToRaw(byte[] der) {
        int p = (der[1] & 0xff) == 0x81 ? 3 : 2;
        byte[] raw = new byte[64];
        for (int part = 0; part < 2; part++) {
            int len = der[p + 1] & 0xff;
            byte[] v = new BigInteger(1, Arrays.copyOfRange(der, p + 2, p + 2 + len)).toByteArray();
            int skip = v.length > 32 ? v.length - 32 : 0;
            System.arraycopy(v, skip, raw, part * 32 + 32 - (v.length - skip), v.length - skip);
            p += 2 + len;
        }
        return raw;
    }

    static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }

    static void putLe32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (8 * i));
    }

    /** Sends the bond-state broadcast once the phone's bond request has gone through. */
    void announceBondWhenDone(Handler radio) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        } else {
            radio.postDelayed(() -> announceBondWhenDone(radio), 50);
        }
    }

    /** The car's side of one link: passes every event to the app and acts on its requests. */
    final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final Handler radio;
        final BluetoothGattCharacteristic ackChar;
        volatile byte[] issued;

        Link(BluetoothGattCallback app, Handler radio, BluetoothGattCharacteristic ackChar) {
            this.app = app;
            this.radio = radio;
            this.ackChar = ackChar;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int value, int status) { app.onReadRemoteRssi(g, value, status); }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (CHALLENGE.equals(c.getUuid())) {
                issued = value;
                app.onCharacteristicRead(g, c, value, status);
                c.setValue(nextChallenge());
            } else if (PAIRING.equals(c.getUuid()) && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                app.onCharacteristicRead(g, c, value, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
                announceBondWhenDone(radio);
            } else {
                app.onCharacteristicRead(g, c, value, status);
            }
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (!ACK.equals(c.getUuid())) return;
            try {
                byte[] reply = answer(c.getValue(), issued);
                radio.post(() -> app.onCharacteristicChanged(g, ackChar, reply));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
