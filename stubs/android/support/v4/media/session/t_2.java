/*
 * Stand-in for the media session compat class that MediaControlsPlugin uses under this short name:
 * it holds a framework MediaSession (through n_2) and hands the metadata on to it.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;

public class t_2 {
    public final n_2 a;
    /** Listeners for the session's active state; the app registers none. */
    public final ArrayList<Object> b = new ArrayList<>();

    public t_2(Context context) {
        a = new n_2(new MediaSession(context, context.getPackageName()));
    }

    /** Publishes the metadata, each key put with the type MediaMetadataCompat.d gives it. */
    public void b(MediaMetadataCompat metadata) {
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        Bundle values = metadata.bundle;
        for (String key : values.keySet()) {
            Integer type = MediaMetadataCompat.d.get(key);
            if (type == null) continue;
            if (type == 0) builder.putLong(key, values.getLong(key));
            else if (type == 1) builder.putText(key, values.getCharSequence(key));
            else builder.putBitmap(key, (android.graphics.Bitmap) values.getParcelable(key));
        }
        a.a.setMetadata(builder.build());
    }
}
