/*
 * Stand-in for the playback state compat class: the values of one state, in the order of its
 * constructor, and the framework PlaybackState built from them once (frameworkState).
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

    public final int state;
    public final long position;
    public final long bufferedPosition;
    public final float speed;
    public final long actions;
    public final int errorCode;
    public final CharSequence errorMessage;
    public final long updateTime;
    public final ArrayList<CustomAction> customActions;
    public final long activeItemId;
    public final Bundle extras;
    /** The framework state, built on first use. */
    public PlaybackState frameworkState;

    public PlaybackStateCompat(int state, long position, long bufferedPosition, float speed,
            long actions, int errorCode, CharSequence errorMessage, long updateTime,
            List<CustomAction> customActions, long activeItemId, Bundle extras) {
        this.state = state;
        this.position = position;
        this.bufferedPosition = bufferedPosition;
        this.speed = speed;
        this.actions = actions;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.updateTime = updateTime;
        this.customActions = new ArrayList<>(customActions);
        this.activeItemId = activeItemId;
        this.extras = extras;
    }

    /** A button of the session's own: its action id, label, icon and extras. */
    public static final class CustomAction {
        public final String action;
        public final CharSequence name;
        public final int icon;
        public final Bundle extras;

        public CustomAction(int icon, String action, CharSequence name) {
            this.action = action;
            this.name = name;
            this.icon = icon;
            this.extras = null;
        }
    }
}
