package ru.zenvotia.callsblockerplus.contentprovider;

import android.content.Context;

/**
 * The "MyPrefContacts" preferences through ProviderPreferences: one numberC_ entry for each
 * number of the phone book, written by PhoneBook and read by the receivers.
 */
public class MultiprocessMyPrefContacts {

    private MultiprocessMyPrefContacts() {
    }

    public static MultiprocessSharedMyPrefContacts getSharedPreferences(Context context) {
        return new MultiprocessSharedMyPrefContacts(context);
    }

    public static class MultiprocessSharedMyPrefContacts extends MultiprocessPreferences.MultiprocessSharedPreferences {

        MultiprocessSharedMyPrefContacts(Context context) {
            super(context, "MyPrefContacts");
        }

        @Override
        public MultiprocessMyPrefContacts.Editor edit() {
            // SharedPreferences.Editor would be meant by the bare name here.
            return new MultiprocessMyPrefContacts.Editor(this);
        }
    }

    public static class Editor extends MultiprocessPreferences.Editor {

        Editor(MultiprocessSharedMyPrefContacts prefs) {
            super(prefs);
        }
    }
}
