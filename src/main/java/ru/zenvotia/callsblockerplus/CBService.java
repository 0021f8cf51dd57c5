package ru.zenvotia.callsblockerplus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.receivers.CallReceiver;
import ru.zenvotia.callsblockerplus.utils.Logger;

/**
 * Foreground service that keeps the call receiver registered; it asks to be recreated when killed
 * and schedules its own restart when its task is removed.
 */
public class CBService extends Service {

    String appName;

    Context appContext;
    Notification notification;
    NotificationCompat.Builder notificationBuilder;
    CallReceiver callReceiver;
    MultiprocessPreferences.MultiprocessSharedPreferences preferences;


    /**
     * "parent_statusbar" (default true) takes precedence over "child_statusbar"; if neither is
     * set, startForeground is never called. Any exception is logged and swallowed, so onCreate
     * still completes.
     */
    private void showForegroundNotification(Context context) {

        try {
            // set the proper statusbar message
            if(preferences.getBoolean("parent_statusbar", true)) {

                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setAction("ANDROID.INTENT.ACTION.MAIN");

                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE exists only from API 23, hence the split. Request code 0 with
                // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                appName = getResources().getString(R.string.app_name);

                // When "unblockall" is set, nothing is built here, so notification keeps its
                // previous value, which is null on the first run.
                if(!preferences.getBoolean("unblockall", false)) {
                    if (preferences.getBoolean("blockall", false)) {
                        // Channels are required from API 26. Re-creating an existing channel ID
                        // keeps any settings the user has changed on it.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            String NOTIFICATION_CHANNEL_ID = "SERVICE_CHANNEL_ID";
                            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CallBlocker Service", importance);

                            NotificationManager notificationManagerTemp = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationChannel.setShowBadge(false);

                            if (notificationManagerTemp != null) {
                                notificationManagerTemp.createNotificationChannel(notificationChannel);
                            }
                            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                        }else{
                            notificationBuilder = new NotificationCompat.Builder(context);
                        }
                        notificationBuilder.setContentTitle(appName);
                        notificationBuilder.setContentText(getResources().getString(R.string.blocking_is_enabled) + (" ") + getResources().getString(R.string.full_blocking));
                        notificationBuilder.setTicker(getResources().getString(R.string.blocking_is_enabled) + " " + getResources().getString(R.string.full_blocking));
                        notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
                        notificationBuilder.setOngoing(true);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notification = notificationBuilder.build();
                    } else {
                        // Both preferences default to true, so the "disabled" text appears only
                        // when SMS and call blocking have both been explicitly turned off.
                        if ((!preferences.getBoolean("blockforsms", true)) && (!preferences.getBoolean("blockforcalls", true))) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                String NOTIFICATION_CHANNEL_ID = "SERVICE_CHANNEL_ID";
                                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CallBlocker Service", importance);

                                NotificationManager notificationManagerTemp = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationChannel.setShowBadge(false);

                                if (notificationManagerTemp != null) {
                                    notificationManagerTemp.createNotificationChannel(notificationChannel);
                                }
                                notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                            }else{
                                notificationBuilder = new NotificationCompat.Builder(context);
                            }

                            notificationBuilder.setContentTitle(appName);
                            notificationBuilder.setContentText(getResources().getString(R.string.blocking_is_disabled));
                            notificationBuilder.setTicker(getResources().getString(R.string.blocking_is_disabled));
                            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
                            notificationBuilder.setOngoing(true);
                            notificationBuilder.setContentIntent(pendingIntent);
                            notification = notificationBuilder.build();
                        } else {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                String NOTIFICATION_CHANNEL_ID = "SERVICE_CHANNEL_ID";
                                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CallBlocker Service", importance);

                                NotificationManager notificationManagerTemp = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationChannel.setShowBadge(false);

                                if (notificationManagerTemp != null) {
                                    notificationManagerTemp.createNotificationChannel(notificationChannel);
                                }
                                notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                            }else{
                                notificationBuilder = new NotificationCompat.Builder(context);
                            }

                            notificationBuilder.setContentTitle(appName);
                            notificationBuilder.setContentText(getResources().getString(R.string.blocking_is_enabled));
                            notificationBuilder.setTicker(getResources().getString(R.string.blocking_is_enabled));
                            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
                            notificationBuilder.setOngoing(true);
                            notificationBuilder.setContentIntent(pendingIntent);
                            notification = notificationBuilder.build();
                        }
                    }
                    // These flags are set on the built object, so they apply to every branch
                    // above. FLAG_NO_CLEAR keeps "clear all" from removing the notification.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                }

                // The null check covers the "unblockall" path. The ID must be non-zero for
                // startForeground, and both branches use 1, so a later call replaces the same
                // notification.
                if (notification != null)
                    startForeground(1, notification);
            }else if(preferences.getBoolean("child_statusbar", false)) {
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setAction("ANDROID.INTENT.ACTION.MAIN");

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                appName = getResources().getString(R.string.app_name);

                if(!preferences.getBoolean("unblockall", false)) {
                    // AppName customized ?
                    if(!preferences.getString("custom_appname", "").equalsIgnoreCase(""))
                        appName = preferences.getString("custom_appname", "");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        String NOTIFICATION_CHANNEL_ID = "SERVICE_CHANNEL_ID";
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "CallBlocker Service", importance);

                        NotificationManager notificationManagerTemp = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationChannel.setShowBadge(false);

                        if (notificationManagerTemp != null) {
                            notificationManagerTemp.createNotificationChannel(notificationChannel);
                        }
                        notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                    } else {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }

                    notificationBuilder.setContentTitle(appName);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setContentIntent(pendingIntent);
                    notification = notificationBuilder.build();
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                }
                if (notification != null)
                    startForeground(1, notification);
            }
        }catch(Exception e) {
           Logger.e(e.getMessage());
        };

    }

    /**
     * The receiver is registered at runtime for phone-state and outgoing-call broadcasts. It lives
     * only as long as this service and is unregistered in onDestroy.
     */
    private void registerCallReceiver() {
        Logger.d("DSA_ registerReceiver Service");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, filter);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        preferences = MultiprocessPreferences.getDefaultSharedPreferences(getApplicationContext());

        // The receiver is registered before the notification, so call handling works even if
        // building the notification throws.
        registerCallReceiver();
        showForegroundNotification(appContext);
    }

    @Override
    public void onDestroy() {

        // unregisterReceiver throws if the receiver is not registered; that case is logged and
        // ignored.
        try {
            if (callReceiver != null) {
                unregisterReceiver(callReceiver);
            }
        }catch(Exception e) {
            Logger.e(e.getMessage());
        }

        // UrgentReceiver starts the service again.
        sendBroadcast(new Intent("servicewasdestroyed2").setPackage(getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after a kill. The redelivered intent
        // may be null, and it is not read here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.d("DSA_ OonTaskRemoved");

        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());

        PendingIntent restartServicePI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 an app in the background may start only a foreground service, as
            // Utility.startService does when a plain start is refused.
            restartServicePI = PendingIntent.getForegroundService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 keeps this PendingIntent separate from the notification's.
            // FLAG_ONE_SHOT lets it fire only once.
            restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        }
        // Restart the service once it has been killed

        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null) {
            // ELAPSED_REALTIME does not wake the device. The restart fires 1500 ms after task
            // removal, or at the next wake if the device is asleep then.
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1500,
                    restartServicePI);
        }

        super.onTaskRemoved(rootIntent);
    }

}
