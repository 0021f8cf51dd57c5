// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.banner.AdSize (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.banner;

/** Banner size; a sticky banner spans the given width. */
public final class AdSize {

    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize stickySize(int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }
}
