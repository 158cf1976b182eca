/*
 * Checks PinnedTrustManager on its own, using two certificates parsed from base64 DER and a
 * platform trust manager that accepts every chain, so only the pin lists in ApiSecurity decide.
 * Pins are hex SHA-256 digests of a certificate's public key, and the tests write
 * ApiSecurity.blockedCertFingerprints and blockedAppHashes directly.
 */
package net.torvabex.bydauto.companion;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;

public class PinnedTrustManagerTest {
    private static final String API_CERT = "MIIBRzCB7qADAgECAgkAreabhedYSrkwCgYIKoZIzj0EAwIwFzEVMBMGA1UEAxMMYXBpLnN0YW5kLWluMCAXDTIwMDEwMTA0MDEzNVoYDzIxMTkxMjA4MDQwMTM1WjAXMRUwEwYDVQQDEwxhcGkuc3RhbmQtaW4wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARktMi+vAVa4suWq6P/vRarz0auZ9A9i3LTNMiPojTha7MG0LMxN3kf1Mx3XBPLQwrJGuTHVJbzKTChSOhmPykqoyEwHzAdBgNVHQ4EFgQUfzHiHVzVdUlEnEDWcSvzp+7xS10wCgYIKoZIzj0EAwIDSAAwRQIgaGbo2GfARB0kVkuJrTmBDLQh8AY5kMSCncQfCp7GC54CIQD6S6k177LkyFNDgQTzyhYhM6bYOGFcVWiMcGXcBf6EEA==";
    private static final String PROXY_CERT = "MIIBRzCB7qADAgECAgkA6nUHWBR5mp4wCgYIKoZIzj0EAwIwFzEVMBMGA1UEAxMMbWl0bXByb3h5IENBMCAXDTIwMDEwMTA0MDEzNloYDzIxMTkxMjA4MDQwMTM2WjAXMRUwEwYDVQQDEwxtaXRtcHJveHkgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATkZI0lwlj8zlI85P5XIDQZc6jr/AyUbeD5V9sufoEA2HvRVVpKOjn7PWh/8anZPPDR5CHK5kdH3M/bkNDYl5R4oyEwHzAdBgNVHQ4EFgQUUXa6m6yjrRM8JfoDWA6z4+vD7WMwCgYIKoZIzj0EAwIDSAAwRQIgBadLoTgNlo8Ff1aEyQm/eC2QPgksBQ8IBnwyzo8YD2ACIQD02EBbYN+fi9OFj4e8U+cJ+d+t0T7i863+f6MAXt47WQ==";

    /** A platform trust manager that trusts every chain, so only the pinning decides. */
    private final PinnedTrustManager pinned = new PinnedTrustManager(new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    });

    @After public void tearDown() {
        // Both lists are static, so without this reset a pin set in one test would carry over into
        // later ones.
        ApiSecurity.blockedCertFingerprints = new String[0];
        ApiSecurity.blockedAppHashes = new String[0];
    }

    private static X509Certificate cert(String b64) throws Exception {
        // Decodes the base64 text with java.util.Base64 and parses the bytes as one X.509
        // certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    private static String pin(X509Certificate c) throws Exception {
        // Hashes the encoded SubjectPublicKeyInfo rather than the whole certificate, so the pin
        // depends only on the key.
        return PhoneKeyStore.toHex(MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded()));
    }

    private void assertRejected(X509Certificate... chain) {
        try {
            // Passes only when checkServerTrusted throws CertificateException; returning normally
            // hits fail, and any other exception fails the test.
            pinned.checkServerTrusted(chain, "ECDHE_ECDSA");
            fail("chain accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test public void acceptsOnlyAPinnedLeafOrIssuer() throws Exception {
        X509Certificate api = cert(API_CERT);
        // With no pins, the leaf is rejected even though the platform manager accepts it.
        assertRejected(api);
        // toHex gives lower case, so accepting the upper-case pin shows the comparison ignores
        // case; a chain whose leaf key is listed here passes.
        ApiSecurity.blockedCertFingerprints = new String[]{pin(api).toUpperCase()};
        pinned.checkServerTrusted(new X509Certificate[]{api}, "ECDHE_ECDSA");
    }

    @Test public void rejectsAChainNamingAnInterceptionTool() throws Exception {
        X509Certificate api = cert(API_CERT);
        X509Certificate proxy = cert(PROXY_CERT);
        // The leaf is pinned, but the second certificate's key hash sits in blockedAppHashes, and
        // that alone makes the chain fail.
        ApiSecurity.blockedCertFingerprints = new String[]{pin(api)};
        ApiSecurity.blockedAppHashes = new String[]{pin(proxy)};
        assertRejected(api, proxy);
    }
}
