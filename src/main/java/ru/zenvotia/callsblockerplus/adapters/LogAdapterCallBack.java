/*
 * Callbacks through which the log list reports taps and long taps.
 */
package ru.zenvotia.callsblockerplus.adapters;

public interface LogAdapterCallBack {

    void onListItemClickCustom(int p, String number, String name, long id);

    void onLongListItemClickCustom(int p);
}
