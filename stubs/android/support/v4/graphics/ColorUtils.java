// Stand-in for the support library's colour utilities: luminance from the framework.
package android.support.v4.graphics;

import android.graphics.Color;

public class ColorUtils {
    /** Relative luminance, 0 for black to 1 for white. */
    public static double calculateLuminance(int color) {
        return Color.luminance(color);
    }
}
