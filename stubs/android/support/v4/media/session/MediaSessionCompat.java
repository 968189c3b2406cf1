/*
 * Stand-in for the media session compat class that MediaControlsPlugin reaches into: it holds a
 * framework MediaSession (through impl) and hands the metadata on to it.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class MediaSessionCompat {
    public final MediaSessionImpl impl;
    /** Listeners for the session's active state; the app registers none. */
    public final ArrayList<Object> activeListeners = new ArrayList<>();

    public MediaSessionCompat(Context context) {
        impl = new MediaSessionImpl(new MediaSession(context, context.getPackageName()));
    }

    /** Publishes the metadata, each key put with the type MediaMetadataCompat.METADATA_KEYS_TYPE gives it. */
    public void setMetadata(MediaMetadataCompat metadata) {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        Bundle values = metadata.bundle;
        for (String key : values.keySet()) {
            Integer type = MediaMetadataCompat.METADATA_KEYS_TYPE.get(key);
            if (type == null) continue;
            if (type == 0) builder.putLong(key, values.getLong(key));
            else if (type == 1) builder.putText(key, values.getCharSequence(key));
            else builder.putBitmap(key, values.getParcelable(key));
        }
        impl.frameworkSession.setMetadata(builder.build());
    }

    /**
     * The session's implementation: the framework session, its callback, its token, and the state
     * and controller list it publishes.
     */
    public static class MediaSessionImpl {
        public final MediaSession frameworkSession;
        /** The callback installed by setCallback; cleared on release through its sessionImpl. */
        public Callback callback;
        /** The session's token, which the media style of the notification names. */
        public final MediaSession.Token token;
        /** Guards the broadcast of a new state to controllerCallbacks. */
        public final Object lock = new Object();
        /** Controller callbacks that take each new state; none register in this app. */
        public final RemoteCallbackList<IMediaControllerCallback> controllerCallbacks = new RemoteCallbackList<>();
        /** The last published state. */
        public PlaybackStateCompat playbackState;

        MediaSessionImpl(MediaSession session) {
            frameworkSession = session;
            token = session.getSessionToken();
        }

        /** Routes the session's buttons to callback, on handler's thread. */
        public void setCallback(Callback callback, Handler handler) {
            this.callback = callback;
            callback.sessionImpl.set(this);
            frameworkSession.setCallback(callback, handler);
        }
    }

    /** The framework callback, which the plugin overrides, and the session it serves. */
    public static class Callback extends MediaSession.Callback {
        /** The session this callback is installed on, or null once that session is released. */
        public final AtomicReference<MediaSessionImpl> sessionImpl = new AtomicReference<>();
    }
}
