package ru.zenvotia.callsblockerplus;

/**
 * Only a namespace for callback interfaces; the class itself has no members.
 */
public class Interfaces {
    public interface AddDialogListener {
        void callback(String s);
        void callbackAll();
        void callbackRefreshBlacklist();
        void callbackRefreshContactsDB();
    }

    public interface GroupAddDialogListener {
        void callbackAddedToGroup(String groupName, String number);
    }

    public interface WhitelistAddDialogListener {
        void callbackRefreshWhitelist();
    }
}
