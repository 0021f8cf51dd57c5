/*
 * Turns telephony broadcasts into call events for empty hook methods that subclasses override:
 * incoming ringing, answered, outgoing started, ended, missed, and incoming calls whose number
 * never arrives. onReceive keeps the dialled number from outgoing-call broadcasts and maps each
 * PHONE_STATE broadcast's state text to a TelephonyManager state. It passes that state to
 * handleCallState when an incoming number is present, or to handleNullNumberState when no number
 * at all is known. Both state machines keep their last state and flags in static fields, so this
 * history carries across broadcasts handled by different receiver instances. After any broadcast
 * it also stores the calling SIM id in preferences and starts the app's service.
 */
package ru.zenvotia.callsblockerplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Number of consecutive numberless RINGING broadcasts. Zero means counting was reset by a
     * known number or by a non-ringing state, and the delayed check in handleNullNumberState
     * relies on that.
     */
    static int nullNumberCount = 0;
    /**
     * Previous state seen by the numberless machine, -1 until its first broadcast. It is compared
     * to tell answered, missed and repeated states apart.
     */
    private static int lastNullNumberState = -1;
    /**
     * Set once a ringing numberless call is reported, so later RINGING broadcasts and their timers
     * do not report it again; cleared when the phone leaves the ringing state.
     */
    private static boolean nullNumberReported = false;
    /**
     * Previous state of the numbered machine. Because it starts at IDLE, a first OFFHOOK with no
     * ring before it is treated as an outgoing call.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True from a numbered ring until that call goes idle. The numberless machine checks it so a
     * call already reported with its number is not reported again.
     */
    private static boolean incomingCall = false;
    /**
     * Dialled number from the outgoing-call broadcast, kept until the phone returns to idle.
     */
    private static String outgoingNumber;
    /**
     * Overwritten by every PHONE_STATE broadcast, with null when the extra is absent.
     */
    private static String incomingNumber;
    /**
     * Start time shared by both machines and passed to the end hooks.
     */
    private static Date callStartTime;
    /**
     * State of the last PHONE_STATE broadcast this instance handled, -1 before any. Unlike the
     * static fields, it is per instance, and the delayed task created by this instance reads it.
     */
    int callState = -1;
    /**
     * Marks the current numberless call as incoming, so that its IDLE transition reports an ended
     * call. It is held per instance.
     */
    boolean nullNumberCall = false;


    @Override
    public void onReceive(Context mContext, Intent intent) {


        // Broadcasts with no action or no extras skip call tracking and go straight to the SIM
        // bookkeeping below.
        String action = intent.getAction();
        if (action != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {

                Logger.d("XSE_87 here 9 action="+action);
                Logger.d("XSE_8 stateStr ="+intent.getExtras().getString("state"));

                // The outgoing broadcast only records the number; the call's states arrive later
                // through PHONE_STATE.
                if (action.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
                    outgoingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                    Logger.d("XSE_55 out number="+outgoingNumber);
                } else if (action.equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
                    String stateStr = intent.getExtras().getString("state");
                    incomingNumber = intent.getExtras().getString("incoming_number");
                    // A missing or unrecognised state text leaves -1, which matches no case in
                    // either machine but still becomes their stored last state.
                    int state = -1;
                    if (stateStr != null && stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        state = TelephonyManager.CALL_STATE_IDLE;
                        Logger.d("XSE_ 22 state="+state);
                    } else if (stateStr != null && stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                        Logger.d("XSE_ 22 state="+state);
                    } else if (stateStr != null && stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        state = TelephonyManager.CALL_STATE_RINGING;
                        Logger.d("XSE_ 22 state="+state);
                    }

                    callState = state;

                    Logger.d("XSE_55 DSA_44 in number="+incomingNumber);
                    Logger.d("XSE_55 DSA_44 in state="+state+"      byOrder="+nullNumberCount);

                    // For example, an incoming ring with no number and no dialled number pending
                    // goes to the numberless machine. When only the dialled number is known, the
                    // counters are reset but neither machine runs.
                    if(outgoingNumber == null && incomingNumber == null ) {
                        handleNullNumberState(mContext, state, incomingNumber);
                    } else {
                        // A known number ends any numberless counting, so an earlier count cannot
                        // trigger a report for this call.
                        nullNumberCount = 0;//обнуление счетчика
                        nullNumberReported = false;
                        if(incomingNumber != null) handleCallState(mContext, state, incomingNumber);
                    }
                    // The dialled number belongs to one call: once the phone is idle, a later call
                    // without a number goes to the numberless state machine again.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        outgoingNumber = null;
                    }
                }
            }
        }



        //==========DUAL SIM============================
        final SharedPreferences prefs = mContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        // With dual SIM enabled, the simId extra is saved as text, or "-1" when the extra is
        // absent. If the intent has no extras, the resulting exception is caught and "-1" is
        // written.
        boolean dualsim = prefs.getBoolean("dualsim", false);
        if (dualsim) {
            try {
                int extra = intent.getExtras().getInt("simId", -1);
                prefsEditor.putString("callingsim", String.valueOf(extra));
                prefsEditor.apply();
            } catch (Exception e) {

                Logger.e(e.getMessage());
                prefsEditor.putString("callingsim", "-1");
                prefsEditor.apply();
            }
        } else {
            // Single-SIM mode always records -1.
            prefsEditor.putString("callingsim", "-1");
            prefsEditor.apply();
        }
        //==========DUAL SIM============================
        Utility.startService(mContext);

    }


    /**
     * Dispatches numbered calls by transition rather than by state alone. For example, RINGING,
     * OFFHOOK, IDLE gives ringing, incoming started and incoming ended; RINGING then IDLE gives a
     * missed call; OFFHOOK straight from IDLE gives outgoing started and then outgoing ended.
     */
    private void handleCallState(Context context, int state, String incomingNumber) {

        // Repeated broadcasts of the same state are dropped without touching lastCallState, so
        // each transition fires its hook once.
        if (lastCallState == state) {
            Logger.d("XSE_55_2 in number returned"+incomingNumber);

            return;
        } else {
            Logger.d("XSE_55_1 in number="+incomingNumber);
        }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingCall = true;
                    callStartTime = new Date();
                    onIncomingCallRinging(context, incomingNumber, callStartTime);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                        incomingCall = false;
                        callStartTime = new Date();
                        Logger.d("DSA_ DSA_ OUT_ 0 here 9 number="+incomingNumber);
                        // Prefers the dialled number recorded from the outgoing broadcast and
                        // falls back to this broadcast's number.
                        onOutgoingCallStarted(context, outgoingNumber == null?incomingNumber:outgoingNumber, callStartTime);
                    } else {
                        incomingCall = true;
                        callStartTime = new Date();
                        onIncomingCallStarted(context, incomingNumber, callStartTime);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup-  a miss
                        Logger.d("DSA_3 state onMissedCall");
                        // A missed call passes the start time that was set when ringing began.
                        onMissedCall(context, incomingNumber, callStartTime);
                        incomingCall = false;
                    } else if (incomingCall) {
                        Logger.d("DSA_3 state onIncomingCallEnded");
                        onIncomingCallEnded(context, incomingNumber, callStartTime, new Date());
                        incomingCall = false;
                    } else {
                        Logger.d("DSA_3 state onOutgoingCallEnded");
                        onOutgoingCallEnded(context, incomingNumber, callStartTime, new Date());
                    }
                    break;
            }


        // Updated only after the switch, because the OFFHOOK and IDLE cases decide the call type
        // from the previous state.
        lastCallState = state;
        return;
    }

    /**
     * Handles broadcasts where neither number is known. Consecutive RINGING broadcasts are
     * counted. On the third one, for example the same ring delivered three times, a numberless
     * incoming call is reported. The !incomingCall checks keep a call already reported with a
     * number from being reported twice, and nullNumberReported one already reported without.
     */
    private void handleNullNumberState(Context context, int state, String incomingNumber) {

        if(state == TelephonyManager.CALL_STATE_RINGING) {
            ++nullNumberCount;
            // The equality test fires once per run of rings; later broadcasts only raise the
            // count.
            if(nullNumberCount == 3) {
                nullNumberCall = true;
                if(!incomingCall && !nullNumberReported) {
                    nullNumberReported = true;
                    Logger.d("DSA_44 state onIncomingCallNullNumberStarted ringing");
                    callStartTime = new Date();
                    onIncomingCallNullNumberStarted(context, null, callStartTime);
                }
            }

            // Checks again after 1100 ms on the timer's thread. If still no number has arrived,
            // this instance's state is RINGING and the counter was not reset, the call is reported
            // without waiting for a third broadcast, unless it already was. The timer ends its
            // thread after this one check.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if(outgoingNumber == null && PhonecallReceiver.incomingNumber == null) {
                        if(callState == TelephonyManager.CALL_STATE_RINGING && nullNumberCount != 0) {
                            nullNumberCall = true;
                            if(!incomingCall && !nullNumberReported) {
                                nullNumberReported = true;
                                Logger.d("DSA_44 state onIncomingCallNullNumberStarted ringing");
                                callStartTime = new Date();
                                onIncomingCallNullNumberStarted(context, null, callStartTime);
                            }
                        }
                    }
                    timer.cancel();
                }
            }, 1100);

        } else {//не ringing
            // Any non-ringing state ends the run of rings, so the next numberless call counts from
            // zero and can be reported again.
            nullNumberCount = 0;
            nullNumberReported = false;
            // A repeated state returns early; lastNullNumberState already equals it.
            if (lastNullNumberState == state) {

                Logger.d("DSA_44 XSE_44_2 in number returned=" + incomingNumber);
                return;
            } else {
                Logger.d("DSA_44 XSE_44_1 in number=" + incomingNumber);
            }


            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    nullNumberCall = true;

                    if(!incomingCall) {
                        Logger.d("DSA_44 state onIncomingCallNullNumberStarted ringing");
                        onIncomingCallNullNumberStarted(context, null, new Date());
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK not preceded by a numberless ring is treated as not incoming, so its
                    // IDLE reports nothing. After such a ring it is an answered call, reported as
                    // started unless the numbered machine already took it.
                    if (lastNullNumberState != TelephonyManager.CALL_STATE_RINGING) {
                        nullNumberCall = false;
                    } else {
                        nullNumberCall = true;
                        // The answer time replaces the start time, so the later end hook measures
                        // from here.
                        callStartTime = new Date();
                        if(!incomingCall) {
                            Logger.d("DSA_44 state onIncomingCallNullNumberStarted offhook");
                            onIncomingCallNullNumberStarted(context, null, new Date());
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if (lastNullNumberState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup-  a miss
                        Logger.d("DSA_44 state onMissedCall");
                        if(!incomingCall) {
                            onIncomingCallNullNumberEnded(context, null, callStartTime, new Date());
                        }
                    } else if (nullNumberCall) {
                        Logger.d("DSA_44 state onIncomingCallEnded");
                        if(!incomingCall) {
                            onIncomingCallNullNumberEnded(context, null, callStartTime, new Date());
                        }

                    } else {
                        Logger.d("DSA_44 state onOutgoingCallEnded");
                    }
                    break;
            }

        }

        // Recorded for RINGING too, so the following OFFHOOK or IDLE can tell that the call was
        // ringing.
        lastNullNumberState = state;

    }


    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallRinging(Context ctx, String number, Date start){}
    /**
     * Each hook does nothing by default.
     */
    protected void onIncomingCallStarted(Context ctx, String number, Date start){}
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onMissedCall(Context ctx, String number, Date start){}
    /**
     * The numberless hooks are always called with a null number.
     */
    protected void onIncomingCallNullNumberStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallNullNumberEnded(Context ctx, String number, Date start, Date end){}
}
