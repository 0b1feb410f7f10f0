package app.icc.control;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Provides functionality for ICC request queue operation.
 *
 */
public interface IccRequestQueue {
	/**
	 * Lets the manager check, drain and add to the controller's pending intents.
	 */
	void processQueue();
	boolean isIccRequestQueueEmpty();
	void queueIntent(Intent i, ComponentName n);
	boolean isRequestQueueLocked() ;
}
