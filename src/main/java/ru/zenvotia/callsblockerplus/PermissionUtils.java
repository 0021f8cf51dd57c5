/*
 * Static wrapper that checks one permission through the given activity's checkSelfPermission.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;

public final class PermissionUtils {

    public static int checkSelfPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
}
