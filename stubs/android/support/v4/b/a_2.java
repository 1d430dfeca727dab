// Stand-in for the support library's colour utilities: luminance from the framework.
package android.support.v4.b;

import android.graphics.Color;

public class a_2 {
    /** Relative luminance, 0 for black to 1 for white. */
    public static double a(int color) {
        return Color.luminance(color);
    }
}
