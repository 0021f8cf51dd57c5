/*
 * Serves as the in-call service the telecom system binds for calls: each added call is checked
 * with the shared CallReceiver block procedure and disconnected when that procedure says to block.
 * One shared callback is registered on every added call and removed when the call goes away; it
 * only logs state changes. A static helper lists installed packages that can handle dialing a tel:
 * number, by querying the package manager twice and keeping packages found both times.
 */
package ru.zenvotia.callsblockerplus.incallservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenvotia.callsblockerplus.receivers.CallReceiver;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class CallService extends InCallService{

    /**
     * A single instance serves all calls, so the same object must be passed to register and
     * unregister.
     */
    Call.Callback callStateCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            Logger.d( "XRE_ call state="+state);
        }
    };

    public CallService() {
        Logger.d( "XRE_ CallService");

    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d( "XRE_ onBind");

        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d( "XRE_ onStartCommand");

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }



    @Override
    public void onBringToForeground(boolean showDialpad) {
        super.onBringToForeground(showDialpad);
        Logger.d( "XRE_ onBringToForeground");

    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        Logger.d( "XRE_ onCallAdded");

        // A withheld or restricted number comes without a handle and is checked as a null number.
        Uri handle = call.getDetails().getHandle();
        // A tel: handle such as tel:+15551234 gives +15551234.
        String phoneNumber = handle == null ? null : handle.getSchemeSpecificPart();

        Logger.d( "XRE_ call number="+phoneNumber);
        // Paired with the unregister in onCallRemoved.
        call.registerCallback(callStateCallback);

        CallReceiver callReceiver = CallReceiver.getInstance();

        Context ctx = getApplicationContext();

        // A true result means the call is to be blocked.
        boolean result = callReceiver.startIncomingCallBlockProcedure (ctx, phoneNumber, new Date());

        if (result) { //block
            Logger.d( "XRE_ call block");
            // Disconnecting a ringing incoming call rejects it.
            call.disconnect();
        } else {
            Logger.d( "XRE_ here 8");
        }


    }

    /**
     * Keeps, in resolve order and without duplicates, the listed packages that also resolve the
     * given intent; for packages [a, b] and resolvers [b, c, b] it returns [b]. Null or empty
     * input returns a new empty list without querying.
     */
    private static List<String> filterToResolvingPackages(Context context, List<String> packages, Intent dialIntent) {
        if (packages == null || packages.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> resolvingPackages = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(dialIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            if (packages.contains(activityInfo.packageName)
                    && !resolvingPackages.contains(activityInfo.packageName)) {
                resolvingPackages.add(activityInfo.packageName);
            }
        }
        return resolvingPackages;
    }

    // Queries the system for installed Dialer applications.
    public static List<String> getInstalledDialerApplications(Context context) {
        // First collects every package with an activity for a plain dial intent, then narrows that
        // list to packages that also accept dial data.
        PackageManager packageManager = context.getPackageManager();

        // List all packages that handle the dial action
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        // Flags 0 asks for all matching activities, not only those marked as default.
        List<ResolveInfo> dialInfoList = packageManager.queryIntentActivities(dialIntent, 0);

        List<String> packages = new ArrayList<>();
        for (ResolveInfo resolveInfo : dialInfoList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;

            if (activityInfo == null) {
                continue;
            }

            // One package can expose several dial activities, so each name is added once.
            if (!packages.contains(activityInfo.packageName)) {
                packages.add(activityInfo.packageName);
            }
        }

        // Keep only those packages that also handle a tel: URI
        Intent dialIntentWithPhone = new Intent(Intent.ACTION_DIAL);
        // A dial intent carrying tel: data matches only activities whose filters accept the tel
        // scheme.
        dialIntentWithPhone.setData(Uri.fromParts("tel", "", null));
        packages = filterToResolvingPackages(context, packages, dialIntentWithPhone);

        return packages;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d( "XRE_ onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        Logger.d( "XRE_ onCallAudioStateChanged");

    }

    @Override
    public void onCallRemoved(Call call) {
        
        Logger.d( "XRE_ onCallRemoved");
        // Stops the shared state callback for this call so it no longer receives updates.
        call.unregisterCallback(callStateCallback);
    }
}
