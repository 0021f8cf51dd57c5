package ru.zenvotia.callsblockerplus.topsnackbar;

import android.graphics.drawable.VectorDrawable;

public final class WidthHelper {
    public static int getWidth(VectorDrawable vectorDrawable) {
        // Returns the drawable's intrinsic width; a null argument throws.
        return vectorDrawable.getIntrinsicWidth();
    }
}
