/*
 * Wraps a platform X509TrustManager and adds checks to server validation. First, every certificate
 * in the chain is screened by subject and issuer name against ApiSecurity.proxyToolNames. Then the
 * delegate validates the chain and the leaf's dates are checked. Finally, a SHA-256 hash of a
 * public key must match a listed hex value: the leaf's key against one list, or an upper
 * certificate's key against another. Client checks and accepted issuers simply pass through to the
 * delegate.
 */
package net.torvabex.bydauto.companion;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

// Rejects known interception proxies, then requires a pinned public key on the leaf or further up the chain.
public final class PinnedTrustManager
        implements X509TrustManager {
    /**
     * May be null. Server checks then always fail, client checks return without checking, and
     * getAcceptedIssuers returns an empty array.
     */
    public final X509TrustManager trustManager;

    public PinnedTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override  // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509TrustManager delegate = this.trustManager;
        // With no delegate, client chains are not checked at all and the call returns normally.
        if(delegate != null) {
            delegate.checkClientTrusted(chain, authType);
        }
    }

    @Override  // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Index 0 is the leaf and every later step relies on it, so an empty chain or a null leaf
        // is rejected before anything else runs.
        if(chain == null || chain.length == 0 || chain[0] == null) {
            throw new CertificateException("Empty server certificate chain");
        }
        X509Certificate[] certificates = chain;
        for(int index = 0; index < certificates.length; ++index) {
            X509Certificate cert = certificates[index];
            // Null entries further up the chain are skipped rather than rejected.
            if(cert != null) {
                // Both names are lowercased with the fixed Locale.US, so the result does not
                // change with the device language. A missing principal becomes an empty string.
                String subject = cert.getSubjectX500Principal() == null ? "" : cert.getSubjectX500Principal().getName().toLowerCase(Locale.US);
                String issuer = cert.getIssuerX500Principal() == null ? "" : cert.getIssuerX500Principal().getName().toLowerCase(Locale.US);
                for(int i = 0; i < ApiSecurity.proxyToolNames.length; ++i) {
                    // A match in either the subject or the issuer of any chain member rejects the
                    // chain before the delegate is even consulted.
                    if(subject.contains(ApiSecurity.proxyToolNames[i]) || issuer.contains(ApiSecurity.proxyToolNames[i])) {
                        throw new CertificateException("MITM sniffing proxy certificate rejected");
                    }
                }
            }
        }
        X509TrustManager delegate = this.trustManager;
        if(delegate == null) {
            throw new CertificateException("Untrusted server certificate");
        }
        // Delegate validation runs before any pin check, and any exception it throws propagates
        // unchanged.
        delegate.checkServerTrusted(chain, authType);
        // Only the leaf's validity dates are checked here. An expired or not-yet-valid leaf
        // throws.
        chain[0].checkValidity();
        // The length and null-leaf checks repeat the earlier guard. A leaf with no public key
        // skips straight to the final rejection.
        if(chain.length != 0 && chain[0] != null && chain[0].getPublicKey() != null) {
            try {
                // One digest instance is reused. digest() resets it after each call, so the leaf
                // hash and each intermediate hash start fresh.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] encoded = chain[0].getPublicKey().getEncoded();
                boolean trusted = false;
                if(encoded != null) {
                    // Hex of the SHA-256 over the key's encoded form, compared case-insensitively
                    // against each listed value.
                    String fp = PhoneKeyStore.toHex(digest.digest(encoded));
                    int i = 0;
                    while(i < ApiSecurity.blockedCertFingerprints.length) {
                        if(!ApiSecurity.blockedCertFingerprints[i].equalsIgnoreCase(fp)) {
                            ++i;
                            continue;
                        }
                        // A leaf key found in ApiSecurity.blockedCertFingerprints ends the search
                        // and the chain is accepted.
                        trusted = true;
                        break;
                    }
                }
                if(trusted) {
                    return;
                }
                // If the leaf did not match, each certificate above it is hashed and compared
                // against ApiSecurity.blockedAppHashes instead.
                for(int index = 1; index < chain.length; ++index) {
                    if(chain[index] != null && chain[index].getPublicKey() != null) {
                        byte[] encoded2 = chain[index].getPublicKey().getEncoded();
                        if(encoded2 != null) {
                            String fp2 = PhoneKeyStore.toHex(digest.digest(encoded2));
                            for(int i = 0; i < ApiSecurity.blockedAppHashes.length; ++i) {
                                if(ApiSecurity.blockedAppHashes[i].equalsIgnoreCase(fp2)) {
                                    trusted = true;
                                    break;
                                }
                            }
                        }
                    }
                    // This check sits inside the loop, so the method returns as soon as any upper
                    // certificate matches.
                    if(trusted) {
                        return;
                    }
                }
            }
            catch(Throwable ignored) {
            }
        }
        // Reached when no key matched, when the leaf had no key, or when an error in hashing was
        // swallowed by the catch. All of these cases reject the chain.
        throw new CertificateException("Server certificate does not match a pinned leaf public key");
    }

    @Override  // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        X509TrustManager delegate = this.trustManager;
        // Without a delegate, a fresh empty array is returned rather than null.
        return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
    }
}
