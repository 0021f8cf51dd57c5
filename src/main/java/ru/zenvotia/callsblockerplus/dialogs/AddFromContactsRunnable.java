package ru.zenvotia.callsblockerplus.dialogs;

/**
 * Runs notifyNothingSelected on the captured task when run; it carries no other state.
 */
public final class AddFromContactsRunnable implements Runnable {
    public final DFragmentAddFromContacts.AddContactsTask task;

    public AddFromContactsRunnable(DFragmentAddFromContacts.AddContactsTask contactsDialogTask) {
        this.task = contactsDialogTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DFragmentAddFromContacts.AddContactsTask.notifyNothingSelected(this.task);
    }
}
