/*
 * Immutable pair of a car's Base64 SPKI key and its unknown-on-car flag.
 */
package net.torvabex.bydauto.companion;

public final class CarKeyInfo {
    public final String spkiB64;
    public final boolean unknownOnCar;

    public CarKeyInfo(String spkiB64, boolean unknownOnCar) {
        this.spkiB64 = spkiB64;
        this.unknownOnCar = unknownOnCar;
    }
}
