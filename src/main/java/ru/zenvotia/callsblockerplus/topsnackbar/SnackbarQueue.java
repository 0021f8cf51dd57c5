/*
 * Decides which snackbar is on screen by keeping at most one current record and one waiting next
 * record, each holding its callback only weakly. A call to show stores the caller as next and asks
 * a live current snackbar to dismiss with event 4; next is promoted straight away only when there
 * is no live current one, and otherwise when onDismissed reports that the current one has gone.
 * Timeouts are posted to a main-looper Handler as messages whose obj is the Record, so removing by
 * that Record cancels only its timeout. Every read or change of current and next happens while
 * holding lock.
 */
package ru.zenvotia.callsblockerplus.topsnackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class SnackbarQueue implements Handler.Callback {
	/**
	 * Single shared queue, created lazily by getInstance on its first call.
	 */
	private static SnackbarQueue instance;

	/**
	 * The snackbar that is currently shown.
	 */
	private Record current;

	/**
	 * The snackbar waiting to be shown once the current one has been dismissed.
	 */
	private Record next;

	/**
	 * Guards {@link #current} and {@link #next}.
	 */
	private final Object lock;

	/**
	 * Message.what for timeout messages; the message's obj carries the Record being timed.
	 */
	private static final int MSG_TIMEOUT = 0;

	private final Handler handler;

	private SnackbarQueue() {
		lock = new Object();
		// Passing this as the Handler.Callback routes timeout messages to handleMessage on the
		// main thread.
		handler = new Handler(Looper.getMainLooper(), this);
	}

	static SnackbarQueue getInstance() {
		if (instance == null) {
			instance = new SnackbarQueue();
		}
		return instance;
	}

	/**
	 * Receives the show and dismiss events of this queue. The queue only holds it weakly.
	 */
	interface Callback {
		void show();
		void dismiss(int event);
	}

	/**
	 * Only asks the matching callback to dismiss itself; current and next stay unchanged until
	 * that snackbar calls onDismissed. A callback matching neither record is ignored.
	 */
	public void dismiss(Callback callback, int event) {
		synchronized (lock) {
			if (isCurrent(callback)) {
				notifyDismissed(current, event);
			}
			else if (isNext(callback)) {
				notifyDismissed(next, event);
			}
		}
	}

	public void cancelTimeout(Callback callback) {
		synchronized (lock) {
			if (isCurrent(callback)) {
				handler.removeCallbacksAndMessages(current);
			}
		}
	}

	/**
	 * Query whether a callback is either the current or next callback in the queue.
	 */
	public boolean isShownOrQueued(Callback callback) {
		synchronized (lock) {
			return isCurrent(callback) || isNext(callback);
		}
	}

	public boolean isCurrentShown(Callback callback) {
		synchronized (lock) {
			return isCurrent(callback);
		}
	}

	/**
	 * Clears current only when the callback matches it, then promotes next if one is waiting; a
	 * callback that is merely next stays queued.
	 */
	public void onDismissed(Callback callback) {
		synchronized (lock) {
			if (isCurrent(callback)) {
				current = null;
				if (next != null) {
					showNext();
				}
			}
		}
	}

	/**
	 * Schedules the timeout again if the callback belongs to the current snackbar.
	 */
	public void resumeTimeout(Callback callback) {
		synchronized (lock) {
			if (isCurrent(callback)) {
				scheduleTimeout(current);
			}
		}
	}

	/**
	 * Removes the pending timeout by its Record token; resumeTimeout later posts the full delay
	 * again rather than the time that was left.
	 */
	public void pauseTimeout(Callback callback) {
		synchronized (lock) {
			if (isCurrent(callback)) {
				handler.removeCallbacksAndMessages(current);
			}
		}
	}

	/**
	 * Calling show again for the current snackbar only replaces its duration and restarts the
	 * timer, and it does not touch next.
	 */
	public void show(int duration, Callback callback) {
		synchronized (lock) {
			if (isCurrent(callback)) {
				current.duration = duration;
				handler.removeCallbacksAndMessages(current);
				scheduleTimeout(current);
				return;
			}
			if (isNext(callback)) {
				next.duration = duration;
			} else {
				next = new Record(duration, callback);
			}

			// When the current snackbar is alive, it is asked to dismiss with event 4 and next
			// waits for onDismissed. When there is no current snackbar, or its callback has been
			// collected so notifyDismissed returns false, next is shown at once.
			if (current == null || !notifyDismissed(current, 4)) {
				current = null;
				showNext();
			}
		}
	}

	private boolean isCurrent(Callback callback) {
		return current != null && current.matches(callback);
	}

	private boolean isNext(Callback callback) {
		return next != null && next.matches(callback);
	}

	/**
	 * If the promoted callback has already been collected, current becomes null and nothing is
	 * shown, because next was cleared first; no timeout is posted here.
	 */
	private void showNext() {
		if (next != null) {
			current = next;
			next = null;
			Callback callback = current.callback.get();
			if (callback != null) {
				callback.show();
			} else {
				current = null;
			}
		}
	}

	/**
	 * Returns false when the callback has been garbage collected, which lets callers treat that
	 * record as already gone.
	 */
	private boolean notifyDismissed(Record record, int event) {
		Callback callback = record.callback.get();
		if (callback != null) {
			callback.dismiss(event);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case MSG_TIMEOUT:
				handleTimeout((Record) message.obj);
				return true;
		}
		// Any other what value returns false, so the Handler falls back to its own handleMessage.
		return false;
	}

	private void handleTimeout(Record record) {
		synchronized (lock) {
			// The record may have been replaced since the timeout was posted, so it is compared by
			// identity with both slots.
			if (current == record || next == record) {
				notifyDismissed(record, 2);
			}
		}
	}

	/**
	 * Maps duration to a delay in milliseconds: a positive value is used as is, -1 gives 1500, -2
	 * posts nothing, and 0 or any other negative value gives 2750. For example, a duration of 0
	 * times out after 2750 ms.
	 */
	private void scheduleTimeout(Record r) {
		int delay;
		// -2: indefinite duration
		if (r.duration == -2) {
			return; // Don't post a timeout.
		}
		if (r.duration > 0) {
			delay = r.duration;
		} else if (r.duration == -1) { // short duration
			delay = 1500;
		} else {
			delay = 2750;
		}
		// Clearing earlier messages for the same record keeps at most one timeout pending per
		// record.
		handler.removeCallbacksAndMessages(r);
		handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, r), delay);
	}

	private static class Record {
		private final WeakReference<Callback> callback;
		/**
		 * Not final, because show updates the duration of a record that is already current or
		 * next.
		 */
		private int duration;

		Record(int duration, Callback callback) {
			this.callback = new WeakReference<>(callback);
			this.duration = duration;
		}

		boolean matches(Callback callback) {
			// A null argument never matches, and a collected referent returns null from get, so it
			// never equals a non-null callback.
			return callback != null && this.callback.get() == callback;
		}
	}
}
