/*
 * Stand-in for the API 36 notification manager helper: whether the app may post promoted
 * notifications. Reached only from API 36, whose method this build's SDK 35 does not hold.
 */
package u;

import android.app.NotificationManager;

public final class n_2 {
    private n_2() {
    }

    public static boolean a(NotificationManager manager) throws ReflectiveOperationException {
        return (Boolean) NotificationManager.class.getMethod("canPostPromotedNotifications").invoke(manager);
    }
}
