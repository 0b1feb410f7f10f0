/*
 * Starts a background HandlerThread once and attaches a NativeExecutionHandler to its looper,
 * using the context from ContextHolder. A static flag makes later initialise calls do nothing.
 */
package com.solmetro.gd.utils;

import android.os.HandlerThread;
import android.os.Process;

import app.context.ContextHolder;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;

public class UtilsInitialiser {

	private static boolean initialised = false;

	private static HandlerThread handlerThread;

	private static void startHandlerThread() {
		handlerThread = new HandlerThread("NativeExecutionHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		// getLooper waits until the started thread has a looper; without the start call above it
		// would return null.
		new NativeExecutionHandler(ContextHolder.getInstance().getContext(), handlerThread.getLooper());
	}

	public static void initialise() {
		if (!initialised) {
			startHandlerThread();
			initialised = true;

			GDLog.DBGPRINTF(14, "UtilsInitialiser::initialise() complete\n");

		}
	}

}
