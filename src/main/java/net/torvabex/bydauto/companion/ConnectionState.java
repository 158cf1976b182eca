/*
 * Mutable holder of connection, radio and token state, with a few derived checks. It has no
 * synchronization, so threads that share it must order their access themselves.
 */
package net.torvabex.bydauto.companion;

public final class ConnectionState {
    public String language;
    public String deviceName;
    public String deviceAddress;
    public String lastStatus;
    public String token;
    public String savedAddress;
    public String tokenDeviceAddress;
    public String pairingKey;
    public boolean bluetoothOn;
    public boolean wifiOn;
    public boolean locationOn;
    public boolean nfcOn;
    public int reconnectDelay;
    public int errorCode;
    public int retryCount;
    public boolean connectAttempts;
    public boolean discovering;
    public boolean targetDevice;
    public boolean hasConnected;
    public boolean autoConnect;
    public boolean commandPending;
    public long tokenExpiryMillis;
    public long lastConnectedMillis;
    public int batteryLevel;
    public double voltage;
    public int connectionState;
    public int bluetoothSources;
    public int wifiSources;
    public int sensorCount;
    public int alarmCount;
    public int attemptCount;
    public int scanCount;
    public boolean bondPending;

    /**
     * Returns an empty string, never null, when there is no token or the clock has reached
     * tokenExpiryMillis. An empty address matches any device; otherwise the address must equal
     * tokenDeviceAddress exactly. A null address throws NullPointerException.
     */
    public final String getCachedToken(String address) {
        if (token == null || token.isEmpty() || System.currentTimeMillis() >= tokenExpiryMillis) {
            return "";
        }
        if (address.isEmpty() || address.equals(tokenDeviceAddress)) {
            return token;
        }
        return "";
    }

    public final boolean hasAnyRadio() {
        return bluetoothOn || wifiOn || locationOn || nfcOn;
    }

    /**
     * The comparison ignores case, and a null language counts as not Arabic.
     */
    public final boolean isArabic() {
        return "ar".equalsIgnoreCase(language);
    }

    // Connected within the last three minutes.
    public final boolean isRecentlyConnected() {
        // A connection 179 seconds ago counts as recent and one 180 seconds ago does not; a zero
        // or negative timestamp never counts.
        return hasConnected && lastConnectedMillis > 0 && System.currentTimeMillis() - lastConnectedMillis < 180000L;
    }

    /**
     * Counts how many of the four source kinds are positive, giving 0 to 4. For example,
     * bluetoothSources 3 and alarmCount 1 give 2.
     */
    public final int countActiveSources() {
        int sources = 0;
        if (bluetoothSources > 0) {
            sources++;
        }
        if (wifiSources > 0) {
            sources++;
        }
        if (sensorCount > 0) {
            sources++;
        }
        if (alarmCount > 0) {
            sources++;
        }
        return sources;
    }
}
