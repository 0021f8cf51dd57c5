package ru.zenvotia.callsblockerplus;

import ru.zenvotia.callsblockerplus.ui.SlidingTabLayout;

public final class MainTabColorizer implements SlidingTabLayout.TabColorizer {

    public final MainActivity mainActivity;

    public MainTabColorizer(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final int getIndicatorColor(int position) {
        // The indicator color for every tab position comes from MainActivity.getWhiteColor.
        return mainActivity.getWhiteColor(position);
    }
}
