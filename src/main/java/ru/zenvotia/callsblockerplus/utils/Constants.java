package ru.zenvotia.callsblockerplus.utils;

import android.net.Uri;

/**
 * Values shared by the screens, the receivers and the providers.
 */
public class Constants {

    /**
     * The journal's list URI, the same "content://" + authority + "/logs" that ProviderLog builds
     * in onCreate. The authority must equal R.string.providerlog_authority and ProviderLog's
     * android:authorities in the manifest.
     */
    public static final Uri CONTENT_URI_LOG = Uri.parse("content://ru.zenvotia.callsblockerplus.providerlog/logs");
}
