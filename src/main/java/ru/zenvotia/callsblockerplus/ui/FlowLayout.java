/*
 * Places child views left to right and wraps to a new row when the next child would pass the
 * width. onMeasure measures every visible child, counts the wrapped rows and stores the tallest
 * child height plus its vertical spacing in lineHeight. onLayout then uses that stored value as
 * the step between every pair of rows, so it relies on a measure pass having run first. After each
 * child, the horizontal spacing from this class's own LayoutParams is added.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    private int lineHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(1, 1); // default of 1px spacing
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Any parameters supplied for the child are dropped, so every child added this way gets
        // spacing 1 by 1.
        return new LayoutParams(1, 1); // default of 1px spacing
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass; other kinds go through generateLayoutParams when a
        // child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) {
        int iWidth = MeasureSpec.getSize(iWidthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int iHeight = MeasureSpec.getSize(iHeightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        final int iCount = getChildCount();

        int iLineHeight = 0;
        int iRows = 0;

        int iXPos = getPaddingLeft();
        int iYPos = getPaddingTop();

        int iChildHeightMeasureSpec;
        // Under AT_MOST, the inner height is a ceiling for each child; under EXACTLY or
        // UNSPECIFIED, children pick their own height.
        if (MeasureSpec.getMode(iHeightMeasureSpec) == MeasureSpec.AT_MOST)
            iChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.AT_MOST);
        else
            iChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int iChild = 0; iChild < iCount; iChild++) {
            View v = getChildAt(iChild);

            if (v.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams) v.getLayoutParams();

                v.measure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.AT_MOST), iChildHeightMeasureSpec);

                int childw = v.getMeasuredWidth();
                // The maximum is taken over all children, not per row, so every row gets the same
                // height: children 20 and 40 tall with spacing 1 give 41 for each row.
                iLineHeight = Math.max(iLineHeight, v.getMeasuredHeight() + lp.verticalSpacing);

                // With inner width 100, no padding and children 60 wide with spacing 1, the first
                // child ends at x=61. For the second, 61+60 > 100, so it wraps and the row count
                // becomes 1.
                if (iXPos + childw > iWidth) {
                    iXPos = getPaddingLeft();
                    iRows++;
                }

                iXPos += childw + lp.horizontalSpacing;
            }
        }

        this.lineHeight = iLineHeight;
        // Every row above the last steps by the final height, as in onLayout.
        iYPos += iRows * iLineHeight;

        // The unconstrained height is top padding plus the wrapped rows plus one more row for the
        // last line.
        if (MeasureSpec.getMode(iHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            iHeight = iYPos + iLineHeight;
        } else if (MeasureSpec.getMode(iHeightMeasureSpec) == MeasureSpec.AT_MOST) {
            // AT_MOST only ever shrinks the height to fit the content; EXACTLY keeps the inner
            // height unchanged.
            if (iYPos + iLineHeight < iHeight) {
                iHeight = iYPos + iLineHeight;
            }
        }

        setMeasuredDimension(iWidth, iHeight);
    }


    @Override
    protected void onLayout(boolean bChanged, int iLeft, int iTop, int iRight, int iBottom) {
        final int iCount = getChildCount();
        // This is the uniform row height from the latest onMeasure; before any measure pass it is
        // 0.
        int iLineHeight = this.lineHeight;

        int iXPos = getPaddingLeft();
        int iYPos = getPaddingTop();
        // Here the width includes the padding, which differs from the inner width used in
        // onMeasure.
        int iWidth = iRight - iLeft;

        for (int iChild = 0; iChild < iCount; iChild++) {
            View v = getChildAt(iChild);

            if (v.getVisibility() != View.GONE) {
                int iChildWidth = v.getMeasuredWidth();
                int iChildHeight = v.getMeasuredHeight();

                LayoutParams lp = (LayoutParams) v.getLayoutParams();

                if (iXPos + iChildWidth > iWidth) { //Wrap the lines
                    iXPos = getPaddingLeft();
                    iYPos += iLineHeight;
                }

                // Each child keeps its own measured height and is aligned to the top of its row.
                v.layout(iXPos, iYPos, iXPos + iChildWidth, iYPos + iChildHeight);

                iXPos += iChildWidth + lp.horizontalSpacing;
            }
        }
    }

    // Custom layout parameters to hold the horizontal spacing and vertical spacing associated with this child.
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The horizontal gap is added after the child on its row, and the vertical gap is added to
         * the child's height when the row height is computed.
         */
        final int horizontalSpacing;
        final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }
}
