/*
 * Static wrapper that returns a VectorDrawable's intrinsic height, as the drawable itself reports
 * it.
 */
package ru.zenvotia.callsblockerplus.topsnackbar;

import android.graphics.drawable.VectorDrawable;

public final class HeightHelper {
    public static int getHeight(VectorDrawable vectorDrawable) {
        return vectorDrawable.getIntrinsicHeight();
    }

}
