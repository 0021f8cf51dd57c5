/*
 * Accessibility service that reads USSD reply text shown by the com.android.phone package. It
 * keeps window-state events only from AlertDialog classes and content-change events only from
 * non-empty TextViews. It then takes the first text item, presses back to dismiss the dialog, and
 * broadcasts the text as the message extra of a ru.zenvotia.USSD intent limited to this app's
 * package. The package and event-type filter is set in onServiceConnected.
 */
package ru.zenvotia.callsblockerplus;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;
import java.util.List;

import ru.zenvotia.callsblockerplus.utils.Logger;

public class USSDService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Logger.d("GGH_onAccessibilityEvent");

        AccessibilityNodeInfo source = event.getSource();

        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !String.valueOf(event.getClassName()).contains("AlertDialog")) {
            return;
        }

        // A null source is rejected here, and the next check relies on that before it reads
        // source.getText.
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && (source == null || !source.getClassName().equals("android.widget.TextView"))) {
            return;
        }

        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && TextUtils.isEmpty(source.getText())) {
            return;
        }

        List<CharSequence> eventText;

        // Dialog events carry all their text items, while a content change uses only the
        // TextView's own text.
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            eventText = event.getText();
        }
        else {
            eventText = Collections.singletonList(source.getText());
        }

        String text = processUSSDText(eventText);

        if( TextUtils.isEmpty(text) ) return;

        // Back is sent only once non-empty text is found, so dialogs without text stay open.
        performGlobalAction(GLOBAL_ACTION_BACK); // close dialog automatically

        Logger.d("GGH_"+text);

        Intent intent = new Intent("ru.zenvotia.USSD");
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("message", text);
        sendBroadcast(intent);
    }


    @Override
    public void onInterrupt() {
        Logger.v("GGH_onInterrupt");
    }

    // Returns the first text item, or null when there is none
    private String processUSSDText(List<CharSequence> eventText) {

        Logger.d("GGH_processUSSDText");

        // A null first item becomes the string "null" through String.valueOf, so it is not treated
        // as empty.
        for (CharSequence s : eventText) {
            return String.valueOf(s);
        }
        return null;
    }


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Logger.d("GGH_onServiceConnected");

        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        config.flags=AccessibilityServiceInfo.DEFAULT;
        config.packageNames = new String[]{"com.android.phone"};
        config.eventTypes=AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType=AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // setServiceInfo replaces the service's current configuration with these flags, package
        // filter and event types.
        setServiceInfo(config);
    }


}
