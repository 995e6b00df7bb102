/*
 * Schedules one ActivityTimeoutTask for the given activity to run 300 seconds after construction,
 * or after the latest restartTimer call, on a single daemon scheduler thread. Each restart cancels
 * the pending task before scheduling a new one, so a sequence of restarts leaves one task pending.
 * shutdown cancels the pending task and then shuts the executor down.
 */
package app.barcode.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class AutoCloseTimer {

	// Delay before the close task runs, in seconds
    private static final long DEFAULT_AUTO_CLOSE_TIME_SECONDS = 300L;

    /**
     * Marks the scheduler thread as a daemon so a pending close task does not keep the JVM alive.
     */
    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    }

	private final Activity activity;
	private final ScheduledExecutorService executor;
	/**
	 * Handle to the pending close task, or null when none is scheduled; cancelScheduled resets it
	 * to null.
	 */
	private ScheduledFuture<?> scheduledClose;

	public AutoCloseTimer(Activity activity) {
		this.executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
		this.scheduledClose = null;
		this.activity = activity;

		// Starts the countdown at once, so the first task is due 300 seconds after construction.
		this.restartTimer();
	}

	public void restartTimer() {
		this.cancelScheduled();

		this.scheduledClose = this.executor.schedule(new ActivityTimeoutTask(this.activity), AutoCloseTimer.DEFAULT_AUTO_CLOSE_TIME_SECONDS, TimeUnit.SECONDS);
	}

	public void shutdown() {
		this.cancelScheduled();

		this.executor.shutdown();
	}

	private void cancelScheduled() {
		if (this.scheduledClose != null) {
			// cancel(true) also interrupts the task if it has already started running.
			this.scheduledClose.cancel(true);
			this.scheduledClose = null;
		}
	}

}
