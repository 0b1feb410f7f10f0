/*
 * Singleton that binds to a provider app's service and hands the ID it returns to one listener.
 * requestDeviceId stores the listener, drops any earlier binding and starts an asynchronous bind.
 * The ServiceConnection then calls getDeviceId through the IDeviceIDInterface binder and reports
 * success or failure to the stored listener. Only one listener and one connection are held at a
 * time, so a new request replaces both.
 */
package com.solmetro.gt.deviceid.consumer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.context.ContextHolder;

import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.provider.IDeviceIDInterface;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDConsumer {

	/**
	 * Connection of the latest bind. It is released only when the next request starts.
	 */
	private ServiceConnection mServiceConnection = null;
	private IDeviceIDInterface mDeviceIDService;
	/**
	 * Last ID received. It starts as an empty ID with status 0 and is what the listener gets after
	 * a RemoteException.
	 */
	private BBDDeviceIDObject mDeviceIDObject = new BBDDeviceIDObject("", 0);
	private DeviceIDConsumerListener mDeviceIDConsumerListener;

	private static final String TAG = "GTDeviceID::DeviceIDConsumer::";

	private static DeviceIDConsumer _instance;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized DeviceIDConsumer getInstance() {
		if (_instance == null) {
			_instance = new DeviceIDConsumer();
		}
		return _instance;
	}

	private DeviceIDConsumer() {

	}

	ServiceConnection getServiceConnection() {
		// A new object per bind, so unbindService later receives exactly the connection that was
		// bound.
		return new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				GTLog.DBGPRINTF(
						16,
						TAG
								+ "onServiceConnected \n");
				// Converts the raw binder into the AIDL interface before the remote call.
				mDeviceIDService = IDeviceIDInterface.Stub.asInterface(service);
				try {
					// This remote call runs on the thread that delivers ServiceConnection
					// callbacks, normally the main thread.
					mDeviceIDObject = mDeviceIDService.getDeviceId();
					GTLog.DBGPRINTF(
							16,
							TAG
									+ "onServiceConnected DeviceId :"
									+ mDeviceIDObject.getDeviceId() + " Status : "
									+ mDeviceIDObject.getDeviceIdStatus());
					// return DeviceID.
					mDeviceIDConsumerListener.onResult(mDeviceIDObject, false);
				} catch (RemoteException e) {
					// error obtaining DeviceID. Inform listener.
					GTLog.DBGPRINTF(16, TAG+ "onServiceConnected Exception!!! \n");
					e.printStackTrace();
					// Reports the previously held object with the error flag set, so a failed call
					// still answers the listener.
					mDeviceIDConsumerListener.onResult(mDeviceIDObject, true);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				GTLog.DBGPRINTF(
						16,
						TAG
								+ "onServiceDisconnected \n");
			}
		};
	}

	// returns false if refresh of deviceIdRequest cannot start.
	public boolean requestDeviceId(DeviceIDConsumerListener listener,
			String appName, String servicePath) {

		if (ContextHolder.getInstance().getContext() == null) {
			// Checked before any binding because every step below needs the context.
			throw new RuntimeException("context not set");
		}
		// Retrieve DeviceID from the provided application path and service path
		if (listener != null && appName != null && appName.length() > 0) {
			mDeviceIDConsumerListener = listener;
			Intent idIntent = new Intent();
			idIntent.setClassName(appName, servicePath);
			// get DeviceID using the provided application or service path.
			if (mServiceConnection != null) {
				// Releasing the old connection first avoids two live bindings reporting to the
				// single listener field.
				ContextHolder.getInstance().getContext()
						.unbindService(mServiceConnection);
			}
			mServiceConnection = getServiceConnection();
			GTLog.DBGPRINTF(16, TAG+ "BIND SERVICE to "
					+ appName + "\n");
			if (!ContextHolder.getInstance().getContext()
					.bindService(idIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
				// could not create service.
				GTLog.DBGPRINTF(12,TAG+ "BIND SERVICE to "
								+ appName + " FAILED \n");
				// Cleared so the next request does not try to unbind a connection that was never
				// bound.
				mServiceConnection = null;
				return false;
				
			} else {
				// binding started; the result arrives in onServiceConnected
				GTLog.DBGPRINTF(
						16,
						TAG
								+ " BIND SERVICE to "
								+ appName
								+ " SUCCESS \n");
				return true;
			}
		}
		// A null listener, or a null or empty appName, binds nothing.
		return false;
	}
}
