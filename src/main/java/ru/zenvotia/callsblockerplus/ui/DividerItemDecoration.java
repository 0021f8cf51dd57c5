/*
 * Paints a divider drawable beneath each visible RecyclerView child, spanning the parent's width
 * minus its left and right padding. The drawable comes either from the theme's listDivider
 * attribute or from a drawable resource id. Drawing happens in onDraw, which runs before the item
 * views, so item content drawn over that area covers the divider.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    private static final int[] ATTRS = {
            android.R.attr.listDivider
    };

    public DividerItemDecoration(Context context) {
        // Index 0 refers to listDivider, the single entry in ATTRS; the TypedArray is recycled as
        // soon as the drawable has been read.
        TypedArray attrs = context.obtainStyledAttributes(ATTRS);
        divider = attrs.getDrawable(0);
        attrs.recycle();
    }

    public DividerItemDecoration(Context context, int resId) {
        divider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Each divider starts below the child's bottom margin and is as tall as the drawable's
        // intrinsic height. For example, a child bottom of 200, a bottomMargin of 8 and an
        // intrinsic height of 2 give bounds from 208 to 210.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
