/*
 * Horizontal tab bar tied to a ViewPager. setViewPager fills an inner LinearLayout with one
 * TextView per page and registers a page listener. As the pager scrolls, that listener updates the
 * strip's selected position and offset, which redraws the indicator, and scrolls the bar so the
 * current tab follows. The indicator colour comes only from a TabColorizer, so without one no
 * indicator is drawn. setDistributeEvenly must be called before setViewPager, because tab widths
 * are fixed when the tabs are built.
 */
package ru.zenvotia.callsblockerplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles for a ViewPager, titled from the adapter's getPageTitle. A tap selects the
 * page, and a strip under the selected tab follows the paging.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the indicator strip under the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as the bar, so evenly distributed tabs can share the
        // full width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so a repeated call does not append a second set.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gives an empty bar; tabs are built only here, not when an
        // adapter is set later.
        if (adapter == null) {
            return;
        }
        int padding = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            LinearLayout.LayoutParams params;
            if (distributeEvenly) {
                // Zero width with weight 1 splits the bar equally; otherwise each tab is as wide
                // as its title and padding.
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            final int position = i;
            // Each tab keeps its own index, so tapping it selects that page.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, params);
        }
        // Puts the indicator under the pager's current page at once, before any scroll event
        // arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Example: offset 0.5 on a 120 px tab whose left edge is at 240 scrolls to 300;
            // HorizontalScrollView clamps the value to its scroll range.
            scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()), 0);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left, and positionOffset runs from 0 toward 1 as the
            // next page slides in.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Snaps the indicator onto the newly selected tab with no offset.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; it draws the indicator under the selected tab, moved by the paging offset.
     */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        /**
         * Converted once, with the outer view's dp, when the strip is created.
         */
        private final int indicatorHeight = dp(3);
        TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * Only stores the state and asks for a redraw; the indicator's bounds come from the
         * children at draw time.
         */
        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getChildAt returns null for an index out of range, so a position with no tab draws
            // nothing.
            View selected = getChildAt(selectedPosition);
            if (selected == null || colorizer == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Moves both edges toward the next tab: with the current tab at 0–100, the next at
            // 100–250 and offset 0.4, the indicator spans 40 to 160.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // The colour comes from the left tab even mid-scroll, so it changes only when position
            // changes.
            paint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // The indicator is drawn at the bottom in onDraw, and the children are drawn after it,
            // on top.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }
    }
}
