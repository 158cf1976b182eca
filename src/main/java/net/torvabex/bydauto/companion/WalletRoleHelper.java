/*
 * Wraps RoleManager calls for the wallet role, which request, check availability or check whether
 * the role is held. It also starts PhoneKeyBleService in the foreground with the connected-device
 * service type. All methods are static and keep no state.
 */
package net.torvabex.bydauto.companion;

import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

/**
 * Helpers for the wallet role and for starting the foreground service with a
 * service type.
 */
public abstract class WalletRoleHelper {

    /**
     * Create the wallet-role request intent.
     *
     * @param roleManager system role manager
     * @return role-picker intent
     */
    public static Intent createWalletRoleIntent(RoleManager roleManager) {
        // The returned intent must be launched by the caller to show the role request; this call
        // does not grant the role.
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_WALLET);
    }

    /**
     * Start the service in the foreground with the connectedDevice type.
     *
     * @param service service-side caller
     * @param notification persistent user-visible notification
     */
    public static void startForegroundWithNotification(PhoneKeyBleService service, Notification notification) {
        // 23408 is the notification id; the explicit connected-device type is passed alongside the
        // notification.
        service.startForeground(
                23408,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /**
     * Return whether the wallet role is available on this device.
     *
     * @param roleManager system role manager
     * @return true when the wallet role is available
     */
    public static boolean isWalletRoleAvailable(RoleManager roleManager) {
        // Availability only means the device supports the role; whether this app holds it is
        // checked separately.
        return roleManager.isRoleAvailable(RoleManager.ROLE_WALLET);
    }

    /**
     * Return whether this app currently holds the wallet role.
     *
     * @param roleManager system role manager
     * @return true when the wallet role is held by the companion
     */
    public static boolean isWalletRoleHeld(RoleManager roleManager) {
        // Checks this app's own role holding; it does not check whether the role is available.
        return roleManager.isRoleHeld(RoleManager.ROLE_WALLET);
    }
}
