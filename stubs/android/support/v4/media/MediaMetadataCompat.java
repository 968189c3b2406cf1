/*
 * Stand-in for the media metadata compat class: the metadata's values in a Bundle, the type of
 * each key the app puts (0 a long, 1 text, 2 a bitmap), and the builder that gathers the values.
 */
package android.support.v4.media;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public final class MediaMetadataCompat {
    public static final ArrayMap<String, Integer> METADATA_KEYS_TYPE = new ArrayMap<>();

    static {
        METADATA_KEYS_TYPE.put("android.media.metadata.TITLE", 1);
        METADATA_KEYS_TYPE.put("android.media.metadata.ARTIST", 1);
        METADATA_KEYS_TYPE.put("android.media.metadata.ALBUM", 1);
        METADATA_KEYS_TYPE.put("android.media.metadata.DURATION", 0);
        METADATA_KEYS_TYPE.put("android.media.metadata.ALBUM_ART", 2);
    }

    public final Bundle bundle;

    public MediaMetadataCompat(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** Gathers the metadata's values in bundle. */
    public static final class Builder {
        public final Bundle bundle = new Bundle();

        /** Puts a text value; a key that METADATA_KEYS_TYPE types otherwise is refused. */
        public Builder putString(String key, String value) {
            Integer type = METADATA_KEYS_TYPE.get(key);
            if (type != null && type != 1) {
                throw new IllegalArgumentException("The " + key + " key cannot be used to put a String");
            }
            bundle.putCharSequence(key, value);
            return this;
        }
    }
}
