package ru.zenvotia.callsblockerplus.contentprovider;

import android.content.Context;

/**
 * The "MyPref1" preferences through ProviderPreferences: the number_, numberOut_ and wnumber_
 * entries the receivers match numbers against.
 */
public class MultiprocessMyPref1 {

    private MultiprocessMyPref1() {
    }

    public static MultiprocessSharedMyPref1 getSharedPreferences(Context context) {
        return new MultiprocessSharedMyPref1(context);
    }

    public static class MultiprocessSharedMyPref1 extends MultiprocessPreferences.MultiprocessSharedPreferences {

        MultiprocessSharedMyPref1(Context context) {
            super(context, "MyPref1");
        }

        @Override
        public MultiprocessMyPref1.Editor edit() {
            // SharedPreferences.Editor would be meant by the bare name here.
            return new MultiprocessMyPref1.Editor(this);
        }
    }

    public static class Editor extends MultiprocessPreferences.Editor {

        Editor(MultiprocessSharedMyPref1 prefs) {
            super(prefs);
        }
    }
}
