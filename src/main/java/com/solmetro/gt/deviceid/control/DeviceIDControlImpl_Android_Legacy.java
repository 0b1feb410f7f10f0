/*
 * Reports the platform's ANDROID_ID setting as the device ID. It is read in an AsyncTask and
 * handed to doDeviceIDCallback on the main thread. When isUser0 is true, the reported ID is an
 * empty string instead.
 */
package com.solmetro.gt.deviceid.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.context.ContextHolder;

import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDControlImpl_Android_Legacy extends
		DeviceIDControlImpl_Android_Base
{

	static class LegacyAndroidIdTask extends AsyncTask<Void, Void, String>
	{

		private DeviceIDControlImpl_Android_Legacy owner = null;
		public LegacyAndroidIdTask(DeviceIDControlImpl_Android_Legacy owner)
		{
			this.owner = owner;
		}

		@SuppressLint("HardwareIds")
		private String readAndroidId(Context context)
		{
			// Settings.Secure.getString returns null when the setting is absent.
			return Settings.Secure
						.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String deviceId = null;
			try
			{
				Context context = ContextHolder.getInstance().getContext();
				if(GTSystemUserChecker.isUser0(context))
				{
					// Empty rather than null, so the callback can tell this case from a failure.
					deviceId="";
					GTLog.DBGPRINTF(
							12,
							"initDeviceId " + "User0 deviceID used API level = "
									+ Build.VERSION.SDK_INT
									+ "\n");
				}
				else
				{
					GTLog.DBGPRINTF(
							14,
							"initDeviceId " + "Non User0 deviceID used"
									+ "\n");
					deviceId = readAndroidId(context);
				}
			} catch (Exception e1)
			{
				GTLog.DBGPRINTF(
						12,"DeviceIDControl Error generating ID =" + e1.getMessage() + Log.getStackTraceString(e1)
								+ "\n");
				// Any exception yields null, which reaches the callback unchanged.
				deviceId = null;
			}
			return deviceId;
		}

		@Override
		protected void onPostExecute(String deviceId)
		{
			super.onPostExecute(deviceId);
			// Called once per request whatever the value: ID, empty string or null.
			owner.doDeviceIDCallback(deviceId);
		}
	}

	@Override
	protected void doObtainDeviceID()
	{
		// Each request starts a new task; nothing is stored or cached here.
		new LegacyAndroidIdTask(this).execute();
	}




}
