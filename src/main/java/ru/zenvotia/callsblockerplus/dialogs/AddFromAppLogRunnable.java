/*
 * Holds one app-log AddNumbersTask and, when run, passes it to the static
 * AddNumbersTask.notifyNothingSelected.
 */
package ru.zenvotia.callsblockerplus.dialogs;

public final class AddFromAppLogRunnable implements Runnable {
    public final DFragmentAddFromAppLog.AddNumbersTask task;

    public AddFromAppLogRunnable(DFragmentAddFromAppLog.AddNumbersTask addFromAppLogTask) {
        this.task = addFromAppLogTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The task is passed explicitly because notifyNothingSelected is static.
        DFragmentAddFromAppLog.AddNumbersTask.notifyNothingSelected(this.task);
    }
}
