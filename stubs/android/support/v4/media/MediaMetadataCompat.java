/*
 * Stand-in for the media metadata compat class: the metadata's values in a Bundle, and the type
 * of each key the app puts (0 a long, 1 text, 2 a bitmap).
 */
package android.support.v4.media;

import android.os.Bundle;

import o.k_2;

public final class MediaMetadataCompat {
    public static final k_2 d = new k_2();

    static {
        d.put("android.media.metadata.TITLE", 1);
        d.put("android.media.metadata.ARTIST", 1);
        d.put("android.media.metadata.ALBUM", 1);
        d.put("android.media.metadata.DURATION", 0);
        d.put("android.media.metadata.ALBUM_ART", 2);
    }

    public final Bundle bundle;

    public MediaMetadataCompat(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }
}
