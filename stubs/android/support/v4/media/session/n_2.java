/*
 * Stand-in for the media session implementation that MediaControlsPlugin reaches into: the
 * framework session, its callback, its token, and the state and controller list it publishes.
 */
package android.support.v4.media.session;

import android.media.session.MediaSession;
import android.os.Handler;
import android.os.RemoteCallbackList;

public class n_2 {
    /** The framework session. */
    public final MediaSession a;
    /** The callback installed by f; cleared on release through its b. */
    public k_2 b;
    /** The session's token, which the media style of the notification names. */
    public final MediaSession.Token c;
    /** Guards the broadcast of a new state to e. */
    public final Object d = new Object();
    /** Controller callbacks that take each new state; none register in this app. */
    public final RemoteCallbackList<b_2> e = new RemoteCallbackList<>();
    /** The last published state. */
    public PlaybackStateCompat f;

    n_2(MediaSession session) {
        a = session;
        c = session.getSessionToken();
    }

    /** Routes the session's buttons to callback, on handler's thread. */
    public void f(k_2 callback, Handler handler) {
        b = callback;
        callback.b.set(this);
        a.setCallback(callback, handler);
    }
}
