/*
 * A Runnable that ends an activity when it runs. It keeps a reference to that activity until then.
 */
package app.barcode.decode;

import android.app.Activity;

/**
 * Scheduled by AutoCloseTimer: finishes the activity it was given.
 */
final class ActivityTimeoutTask implements Runnable {

	private final Activity activity;

	ActivityTimeoutTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
