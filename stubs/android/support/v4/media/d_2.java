/*
 * Stand-in for the string helper that builds MediaControlsPlugin's metadata error message.
 */
package android.support.v4.media;

public final class d_2 {
    private d_2() {
    }

    public static String b(String first, String second, String third) {
        return first + second + third;
    }
}
