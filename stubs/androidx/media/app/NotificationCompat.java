/*
 * Stand-in for the media notification style of AndroidX's media library, which this build leaves
 * off the class path: the actions shown in the compact view and the media session's token, handed
 * on to the framework's Notification.MediaStyle when androidx.core's builder builds.
 */
package androidx.media.app;

import android.app.Notification;
import android.media.session.MediaSession;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;

public class NotificationCompat {
    public static class MediaStyle extends androidx.core.app.NotificationCompat.Style {
        public int[] compactActions;
        public MediaSession.Token token;

        @Override
        public void apply(NotificationBuilderWithBuilderAccessor builder) {
            builder.getBuilder().setStyle(new Notification.MediaStyle()
                .setMediaSession(token).setShowActionsInCompactView(compactActions));
        }
    }
}
