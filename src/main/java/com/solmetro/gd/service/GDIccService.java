/*
 * Service that accepts an intent only when its action is the ICC command action, it carries data,
 * and that data maps to a command type; it then hands the intent to the ICC state manager. onBind
 * runs the same check on the bind intent before returning the parent's binder.
 */
package com.solmetro.gd.service;

import android.content.Intent;
import android.os.IBinder;

import blackberry.intune.appkineticsbridgelibrary.icc.BBDICCStateManager;

import com.solmetro.gt.deviceid.provider.GTDeviceIDProviderService;

import icc.IccIntents;
import icc.IccManagerFactory;
import icc.MessageType;

public class GDIccService extends GTDeviceIDProviderService {

	public GDIccService() {
		super("GD ICC Handler Service");
		IccManagerFactory.getInstance(null);
	}
	
	public static boolean isIccIntent(Intent intent) {
		return (intent != null &&
				"com.solmetro.gd.intent.action.ACTION_ICC_COMMAND".equalsIgnoreCase(intent.getAction()) &&
				intent.getData() != null &&
				getIccCommand(intent) != null);
	}
	
	/**
	 * The intent must not be null; isIccIntent checks for null and for missing data before calling
	 * here.
	 */
	public static MessageType getIccCommand(Intent intent) {
		return IccIntents.getIccCommandType(intent.getData());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The bind intent is processed here too, so a command can arrive through binding as well
		// as through onHandleIntent.
		onHandleIntent(intent);
		return super.onBind(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (!isIccIntent(intent)){
			return;
		}
		
		BBDICCStateManager.getInstance().processIccIntent(intent);
	}

}
