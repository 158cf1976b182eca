/*
 * STAND-IN for the device's "AndroidKeyStore" (the phone's secure key storage), which Robolectric,
 * the host here, does not provide. install() registers a JCA provider under that name holding keys
 * in memory: its EC KeyPairGenerator takes the app's KeyGenParameterSpec (alias and curve) and
 * stores a pair made by the JVM's own EC provider under the alias, and its KeyStore answers containsAlias, getKey,
 * getCertificate (a certificate object carrying the public key) and deleteEntry. Signing then runs
 * on the JVM's own EC provider. No hardware backing is claimed.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and EC KeyPairGenerator share one
 * in-memory alias-to-pair map; the generator fills it and the store reads and deletes from it, so
 * install must run before either is requested by that name.
 */
public final class KeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    final ConcurrentHashMap<String, KeyPair> entries = new ConcurrentHashMap<>();

    /** Replaces any earlier stand-in with an empty one, as on a freshly set-up phone. */
    public static KeyStoreStandIn install() {
        Security.removeProvider(NAME);
        KeyStoreStandIn provider = new KeyStoreStandIn();
        Security.addProvider(provider);
        return provider;
    }

    private KeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the device key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) {
                return new Store(KeyStoreStandIn.this);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) {
                return new Generator(KeyStoreStandIn.this);
            }
        });
    }

    /** A certificate that only carries the public key of a stored pair. */
    static final class KeyCertificate extends Certificate {
        final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Unlike the real AndroidKeyStore, which returns a self-signed X.509 certificate, this
         * object's getEncoded gives the public key's encoding and both verify methods throw.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "stand-in certificate"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        final KeyStoreStandIn store;
        String alias;
        AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        Generator(KeyStoreStandIn store) { this.store = store; }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias and curve are read; purposes, digests and user-authentication
            // settings are ignored, so no use of the key is restricted as it would be on a device.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getAlgorithmParameterSpec() != null) curve = spec.getAlgorithmParameterSpec();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator kpg = null;
                for (Provider p : Security.getProviders("KeyPairGenerator.EC")) {
                    if (kpg == null && !NAME.equals(p.getName())) kpg = KeyPairGenerator.getInstance("EC", p);
                }
                kpg.initialize(curve);
                KeyPair pair = kpg.generateKeyPair();
                store.entries.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        final KeyStoreStandIn store;

        Store(KeyStoreStandIn store) { this.store = store; }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = store.entries.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[]{cert};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = store.entries.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        /**
         * The real store reports when an entry was created; this one always gives null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Android lets keys be imported into its key store; here every set-entry call throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { store.entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(store.entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return store.entries.containsKey(alias); }
        @Override public int engineSize() { return store.entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return store.entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
