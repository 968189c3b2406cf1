/*
 * Stand-in for the notification manager compat class: it holds the framework NotificationManager.
 */
package u;

import android.app.NotificationManager;
import android.content.Context;

public class o_2 {
    public final NotificationManager a;

    public o_2(Context context) {
        a = context.getSystemService(NotificationManager.class);
    }
}
