/*
 * Holds one call-log AddNumbersTask and, when run, passes it to the static
 * AddNumbersTask.notifyNothingSelected.
 */
package ru.zenvotia.callsblockerplus.dialogs;

public final class AddFromCallLogRunnable implements Runnable {
    public final DFragmentAddFromCallLog.AddNumbersTask task;

    public AddFromCallLogRunnable(DFragmentAddFromCallLog.AddNumbersTask addFromCallLogTask) {
        this.task = addFromCallLogTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The task is passed explicitly because notifyNothingSelected is static.
        DFragmentAddFromCallLog.AddNumbersTask.notifyNothingSelected(this.task);
    }
}
