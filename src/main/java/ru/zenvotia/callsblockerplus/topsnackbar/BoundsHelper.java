/*
 * Static wrapper that sets a VectorDrawable's bounds by passing the four edge coordinates straight
 * through to setBounds.
 */
package ru.zenvotia.callsblockerplus.topsnackbar;

import android.graphics.drawable.VectorDrawable;

public final class BoundsHelper {
    public static void setBounds(VectorDrawable vectorDrawable, int left, int top, int right, int bottom) {
        vectorDrawable.setBounds(left, top, right, bottom);
    }
}
