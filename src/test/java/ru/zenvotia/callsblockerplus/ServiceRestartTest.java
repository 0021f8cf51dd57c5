/*
 * Checks the two ways CBService is started again: the repeating alarms MainActivity leaves behind
 * when it is paused, and the restart after the service itself is destroyed. Results are read from
 * Robolectric's queues of started and stopped services. Those queues hold every start since the
 * app came up, so each step first drains them and then sees only what the step under test caused.
 */
package ru.zenvotia.callsblockerplus;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** AlarmReceiver and UrgentReceiver bring the blocking service back. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Each call removes one entry, so the loop ends once the started-service queue is empty.
     */
    private void drainStartedServices() {
        ShadowApplication app = shadowOf(context);
        while (app.getNextStartedService() != null) {
            // started before the step under test
        }
    }

    /**
     * Class name of the next queued service start, or null when the queue is empty.
     */
    private String nextStartedService() {
        Intent started = shadowOf(context).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Returns the first scheduled alarm whose repeat interval equals interval, or null. The two
     * alarms are told apart only by interval: 15 minutes for the check and 60000 ms for force
     * mode.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmEvery(ShadowAlarmManager alarms, long interval) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == interval) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmsOfTheMainScreenAndOfForceModeRestartTheService() {
        // force_mode is set before the activity starts, so the pause below schedules the force
        // alarm as well as the check alarm.
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putBoolean("force_mode", true).apply();
        // Leaving the app, which is the pause after setup, is what schedules the alarms.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        // Leaving the app a second time keeps both while blocking is on.
        main.resume().pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = alarmEvery(alarms, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        ShadowAlarmManager.ScheduledAlarm force = alarmEvery(alarms, 60000L);
        assertNotNull(check);
        assertNotNull(force);

        drainStartedServices();
        alarms.fireAlarm(check);
        shadowOf(Looper.getMainLooper()).idle();
        // The fifteen-minute check first stops CBService and then starts it again.
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(CBService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(CBService.class.getName(), nextStartedService());

        drainStartedServices();
        // The force-mode alarm only starts the service; no stop is asserted for it.
        alarms.fireAlarm(force);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CBService.class.getName(), nextStartedService());
        // With blocking off, leaving the app cancels both.
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putBoolean("unblockall", true).apply();
        // The next pause, with unblockall now true, is what cancels both alarms.
        main.resume().pause();
        assertNull(alarmEvery(alarms, AlarmManager.INTERVAL_FIFTEEN_MINUTES));
        assertNull(alarmEvery(alarms, 60000L));
    }

    @Test
    public void destroyedServiceIsStartedAgainByUrgentReceiver() {
        // Starts the service with flags 0 and start id 1, so destroy acts on a running service.
        ServiceController<CBService> service = Robolectric.buildService(CBService.class).create().startCommand(0, 1);
        drainStartedServices();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service queues exactly one new start of CBService, and no second one.
        assertEquals(CBService.class.getName(), nextStartedService());
        assertNull(nextStartedService());
    }
}
