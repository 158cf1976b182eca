/*
 * Immutable description of the phone's signing key: its Base64 SPKI, the four-byte key id, whether
 * it lives in secure hardware or StrongBox, and whether this call created it.
 */
package net.torvabex.bydauto.companion;

public final class PhoneKeyInfo {
    public final String pubKeyB64;
    public final byte[] keyId;
    public final boolean hardwareBacked;
    public final boolean strongBox;
    public final boolean created;

    public PhoneKeyInfo(String pubKeyB64, byte[] keyId, boolean hardwareBacked, boolean strongBox, boolean created) {
        this.pubKeyB64 = pubKeyB64;
        this.keyId = keyId;
        this.hardwareBacked = hardwareBacked;
        this.strongBox = strongBox;
        this.created = created;
    }
}
