/*
 * Watches connectivity and reports changes to native code. registerNetworkObserver installs a
 * receiver for connectivity broadcasts and seeds the cached state. Each broadcast posts a message
 * to this handler, which runs on the main looper. handleMessage then re-reads the active network
 * and calls _updateNetworkStatus under NativeExecutionHandler.nativeLock, but only on the first
 * message after creation or when a cached flag differs. The monitor is a lazily created shared
 * instance.
 */
package com.solmetro.gt.ndkproxy.util.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.context.ContextHolder;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.ndkproxy.util.GTUtils;

public final class GTNetworkStateMonitorImpl extends Handler {

	private static final String NETWORK_STATUS = "__NETWORK_STATUS_CHANGED";

	private boolean mNetworkAvailable;
	private BroadcastReceiver mNetworkStateObserver;
	private boolean mIsWifi;
	private boolean mNetworkConnected;
	private static GTNetworkStateMonitorImpl mInstance;
	private static final String TAG = GTNetworkStateMonitorImpl.class.getSimpleName();
	/**
	 * Forces the first handled message through to native code even if registerNetworkObserver
	 * already seeded the cache with identical values, which would otherwise suppress it.
	 */
	private static boolean mFirstRun;

	private GTNetworkStateMonitorImpl(Looper looper) {
		super(looper);
		GTLog.DBGPRINTF(16, TAG, "GTNetworkStateMonitorImpl( )\n");
		// Starts as true, so isNetworkAvailable reports available until registerNetworkObserver
		// reads the real state.
		mNetworkAvailable = true;
		_initialize();
	}

	/**
	 * Builds the instance on the main looper only on the first call, and only then arms mFirstRun.
	 * Later calls return the same object unchanged.
	 */
	public static GTNetworkStateMonitorImpl createInstance() {
		if (mInstance == null) {
			mInstance = new GTNetworkStateMonitorImpl(Looper.getMainLooper());
			mFirstRun = true;
		}
		return mInstance;
	}

	private Message createNetworkStateMessage() {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putBoolean(NETWORK_STATUS, true);
		msg.setData(data);
		return msg;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void handleMessage(Message msg) {
		boolean isAvailable = false;
		boolean isWifi = false;
		boolean isConnected = false;
		
	    final ConnectivityManager connectivityManager = (ConnectivityManager)ContextHolder.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    // With no active network, for example in airplane mode, all three flags stay false and are
	    // compared as (false, false, false).
	    if(activeNetwork != null){
	    	isConnected = activeNetwork.isConnected();
	    	isWifi = "WIFI".equals(activeNetwork.getTypeName());
	    	isAvailable = activeNetwork.isAvailable();
	    }

		// Example: with a cached (available, wifi, connected) of (true, true, true), a switch to
		// mobile gives isWifi false, so the cache updates and native code is notified once. A
		// repeated broadcast with the same values is dropped.
		if (mFirstRun || mNetworkAvailable != isAvailable || mIsWifi != isWifi || mNetworkConnected != isConnected) {

			mFirstRun = false;
			mNetworkAvailable = isAvailable;
			mIsWifi = isWifi;
			mNetworkConnected = isConnected;

			GTLog.DBGPRINTF(16, TAG, "GTNetworkStateMonitorImpl handleMessage isConnected =" + isConnected
					+ " isWifi = " + isWifi + " isAvailable = " + isAvailable);

			// The native update shares a lock with other native work, so the two do not run
			// concurrently.
			synchronized(NativeExecutionHandler.nativeLock) {
				_updateNetworkStatus(isConnected,isWifi,isAvailable);
			}
		}
	}

	public boolean isNetworkAvailable() {
		GTLog.DBGPRINTF(16, TAG, "GTNetworkStateMonitorImpl isNetworkAvailable() ret=" + mNetworkAvailable);
		return mNetworkAvailable;
	}

	@SuppressLint("MissingPermission")
	public void registerNetworkObserver() {
		GTLog.DBGPRINTF(16, TAG, "GTNetworkStateMonitorImpl registerNetworkObserver()\n");

		mNetworkStateObserver = new NetworkStateReceiver();
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system or this app.
		GTUtils.registerReceiver(mNetworkStateObserver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
				Context.RECEIVER_NOT_EXPORTED);		
		// Seeds the cache synchronously, so isNetworkAvailable is accurate before any broadcast is
		// handled. This path does not notify native code.
		final ConnectivityManager connectivityManager = (ConnectivityManager)ContextHolder.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    if(activeNetwork != null){
			mNetworkAvailable = activeNetwork.isAvailable();	    	
	    	mIsWifi = "WIFI".equals(activeNetwork.getTypeName());
	    	mNetworkConnected = activeNetwork.isConnected();
	    }
	    else {
			mNetworkAvailable = false;
	    	mIsWifi = false;
	    	mNetworkConnected = false;
	    }		
	}

	public void removeNetworkObserver() {
		GTLog.DBGPRINTF(16, TAG, "GTNetworkStateMonitorImpl removeNetworkObserver()\n");
		// Must follow registerNetworkObserver, because it unregisters the receiver stored there.
		ContextHolder.getInstance().getContext().unregisterReceiver(mNetworkStateObserver);
		mNetworkStateObserver = null;
	}

	private native void _initialize();

	private native void _updateNetworkStatus(boolean isConnected, boolean isWifi, boolean isAvailable);

	class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			GTLog.DBGPRINTF(16, TAG, "GTNetworkStateMonitorImpl.onReceive\n");
			// The message is queued to this main-looper handler, so handleMessage runs after
			// onReceive returns and re-queries connectivity itself.
			sendMessage(createNetworkStateMessage());
		}
	}
}
