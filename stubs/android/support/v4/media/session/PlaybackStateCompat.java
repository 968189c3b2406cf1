/*
 * Stand-in for the playback state compat class: the values of one state, in the order of its
 * constructor, and the framework PlaybackState built from them once (m).
 */
package android.support.v4.media.session;

import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackStateCompat {
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
    public static final int STATE_BUFFERING = PlaybackState.STATE_BUFFERING;

    public final int b;
    public final long c;
    public final long d;
    public final float e;
    public final long f;
    public final int g;
    public final CharSequence h;
    public final long i;
    public final ArrayList<CustomAction> j;
    public final long k;
    public final Bundle l;
    /** The framework state, built on first use. */
    public PlaybackState m;

    public PlaybackStateCompat(int state, long position, long bufferedPosition, float speed,
            long actions, int errorCode, CharSequence errorMessage, long updateTime,
            List<CustomAction> customActions, long activeItemId, Bundle extras) {
        b = state;
        c = position;
        d = bufferedPosition;
        e = speed;
        f = actions;
        g = errorCode;
        h = errorMessage;
        i = updateTime;
        j = new ArrayList<>(customActions);
        k = activeItemId;
        l = extras;
    }

    /** A button of the session's own: its action id (b), label (c), icon (d) and extras (e). */
    public static final class CustomAction {
        public final String b;
        public final CharSequence c;
        public final int d;
        public final Bundle e;

        public CustomAction(int icon, String action, CharSequence name) {
            b = action;
            c = name;
            d = icon;
            e = null;
        }
    }
}
