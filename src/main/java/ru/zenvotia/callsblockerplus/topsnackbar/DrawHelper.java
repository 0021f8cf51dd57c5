/*
 * Static wrapper that renders a VectorDrawable onto the given Canvas, within whatever bounds were
 * set on it beforehand.
 */
package ru.zenvotia.callsblockerplus.topsnackbar;

import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;

public final class DrawHelper {
    public static void draw(VectorDrawable vectorDrawable,
                             Canvas canvas) {
        vectorDrawable.draw(canvas);
    }
}
