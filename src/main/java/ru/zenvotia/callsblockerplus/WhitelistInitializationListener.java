package ru.zenvotia.callsblockerplus;

import com.yandex.mobile.ads.common.InitializationListener;

public final class WhitelistInitializationListener implements InitializationListener {

    @Override
    public final void onInitializationCompleted() {
        // Runs when the ads SDK finishes initializing, and does nothing but call logSdkInit.
        WhitelistActivity.logSdkInit();
    }
}
