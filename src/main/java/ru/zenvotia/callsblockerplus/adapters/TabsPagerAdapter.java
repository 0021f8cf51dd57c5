/*
 * Supplies the three pages of a ViewPager (blacklist, blocked outgoing numbers and log) with
 * matching titles. The fragments are created once in the constructor and returned by position from
 * getItem, with titles read from resources in the same order. getActiveFragment looks a page up in
 * the FragmentManager by the tag FragmentPagerAdapter gives each fragment it adds, which reaches
 * the attached instance even when the manager restored it instead of calling getItem.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.fragments.Blacklist;
import ru.zenvotia.callsblockerplus.fragments.BlacklistOut;
import ru.zenvotia.callsblockerplus.fragments.Logs;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments;
    private final String[] titles;
    private final FragmentManager fragmentManager;
    private final Context context;

    public TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        titles = new String[]{
                this.context.getResources().getString(R.string.blacklist),
                this.context.getResources().getString(R.string.blocked_outgoing_numbers),
                this.context.getResources().getString(R.string.title_logs)};

        // The array length follows titles, so the indices filled below must stay in step with the
        // title order.
        fragments = new Fragment[titles.length];
        fragments[0] = new Blacklist();
        fragments[1] = new BlacklistOut();
        fragments[2] = new Logs();

        this.fragmentManager = fm;  // used to look up fragments by tag
    }

    /**
     * Rebuilds the "android:switcher:<pager id>:<position>" tag that FragmentPagerAdapter uses for
     * the fragments it adds.
     */
    private static String fragmentTag(int viewPagerId, int fragmentPosition) {
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    /**
     * Returns null when no fragment with that tag has been added yet, for instance before the page
     * was first shown.
     */
    public Fragment getActiveFragment(ViewPager container, int position) {
        String name = fragmentTag(container.getId(), position);
        return fragmentManager.findFragmentByTag(name);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @NonNull
    @Override
    public Fragment getItem(int pos) {
        // pos must be 0 to 2; the same instance is returned on every call for that position.
        return fragments[pos];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
