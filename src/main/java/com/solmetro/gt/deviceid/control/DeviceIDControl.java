/*
 * Process-wide entry point that forwards deletion, ID requests and broadcast ID updates to one
 * implementation, created together with the first instance.
 */
package com.solmetro.gt.deviceid.control;

import android.os.Build;

import app.context.ContextHolder;

import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDControl implements DeviceIDControlInterface {
	/**
	 * Target of all three delegating methods; fixed in the constructor.
	 */
	private DeviceIDControlInterface mImpl;
	private static DeviceIDControl _instance = null;
	public static final String TAG = "GTDeviceID::DeviceIDControl::";

	/**
	 * Created lazily on the first call. The constructor reads the context from ContextHolder, so
	 * the context must already be set.
	 */
	public static DeviceIDControl getInstance() {
		if (_instance == null) {
			_instance = new DeviceIDControl();
		}
		return _instance;
	}

	private DeviceIDControl() {

		// Set Implementation based on user and API level
		boolean isUser0 = GTSystemUserChecker.isUser0(ContextHolder.getInstance().getContext());
		int apiLevel = Build.VERSION.SDK_INT;
		// The isUser0 and API level values are logged here and also drive the branch below.
		GTLog.DBGPRINTF(
				14,
				TAG
						+ "isUser0 ="
						+ isUser0
						+ " API level = "
						+ apiLevel
						+ "\n");

		if (!isUser0 && apiLevel < Build.VERSION_CODES.O) {
			// use legacy deviceID
			GTLog.DBGPRINTF(
					14,
					TAG
							+ "DeviceIDControlImpl_Android_Legacy()\n");
			mImpl = new DeviceIDControlImpl_Android_Legacy();
		}
		// the BBD DeviceID implementation is finally used in every case
		GTLog.DBGPRINTF(
				14,
				TAG
						+ "DeviceIDControlImpl_Android_BBDDeviceID()\n");
		mImpl = new DeviceIDControlImpl_Android_BBDDeviceID();
	}

	@Override
	public void deleteBBDDeviceID() {
		// Each interface method goes straight to mImpl with no checks of its own.
		mImpl.deleteBBDDeviceID();
	}

	@Override
	public void triggerObtainDeviceID(BBDDeviceIDCallback callback) {
		mImpl.triggerObtainDeviceID(callback);

	}

	@Override
	public void updateBroadcastedDeviceID(String deviceId, DeviceIDReceiver receiver) {
		mImpl.updateBroadcastedDeviceID(deviceId, receiver);
	}
}
