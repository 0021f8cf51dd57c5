package ru.zenvotia.callsblockerplus.dialogs;

/**
 * Runs callShowNothingSelected on the captured task when run; it carries no other state.
 */
public final class AddFromContactsRunnable implements Runnable {
    public final DFragmentAddFromContacts.ContactsDialogTask task;

    public AddFromContactsRunnable(DFragmentAddFromContacts.ContactsDialogTask contactsDialogTask) {
        this.task = contactsDialogTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DFragmentAddFromContacts.ContactsDialogTask.callShowNothingSelected(this.task);
    }
}
