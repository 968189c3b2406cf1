/*
 * Stand-in for the notification compat builder that MediaControlsPlugin fills under this short
 * name: it gathers the fields the plugin sets and builds the notification with the framework's
 * Notification.Builder. t holds the small icon, delete intent, time and flags; e and f are the
 * title and text, g the short critical text, h the content intent, j show-when, k the
 * chronometer, m local-only, n the category, p the visibility, r the timeout and u_3 colorized.
 */
package u;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.emoji2.text.u_2;

import java.util.ArrayList;

public class j_2 {
    private final Context context;
    private final String channel;
    private final ArrayList<Notification.Action> actions = new ArrayList<>();
    private final Bundle extras = new Bundle();
    private Bitmap largeIcon;
    private u_2 style;

    public final Notification t = new Notification();
    public CharSequence e;
    public CharSequence f;
    public CharSequence g;
    public PendingIntent h;
    public boolean j = true;
    public boolean k;
    public boolean m;
    public String n;
    public int p;
    public long r;
    public boolean u_3;

    public j_2(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    /** Texts longer than the framework shows are cut. */
    public static CharSequence d(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void f(Bitmap icon) {
        largeIcon = icon;
    }

    /** Sets or clears one of Notification's flag bits. */
    public void e(int flag, boolean on) {
        t.flags = on ? t.flags | flag : t.flags & ~flag;
    }

    public Bundle c() {
        return extras;
    }

    public void a(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build());
    }

    public void g(u_2 style) {
        this.style = style;
    }

    public Notification b() {
        // Channels, colorized and timeouts come with API 26; the app runs from API 24.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        builder.setSmallIcon(t.icon)
            .setContentTitle(e)
            .setContentText(f)
            .setLargeIcon(largeIcon)
            .setContentIntent(h)
            .setDeleteIntent(t.deleteIntent)
            .setWhen(t.when)
            .setShowWhen(j)
            .setUsesChronometer(k)
            .setLocalOnly(m)
            .setCategory(n)
            .setVisibility(p)
            .setOngoing((t.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((t.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .addExtras(extras);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setColorized(u_3);
            if (r > 0) builder.setTimeoutAfter(r);
        }
        for (Notification.Action action : actions) builder.addAction(action);
        if (style != null) {
            Notification.MediaStyle media = new Notification.MediaStyle().setMediaSession(style.c);
            if (style.b != null) media.setShowActionsInCompactView(style.b);
            builder.setStyle(media);
        }
        if (g != null && Build.VERSION.SDK_INT >= 36) {
            try {
                Notification.Builder.class.getMethod("setShortCriticalText", String.class).invoke(builder, g.toString());
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return builder.build();
    }
}
