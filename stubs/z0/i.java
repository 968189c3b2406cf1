/*
 * Stand-in for the builder that MediaControlsPlugin makes its metadata with: kind 1, the only one
 * the app makes, gathers the metadata's values in the Bundle c.
 */
package z0;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

public class i {
    public final Object c;

    public i(int kind) {
        c = new Bundle();
    }

    /** Puts a text value; a key that MediaMetadataCompat.d types otherwise is refused. */
    public void E(String key, CharSequence value) {
        Integer type = MediaMetadataCompat.d.get(key);
        if (type != null && type != 1) {
            throw new IllegalArgumentException("The " + key + " key cannot be used to put a String");
        }
        ((Bundle) c).putCharSequence(key, value);
    }
}
