/*
 * Mutable holder of the car state the widgets and the lock tile show, and of the last command
 * status, with a few derived checks. It has no synchronization, so threads that share it must
 * order their access themselves.
 */
package net.torvabex.bydauto.companion;

public final class ConnectionState {
    public String language;
    public String carName;
    public String carType;
    public String theme;
    public String commandStatusText;
    public String pictureFolder;
    public String commandStatusButton;
    public String paint;
    public boolean doorFrontLeftOpen;
    public boolean doorFrontRightOpen;
    public boolean doorRearLeftOpen;
    public boolean doorRearRightOpen;
    public int socPercent;
    public int fuelRangeKm;
    public int totalRangeKm;
    public boolean locked;
    public boolean charging;
    public boolean fullyCharged;
    public boolean online;
    public boolean trunkOpen;
    public boolean commandPending;
    public long commandStatusUntilMs;
    public long updatedEpochMs;
    public int chargeMinutesLeft;
    public double chargePowerKw;
    public int vehicleId;
    public int windowFrontLeftPct;
    public int windowFrontRightPct;
    public int windowRearLeftPct;
    public int windowRearRightPct;
    public int sunroofPct;
    public int evRangeKm;
    public boolean acOn;

    /**
     * Returns an empty string, never null, when there is no status text or the clock has reached
     * commandStatusUntilMs. An empty button matches any button; otherwise the button must equal
     * commandStatusButton exactly. A null button throws NullPointerException.
     */
    public final String getCommandStatus(String button) {
        if (commandStatusText == null || commandStatusText.isEmpty() || System.currentTimeMillis() >= commandStatusUntilMs) {
            return "";
        }
        if (button.isEmpty() || button.equals(commandStatusButton)) {
            return commandStatusText;
        }
        return "";
    }

    public final boolean isAnyDoorOpen() {
        return doorFrontLeftOpen || doorFrontRightOpen || doorRearLeftOpen || doorRearRightOpen;
    }

    /**
     * The comparison ignores case, and a null language counts as not Arabic.
     */
    public final boolean isArabic() {
        return "ar".equalsIgnoreCase(language);
    }

    // Online and updated within the last three minutes.
    public final boolean isRecentlyOnline() {
        // An update 179 seconds ago counts as recent and one 180 seconds ago does not; a zero
        // or negative timestamp never counts.
        return online && updatedEpochMs > 0 && System.currentTimeMillis() - updatedEpochMs < 180000L;
    }

    /**
     * Counts how many of the four windows are open, giving 0 to 4. For example,
     * windowFrontLeftPct 3 and windowRearRightPct 1 give 2.
     */
    public final int countOpenWindows() {
        int open = 0;
        if (windowFrontLeftPct > 0) {
            open++;
        }
        if (windowFrontRightPct > 0) {
            open++;
        }
        if (windowRearLeftPct > 0) {
            open++;
        }
        if (windowRearRightPct > 0) {
            open++;
        }
        return open;
    }
}
