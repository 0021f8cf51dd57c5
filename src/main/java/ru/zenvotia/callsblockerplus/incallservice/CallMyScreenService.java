/*
 * Screens each incoming call through the telecom call screening hook and answers the framework
 * with allow, reject or allow-while-silenced. The number is passed to the shared CallReceiver
 * singleton, whose block procedure decides whether to block; its call-screen flag is raised during
 * that check and lowered once the call is handled. For a blocked call, the receiver's block method
 * picks the response, then the call is written to the app's log, a notification is shown, and
 * one-call flags in the multiprocess preferences are cleared.
 */
package ru.zenvotia.callsblockerplus.incallservice;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.util.Date;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.receivers.CallReceiver;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class CallMyScreenService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details callDetails) {
        CallReceiver callReceiver=null;
        try {

            // A withheld or restricted number comes without a handle and is checked as a null
            // number.
            Uri handle = callDetails.getHandle();
            // A tel: handle such as tel:+15551234 yields +15551234 here.
            String phoneNumber = handle == null ? null : handle.getSchemeSpecificPart();
            Logger.d("XTE_55 XSE_55 onScreenCall number="+phoneNumber);

            callReceiver = CallReceiver.getInstance();
            // The flag stays raised for this whole check; the allow path lowers it before
            // returning, and the final try block lowers it on the blocking path and after a caught
            // exception.
            callReceiver.setCallMyScreen(true);
            Context ctx = getApplicationContext();

            // A true result means the call should be blocked; the current time is passed as the
            // moment of the call.
            boolean result = callReceiver.startIncomingCallBlockProcedure (ctx, phoneNumber, new Date());

            if (!result) { // not blocked: let the call through

                // A builder with nothing set produces a response that lets the call ring normally.
                CallScreeningService.CallResponse.Builder response = new CallScreeningService.CallResponse.Builder();

                Logger.d("XTE_ Call screening service triggered");
                // The framework waits for a response to each screened call, so the allow path
                // answers explicitly instead of just returning.
                respondToCall(callDetails, response.build());
                callReceiver.setCallMyScreen(false);
                return;
            }
            Logger.d("XTE_ startIncomingCallBlockProcedure number="+phoneNumber);

            MultiprocessPreferences.MultiprocessSharedPreferences sp = MultiprocessPreferences.getDefaultSharedPreferences(ctx);

            // The block method is read from the receiver after its procedure has run: 0 or -1
            // rejects the call and 2 lets it through with the ringer silenced.
            int method_block = callReceiver.getMethod_block();

            Logger.d("XTE_ method_block=" + method_block);

            // The reject and skip options only take effect together with setDisallowCall(true),
            // which keeps the rejected call out of the system call log and missed-call
            // notification.
            if (method_block == 0 || method_block == -1) { //drop
                CallScreeningService.CallResponse.Builder response = new CallScreeningService.CallResponse.Builder();
                response.setSkipCallLog(true);
                response.setSkipNotification(true);
                response.setDisallowCall(true);
                response.setRejectCall(true);

                respondToCall(callDetails, response.build());

            }

            if (method_block == 2) {// put to silent

                // Cleared again at the end of this method once the call has been logged.
                sp.edit().putBoolean("isInblacklist",true).apply();

                Logger.d( "XRE_ method 2");

                // Switching to silent can throw a SecurityException when the app lacks Do Not
                // Disturb access, which is why each attempt is wrapped in its own catch.
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

                if(am!=null) {
                    try {
                        // Written before the mode change, so the flag is stored even if
                        // setRingerMode then throws.
                        sp.edit().putBoolean("wasSilentMethod", true).apply();
                        Logger.d("XRE_ setRingerMode silent");
                        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                    } catch (Exception e) {
                        Logger.e(e.getMessage());

                    }

                }
                // A second attempt is made only if the ringer is still in vibrate or normal mode
                // after the first.
                if(am!=null)
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        try {
                            sp.edit().putBoolean("wasSilentMethod", true).apply();
                            Logger.d("XRE_ setRingerMode silent 2");
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                        } catch (Exception e) {
                            Logger.e(e.getMessage());

                        }

                    }

                // The call itself is still allowed; only the ringer has been turned off.
                CallScreeningService.CallResponse.Builder response = new CallScreeningService.CallResponse.Builder();

                Logger.d("XTE_ Call screening service triggered");
                respondToCall(callDetails, response.build());
            }

            // The phone's call log is left alone: a rejected call is kept out of it by the
            // response, and the newest entry there belongs to another call.
            BlockerUtility.addCallLog(ctx, sp, phoneNumber,sp.getBoolean("isBlockBySchedule", false),"in");
            // Any method other than 2 is labelled as a rejection, so method 0 or -1 shows
            // "reject".
            BlockerUtility.displayNotification(ctx, sp,(method_block==2?"silent":"reject"), "in");
            // The schedule and blacklist flags are consumed by one blocked call and cleared after
            // it is logged, so the next call's end is not taken for a blocked one.
            sp.edit().putBoolean("isBlockBySchedule",false).apply();
            sp.edit().putBoolean("isInblacklist",false).apply();


        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        try {
            // Runs after the main block even when it threw, so the flag is not left raised after
            // an error.
            callReceiver.setCallMyScreen(false);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

    }
}
