/*
 * Stand-in for the media notification style that MediaControlsPlugin uses under this short name:
 * the actions shown in the compact view (b) and the media session's token (c), which u.j_2 hands
 * on to the framework's Notification.MediaStyle.
 */
package androidx.emoji2.text;

import android.media.session.MediaSession;

public class u_2 {
    public int[] b;
    public MediaSession.Token c;
}
