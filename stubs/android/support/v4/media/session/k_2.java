/*
 * Stand-in for the media session callback compat class: the framework callback, which the plugin
 * overrides, and the session it serves.
 */
package android.support.v4.media.session;

import android.media.session.MediaSession;

import java.util.concurrent.atomic.AtomicReference;

public class k_2 extends MediaSession.Callback {
    /** The session this callback is installed on, or null once that session is released. */
    public final AtomicReference<n_2> b = new AtomicReference<>();
}
