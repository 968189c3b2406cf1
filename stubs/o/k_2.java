/*
 * Stand-in for the array map that holds MediaMetadataCompat's key types: a map from key to type.
 */
package o;

import java.util.HashMap;

public class k_2 extends HashMap<String, Integer> {
}
