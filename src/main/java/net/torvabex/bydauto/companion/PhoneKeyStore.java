/*
 * Manages the phone's P-256 signing key in the Android keystore, and the car public keys, counters
 * and per-vehicle flags kept in one SharedPreferences file. getPhoneKeyInfo creates the key on
 * first use and reports its Base64 SPKI, a four-byte SHA-256 fingerprint and whether it is
 * hardware backed. getPrivateKey caches the key for signFrame, which signs a 33-byte frame and
 * packs the result into a 92-byte ack. nextCounter supplies increasing frame counters and reserves
 * blocks of them ahead in preferences. pairCarKey and activateVehicle keep a map of up to eight
 * car keys by vehicle id and mirror the active one into the single-key entries that readers fall
 * back to.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhoneKeyStore {
    /**
     * Six-byte header copied into the start of every frame that signFrame signs.
     */
    public static final byte[] framePrefix = new byte[]{
        (byte) 0x53, (byte) 0x50, (byte) 0x42, (byte) 0x54, (byte) 0x76, (byte) 0x32
    };
    /**
     * Same six bytes as framePrefix, followed by four more.
     */
    public static final byte[] ackPrefix = new byte[]{
        (byte) 0x53, (byte) 0x50, (byte) 0x42, (byte) 0x54, (byte) 0x76, (byte) 0x32,
        (byte) 0x2D, (byte) 0x41, (byte) 0x43, (byte) 0x4B
    };
    public static final String ALIAS = "spbt_phone_key_p256_v2";
    public static final String PREFS = "spbt_phone_key_prefs_v2";
    public static final String KEY_CAR_PUB = "car_pub_spki_b64";
    public static final String KEY_COUNTER = "phone_counter";
    public static final String KEY_COUNTER_RESERVED = "phone_counter_reserved";
    public static final String KEY_STRONGBOX = "strongbox";
    public static final String KEY_CAR_KEYS = "car_pub_keys_v1";
    public static final String KEY_ACTIVE_CAR = "car_active_vehicle_id";
    public static final String KEY_UNKNOWN_BY_CAR = "key_unknown_vids_v1";

    public static final SecureRandom random = new SecureRandom();
    /**
     * Both are -1 until nextCounter first loads them from preferences; resetPhoneKey sets them
     * back so the next call reloads.
     */
    public static long lastCounter = -1L;
    public static long reservedCounter = -1L;
    /**
     * pairCarKey empties this under its own monitor after it stores a new key.
     */
    public static final HashMap<String, Object> cache = new HashMap<>();

    /**
     * Deletes the keystore entry and wipes every preference, including car keys and counters.
     * Keystore failures are ignored so the wipe still happens. Clearing cachedPrivateKey and the
     * in-memory counters makes later calls regenerate the key and restart counting at 1.
     */
    public static synchronized void resetPhoneKey(Context context) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }
        } catch (Throwable ignored) {
        }
        // commit blocks until the write finishes, so old counters cannot come back after a restart
        // right after the reset.
        context.getSharedPreferences(PREFS, 0).edit().clear().commit();
        cachedPrivateKey = null;
        synchronized (PhoneKeyStore.class) {
            lastCounter = -1L;
            reservedCounter = -1L;
        }
    }

    public static void createKeystoreKey() {
        try {
            // EC key on secp256r1 with SHA-256 digests and no user authentication, so signing
            // never waits for the user to unlock. Any failure becomes an IllegalStateException
            // that keeps the cause.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, 12)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests("SHA-256")
                    .setUserAuthenticationRequired(false)
                    .build();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();
        } catch (Throwable e) {
            throw new IllegalStateException("P-256 keystore generation failed: " + e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Generates the key first if the alias is missing. In that case the StrongBox flag is stored
     * as false and created is true; otherwise the stored flag is read back.
     */
    public static synchronized PhoneKeyInfo getPhoneKeyInfo(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        boolean created = false;
        boolean strongBox;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            createKeystoreKey();
            // A fresh keystore instance is loaded after generation, and the new alias and
            // certificate are read from it.
            KeyStore ks2 = KeyStore.getInstance("AndroidKeyStore");
            ks2.load(null);
            context.getSharedPreferences(PREFS, 0).edit()
                    .putBoolean(KEY_STRONGBOX, false)
                    .putLong("key_created_ts", System.currentTimeMillis())
                    .apply();
            // Drops any cached handle to an earlier key so getPrivateKey fetches the new one.
            cachedPrivateKey = null;
            created = true;
            strongBox = false;
            ks = ks2;
        } else {
            strongBox = context.getSharedPreferences(PREFS, 0).getBoolean(KEY_STRONGBOX, false);
        }
        Certificate cert = ks.getCertificate(ALIAS);
        if (cert == null) {
            throw new IllegalStateException("spbt key certificate missing");
        }
        byte[] spki = cert.getPublicKey().getEncoded();
        // The fingerprint is the first 4 bytes of SHA-256 over the DER SPKI, the same value
        // findPhoneKeyInfo derives.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(spki);
        return new PhoneKeyInfo(
                Base64.encodeToString(spki, Base64.NO_WRAP),
                Arrays.copyOf(hash, 4),
                isHardwareBacked(ks),
                strongBox,
                created
        );
    }

    /**
     * Written by getPrivateKey and cleared by resetPhoneKey and on key creation; volatile so the
     * unsynchronized reader in getPrivateKey sees the latest value.
     */
    public static volatile PrivateKey cachedPrivateKey;

    /**
     * Not synchronized: it reads the volatile cache once into a local and loads from the keystore
     * on a miss. Unlike getPhoneKeyInfo it never creates the key and throws IllegalStateException
     * when the alias is absent.
     */
    public static PrivateKey getPrivateKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        PrivateKey cached = cachedPrivateKey;
        if (cached != null) {
            return cached;
        }
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        PrivateKey key = (PrivateKey) ks.getKey(ALIAS, null);
        if (key == null) {
            throw new IllegalStateException("spbt key missing");
        }
        cachedPrivateKey = key;
        return key;
    }

    /**
     * Lowercase hex, two digits per byte; null gives an empty string. The mask after the shift
     * removes sign extension: byte 0xF3 (-13) >> 4 is -1, and & 15 gives 15, so it prints f3.
     */
    public static String toHex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16));
            sb.append(Character.forDigit(b[i] & 15, 16));
        }
        return sb.toString();
    }

    /**
     * Any failure, including a missing alias and therefore a null key, returns false. From API 31
     * the reported security level decides, and only levels 1 and 2 count; earlier releases use
     * isInsideSecureHardware.
     */
    public static boolean isHardwareBacked(KeyStore ks) {
        try {
            Key key = (PrivateKey) ks.getKey(ALIAS, null);
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo ki = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            if (Build.VERSION.SDK_INT >= 31) {
                int level = ki.getSecurityLevel();
                return level == 1 || level == 2;
            }
            return ki.isInsideSecureHardware();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Right-aligns an unsigned big-endian integer into the 32-byte slot of dst starting at dstOff.
     * Leading zero bytes are skipped, but at least one byte is kept. Example: a 33-byte DER r
     * starting with 0x00 copies 32 bytes to dstOff, and a 31-byte s lands at dstOff+1. The slot's
     * first byte keeps whatever dst held, which is zero for a fresh array.
     */
    public static void copyPadded32(byte[] bi, byte[] dst, int dstOff) {
        int trim = 0;
        while (trim < bi.length - 1 && bi[trim] == 0) {
            trim++;
        }
        int len = bi.length - trim;
        if (len > 32) {
            throw new IllegalArgumentException("int too long");
        }
        System.arraycopy(bi, trim, dst, 32 - len + dstOff, len);
    }

    /**
     * Converts a raw 64-byte r||s into a DER SEQUENCE of two INTEGERs. toByteArray gives the
     * minimal signed form and adds 0x00 when the top bit is set. Each integer is therefore at most
     * 33 bytes and seqLen at most 70, which fits the single-byte short-form lengths written here.
     */
    public static byte[] toDerSignature(byte[] raw) {
        if (raw == null || raw.length != 64) {
            throw new IllegalArgumentException("rs len");
        }
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        int seqLen = 2 + r.length + 2 + s.length;
        byte[] der = new byte[2 + seqLen];
        der[0] = 48;
        der[1] = (byte) seqLen;
        der[2] = 2;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        int sStart = 4 + r.length;
        der[sStart] = 2;
        der[sStart + 1] = (byte) s.length;
        System.arraycopy(s, 0, der, sStart + 2, s.length);
        return der;
    }

    /**
     * The caller must already have initialised sig for signing. Builds the 33-byte frame (prefix,
     * version, command, n, vid4, counter, nonce8, fp4) and signs it. Returns a 92-byte ack that
     * repeats those fields after a leading byte 2, followed by r and s as 64 raw bytes. Only the
     * low 8 bits of the int fields and the low 32 bits of counter are encoded.
     */
    public static byte[] signFrame(Signature sig, int protoVersion, int command, int n, byte[] vid4, long counter, byte[] nonce8, byte[] fp4) throws SignatureException {
        // fp4 is required to be 8 bytes here, filling the 8-byte slots at offsets 25 and 20.
        if (vid4 == null || vid4.length != 4 || nonce8 == null || nonce8.length != 8 || fp4 == null || fp4.length != 8) {
            throw new IllegalArgumentException("bad frame field length");
        }
        byte[] frameSigned = new byte[33];
        System.arraycopy(framePrefix, 0, frameSigned, 0, 6);
        frameSigned[6] = (byte) protoVersion;
        frameSigned[7] = (byte) command;
        frameSigned[8] = (byte) n;
        System.arraycopy(vid4, 0, frameSigned, 9, 4);
        writeCounterLE(frameSigned, 13, counter);
        System.arraycopy(nonce8, 0, frameSigned, 17, 8);
        System.arraycopy(fp4, 0, frameSigned, 25, 8);
        sig.update(frameSigned);
        byte[] derSig = sig.sign();
        // Unpack the DER ECDSA signature into raw 32-byte r and s.
        if (derSig[0] != 48) {
            throw new IllegalArgumentException("der seq");
        }
        // A sequence length byte of 0x81 is the long form with one extra length byte, so the first
        // INTEGER starts one byte later.
        int p = (derSig[1] & 0xFF) == 0x81 ? 3 : 2;
        if (derSig[p++] != 2) {
            throw new IllegalArgumentException("der r");
        }
        int rLen = derSig[p++] & 0xFF;
        byte[] r = Arrays.copyOfRange(derSig, p, p + rLen);
        int p2 = p + rLen;
        if (derSig[p2++] != 2) {
            throw new IllegalArgumentException("der s");
        }
        int sLen = derSig[p2++] & 0xFF;
        byte[] s = Arrays.copyOfRange(derSig, p2, p2 + sLen);
        byte[] rs = new byte[64];
        // copyPadded32 strips a DER sign byte and left-pads short values, giving a fixed 32-byte r
        // and s.
        copyPadded32(r, rs, 0);
        copyPadded32(s, rs, 32);
        byte[] ack = new byte[92];
        ack[0] = 2;
        ack[1] = (byte) protoVersion;
        ack[2] = (byte) command;
        ack[3] = (byte) n;
        System.arraycopy(vid4, 0, ack, 4, 4);
        writeCounterLE(ack, 8, counter);
        System.arraycopy(nonce8, 0, ack, 12, 8);
        System.arraycopy(fp4, 0, ack, 20, 8);
        System.arraycopy(rs, 0, ack, 28, 64);
        // Wipes the signed-frame buffer once the signature is packed.
        Arrays.fill(frameSigned, (byte) 0);
        return ack;
    }

    /**
     * Writes the low 32 bits little-endian: counter 0x01020304 writes 04 03 02 01 at off..off+3,
     * and higher bits are dropped.
     */
    public static void writeCounterLE(byte[] b, int off, long counter) {
        b[off] = (byte) (counter & 255);
        b[off + 1] = (byte) ((counter >>> 8) & 255);
        b[off + 2] = (byte) ((counter >>> 16) & 255);
        b[off + 3] = (byte) ((counter >>> 24) & 255);
    }

    /**
     * Returns the single legacy car key, or an empty string before any pairing.
     */
    public static String getCarPublicKeyB64(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString(KEY_CAR_PUB, "");
    }

    /**
     * The per-vehicle flag wins when the active id has an entry. If the map exists but lacks that
     * id, the answer is false, not the legacy flag. The legacy boolean is used only when there is
     * no active id or no map yet.
     */
    public static synchronized boolean isUnknownOnCar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        String active = sanitizeVehicleId(sp.getString(KEY_ACTIVE_CAR, ""));
        if (!active.isEmpty()) {
            JSONObject flags = readUnknownVids(sp);
            if (flags.has(active)) {
                return flags.optBoolean(active, false);
            }
            if (sp.contains(KEY_UNKNOWN_BY_CAR)) {
                return false;
            }
        }
        return sp.getBoolean("key_unknown_on_car", false);
    }

    /**
     * An empty vehicleId targets the active vehicle, or default when none is active. true is
     * stored and false removes the entry, so the map holds only true values. The legacy boolean is
     * mirrored only for the active target, and apply writes asynchronously.
     */
    public static synchronized void setUnknownForVehicle(Context context, String vehicleId, boolean unknown) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        String active = sanitizeVehicleId(sp.getString(KEY_ACTIVE_CAR, ""));
        if (active.isEmpty()) {
            active = "default";
        }
        String target = sanitizeVehicleId(vehicleId);
        if (target.isEmpty()) {
            target = active;
        }
        JSONObject flags = readUnknownVids(sp);
        try {
            if (unknown) {
                flags.put(target, true);
            } else {
                flags.remove(target);
            }
        } catch (Throwable ignored) {
        }
        SharedPreferences.Editor ed = sp.edit().putString(KEY_UNKNOWN_BY_CAR, flags.toString());
        if (target.equals(active)) {
            ed.putBoolean("key_unknown_on_car", unknown);
        }
        ed.apply();
    }

    /**
     * The first call starts above the larger of the saved counter and the reserved ceiling, so
     * values handed out before a restart are skipped. Example: with 128 reserved, after a restart
     * lastCounter loads 128 and n is 129. Since 129 exceeds 128, 193 is committed before 129 is
     * returned, and calls up to 193 then need no write.
     */
    public static synchronized long nextCounter(Context context) {
        long n;
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        if (lastCounter < 0) {
            lastCounter = Math.max(sp.getLong(KEY_COUNTER, 0L), sp.getLong(KEY_COUNTER_RESERVED, 0L));
            reservedCounter = lastCounter;
        }
        n = lastCounter + 1;
        // Capped at the largest unsigned 32-bit value because writeCounterLE encodes only four
        // bytes.
        if (n > 4294967295L) {
            n = 4294967295L;
        }
        // Persist a block of counters ahead so values are never reused after a restart.
        if (n > reservedCounter) {
            reservedCounter = Math.min(4294967295L, n + 64);
            // commit, not apply, so the reservation is on disk before any counter in the new block
            // is used.
            sp.edit().putLong(KEY_COUNTER_RESERVED, reservedCounter).commit();
        }
        lastCounter = n;
        return n;
    }

    /**
     * Read-only counterpart of getPhoneKeyInfo. It never creates the key, returns null on a
     * missing alias, a missing certificate or any exception, and always reports created as false.
     */
    public static synchronized PhoneKeyInfo findPhoneKeyInfo(Context context) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (!ks.containsAlias(ALIAS)) {
                return null;
            }
            Certificate cert = ks.getCertificate(ALIAS);
            if (cert == null) {
                return null;
            }
            byte[] spki = cert.getPublicKey().getEncoded();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(spki);
            boolean strongBox = context.getSharedPreferences(PREFS, 0).getBoolean(KEY_STRONGBOX, false);
            return new PhoneKeyInfo(
                    Base64.encodeToString(spki, Base64.NO_WRAP),
                    Arrays.copyOf(hash, 4),
                    isHardwareBacked(ks),
                    strongBox,
                    false
            );
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Map from vehicle id to Base64 SPKI. Missing or unparsable JSON yields an empty object, so
     * callers never get null.
     */
    public static JSONObject readCarPubKeys(SharedPreferences sp) {
        try {
            String s = sp.getString(KEY_CAR_KEYS, "");
            if (s != null && !s.isEmpty()) {
                return new JSONObject(s);
            }
        } catch (Throwable ignored) {
        }
        return new JSONObject();
    }

    /**
     * Map from vehicle id to boolean, with the same empty-object fallback as readCarPubKeys.
     */
    public static JSONObject readUnknownVids(SharedPreferences sp) {
        try {
            String s = sp.getString(KEY_UNKNOWN_BY_CAR, "");
            if (s != null && !s.isEmpty()) {
                return new JSONObject(s);
            }
        } catch (Throwable ignored) {
        }
        return new JSONObject();
    }

    /**
     * Trims, truncates to 64 characters, then removes anything outside letters, digits and _ . :
     * -, so the result may be shorter than 64. Example: " car#1 " becomes car1, and null becomes
     * empty.
     */
    public static String sanitizeVehicleId(String vid) {
        if (vid == null) {
            return "";
        }
        String v = vid.trim();
        if (v.length() > 64) {
            v = v.substring(0, 64);
        }
        return v.replaceAll("[^A-Za-z0-9_.:-]", "");
    }

    /**
     * Returns every known car key without duplicates: the legacy key first, then the map values in
     * iteration order, skipping empty values.
     */
    public static ArrayList<String> getCarPublicKeys(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String legacy = sp.getString(KEY_CAR_PUB, "");
        if (legacy != null && !legacy.isEmpty()) {
            out.add(legacy);
        }
        JSONObject keys = readCarPubKeys(sp);
        Iterator<String> it = keys.keys();
        while (it.hasNext()) {
            String spki = keys.optString(it.next(), "");
            if (!spki.isEmpty()) {
                out.add(spki);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Returns the active id when spki is the legacy key, otherwise the first map id holding spki,
     * otherwise the active id, which may be empty. Map ids are sanitized before they are returned.
     */
    public static String findVehicleIdForKey(Context context, String spki) {
        if (spki == null || spki.isEmpty()) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        String active = sanitizeVehicleId(sp.getString(KEY_ACTIVE_CAR, ""));
        if (spki.equals(sp.getString(KEY_CAR_PUB, "")) && !active.isEmpty()) {
            return active;
        }
        JSONObject keys = readCarPubKeys(sp);
        Iterator<String> it = keys.keys();
        while (it.hasNext()) {
            String carId = it.next();
            if (spki.equals(keys.optString(carId, ""))) {
                return sanitizeVehicleId(carId);
            }
        }
        return active;
    }

    /**
     * The key must decode as an X.509 SPKI EC key on a 256-bit field, and decoding errors
     * propagate. The vehicle id falls back to the active id, then to default. The stored key
     * becomes the active one.
     */
    public static synchronized void pairCarKey(Context context, String spkiB64, String vehicleId) throws NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        if (spkiB64.trim().isEmpty()) {
            throw new IllegalArgumentException("empty car key");
        }
        String spki = spkiB64.trim();
        byte[] spkiBytes = Base64.decode(spki, 0);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spkiBytes));
        if (!(publicKey instanceof ECPublicKey)) {
            throw new IllegalArgumentException("car key is not P-256");
        }
        ECPublicKey ec = (ECPublicKey) publicKey;
        if (ec.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("car key is not P-256");
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        JSONObject keys = readCarPubKeys(sp);
        JSONObject unknownFlags = readUnknownVids(sp);
        String vid = sanitizeVehicleId(vehicleId);
        if (vid.isEmpty()) {
            vid = sanitizeVehicleId(sp.getString(KEY_ACTIVE_CAR, ""));
        }
        if (vid.isEmpty()) {
            vid = "default";
        }
        // Keep the previously paired key in the pool if it is not stored there yet.
        String legacy = sp.getString(KEY_CAR_PUB, "");
        // Example: legacy key K was paired with no active id, and a new key is now paired under
        // default. K is not in the map, so it is stored under legacy instead of being lost.
        if (!legacy.isEmpty() && !legacy.equals(spki)) {
            Iterator<String> legacyProbe = keys.keys();
            boolean legacyInPool = false;
            while (true) {
                if (!legacyProbe.hasNext()) {
                    break;
                } else if (legacy.equals(keys.optString(legacyProbe.next(), ""))) {
                    legacyInPool = true;
                    break;
                }
            }
            if (!legacyInPool) {
                String legacyActive = sanitizeVehicleId(sp.getString(KEY_ACTIVE_CAR, ""));
                String legacyVid = (legacyActive.isEmpty() || legacyActive.equals(vid))
                        ? (vid.equals("default") ? "legacy" : "default")
                        : legacyActive;
                keys.put(legacyVid, legacy);
            }
        }
        // Removing before putting re-inserts vid as the newest entry in iteration order, which the
        // eviction loop walks from the front. Any stale unknown flag for vid is cleared as well.
        keys.remove(vid);
        keys.put(vid, spki);
        unknownFlags.remove(vid);
        // At most 8 stored car keys; drop the oldest ones, never the current vehicle.
        while (keys.length() > 8) {
            // Each pass takes a fresh iterator and picks the current front entry. When that entry
            // is vid, the next one is evicted instead, and its unknown flag goes with it.
            Iterator<String> it = keys.keys();
            if (!it.hasNext()) {
                break;
            }
            String evict = it.next();
            if (evict.equals(vid)) {
                if (!it.hasNext()) {
                    break;
                }
                evict = it.next();
            }
            keys.remove(evict);
            unknownFlags.remove(evict);
        }
        // commit writes the new key, active id and both maps together before the cache is cleared,
        // and resets the legacy unknown flag for the new pairing.
        sp.edit()
                .putString(KEY_CAR_PUB, spki)
                .putString(KEY_ACTIVE_CAR, vid)
                .putString(KEY_CAR_KEYS, keys.toString())
                .putString(KEY_UNKNOWN_BY_CAR, unknownFlags.toString())
                .putBoolean("key_unknown_on_car", false)
                .commit();
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Switches to a vehicle already in the map by copying its key and unknown flag into the legacy
     * entries. An empty or unpaired id changes nothing, and onActiveCarChanged runs only after the
     * commit.
     */
    public static synchronized void activateVehicle(Context context, String vehicleId) {
        String vid = sanitizeVehicleId(vehicleId);
        if (vid.isEmpty()) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        String spki = readCarPubKeys(sp).optString(vid, "");
        if (spki.isEmpty()) {
            return;
        }
        boolean unknown = readUnknownVids(sp).optBoolean(vid, false);
        sp.edit()
                .putString(KEY_CAR_PUB, spki)
                .putString(KEY_ACTIVE_CAR, vid)
                .putBoolean("key_unknown_on_car", unknown)
                .commit();
        PhoneKeyBleService.poke();
    }
}
