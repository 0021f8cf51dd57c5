package ru.zenvotia.callsblockerplus.billingrepo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Product ids of the store. */
public final class Const {

    private Const() {
    }

    /**
     * The earlier ids of the full (premium) version; a purchase of any of them still counts as
     * the full version, as zenvotia_callblocker_activate_prem_functions_4 does.
     */
    public static final List<String> old_full_premium = Collections.unmodifiableList(Arrays.asList(
            "zenvotia_callblocker_activate_prem_functions",
            "zenvotia_callblocker_activate_prem_functions_2",
            "zenvotia_callblocker_activate_prem_functions_3"));
}
