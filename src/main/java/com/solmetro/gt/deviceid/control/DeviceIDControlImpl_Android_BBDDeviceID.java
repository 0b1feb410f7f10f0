/*
 * Obtains the device ID through a small state machine. A stored ID is returned from shared
 * preferences; otherwise other installed provider apps are asked in priority order; otherwise a
 * new ID is generated, stored and broadcast to the providers. Each step runs in an AsyncTask whose
 * onPostExecute either finishes through doDeviceIDCallback or sets the next state and calls
 * processState again, so mState and mProviderCount are shared with the tasks. An ID pushed by
 * another app arrives through updateBroadcastedDeviceID, which stores it and ends in the same
 * callback.
 */
package com.solmetro.gt.deviceid.control;

import android.content.Intent;
import android.os.AsyncTask;

import app.context.ContextHolder;

import com.solmetro.gt.deviceid.algorithm.ProviderObject;
import com.solmetro.gt.deviceid.algorithm.ProviderSelectorAlgorithm;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;
import com.solmetro.gt.deviceid.consumer.DeviceIDConsumer;
import com.solmetro.gt.deviceid.consumer.DeviceIDConsumerListener;
import com.solmetro.gt.deviceid.crypto.DeviceIdGenerator;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.storage.DeviceIDStore;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceIDControlImpl_Android_BBDDeviceID extends
		DeviceIDControlImpl_Android_Base {

	protected static final String TAG = "GTDeviceID::DeviceIDControlImpl::";
	private static final String BROADCAST_ID_ACTION = "com.garrobex.bbd.intent.action.ACTION_ID_BROADCAST";
	private static final String DEVICE_ID_INTENT_OBJECT = "DeviceIDObject";

	/**
	 * Current step, advanced from the tasks' onPostExecute. In STATE_STORED the next request
	 * re-reads storage instead of searching.
	 */
	private DeviceIdState mState;
	/**
	 * Number of providers found by the last search. Zero means there are no other apps to
	 * broadcast a generated ID to.
	 */
	private int mProviderCount;

	private enum DeviceIdState {
		STATE_INIT, STATE_STORED, STATE_SEARCHING, STATE_CALCULATING, STATE_WAITING
	}

	public DeviceIDControlImpl_Android_BBDDeviceID() {
		super();
		setState(DeviceIdState.STATE_INIT);
	};

	/**
	 * Hook for subclasses. When true, no ID is generated and the flow stops in STATE_WAITING.
	 */
	protected boolean canEnterWaitingState() {
		// check whether a registration for the device ID exists
		return DeviceIdGenerator.hasRegisteredForDeviceID();
	}

	@Override
	protected void doObtainDeviceID() {
		// Reset on every request. If mState is still STATE_CALCULATING, for example after an empty
		// generated ID, this run generates again without searching, and the zero count suppresses
		// the broadcast.
		mProviderCount = 0;
		processState();
	}

	private void processState() {

		switch (mState) {
		case STATE_INIT:
			// default state - fall through
		case STATE_STORED: {

			if (mState == DeviceIdState.STATE_INIT) {
				GTLog.DBGPRINTF(16, TAG
						+ "processState() STATE_INIT \n");
			} else {
				GTLog.DBGPRINTF(16, TAG
						+ "processState() STATE_STORED \n");
			}
			// The storage read runs off the main thread, and the task continues the flow from its
			// result.
			new CheckStorageTask(this).execute();
			break;
		}
		case STATE_SEARCHING: {
			GTLog.DBGPRINTF(
					16,
					TAG + "processState() STATE_SEARCHING \n");
			ProviderSelectorAlgorithm algorithm = new ProviderSelectorAlgorithm();
			List<ProviderObject> providers = algorithm
					.getPotentialProviders();
			// Kept for GenerateDeviceIdTask, which broadcasts only when this count is positive.
			mProviderCount = providers.size();
			if (mProviderCount > 0) {
				new SearchProvidersTask(this).execute(providers);
			} else {
				GTLog.DBGPRINTF(
						16,
						TAG
								+ "ProcessState STATE_SEARCHING No other BBD Apps to search for DeviceID \n"
								+ " setState - STATE_CALCULATING \n");
				// With no providers the search is skipped, and the recursive call goes straight to
				// generation.
				setState(DeviceIdState.STATE_CALCULATING);
				processState();
			}
			break;
		}
		case STATE_CALCULATING: {
			// check if interim can enter waiting state. Do not generate DevideID
			// in this case.
			if (canEnterWaitingState()) {
				// No task and no callback start here. Later requests only log in this state until
				// updateBroadcastedDeviceID sets STATE_STORED.
				setState(DeviceIdState.STATE_WAITING);
			} else {
				GTLog.DBGPRINTF(
						16,
						TAG + "processState() STATE_CALCULATING \n");
				new GenerateDeviceIdTask(this).execute();
			}
			break;
		}
		case STATE_WAITING:
			GTLog.DBGPRINTF(16, TAG
					+ "processState() STATE_WAITING \n");
			break;
		default:
			break;
		}
	}

	private void setState(DeviceIdState state) {
		mState = state;
	}

	static class CheckStorageTask extends AsyncTask<Void, Void, String> {

		private DeviceIDControlImpl_Android_BBDDeviceID owner = null;

		public CheckStorageTask(DeviceIDControlImpl_Android_BBDDeviceID owner) {
			this.owner = owner;
		}

		@Override
		protected String doInBackground(Void... params) {
			return new DeviceIDStore().readDeviceIdFromSharedPref();
		}

		@Override
		protected void onPostExecute(String deviceId) {
			super.onPostExecute(deviceId);
			// An empty stored value means nothing was saved, so the search begins.
			if (!deviceId.isEmpty()) {
				GTLog.DBGPRINTF(
						16,
						TAG
								+ "CheckStorageAsyncTask DeviceId Stored \n");
				owner.setState(DeviceIdState.STATE_STORED);
				owner.doDeviceIDCallback(deviceId);

			} else {
				GTLog.DBGPRINTF(
						16,
						TAG
								+ "CheckStorageAsyncTask No DeviceId locally stored processNextState STATE_SEARCHING \n");
				owner.setState(DeviceIdState.STATE_SEARCHING);
				owner.processState();
			}

		}

	}

	static class GenerateDeviceIdTask extends AsyncTask<Void, Void, String> {

		private DeviceIDControlImpl_Android_BBDDeviceID owner = null;

		public GenerateDeviceIdTask(
				DeviceIDControlImpl_Android_BBDDeviceID owner) {
			this.owner = owner;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Calculate BBD DeviceID
			String deviceId;
			GTLog.DBGPRINTF(
					16,
					TAG
							+ "CalculatingDeviceIDAsyncTask DeviceId Generated \n");
			// Generation runs on the background thread; only the ID string is kept.
			deviceId = new DeviceIdGenerator().generateDeviceId()
					.getDeviceId();
			return deviceId;
		}

		@Override
		protected void onPostExecute(String deviceId) {
			super.onPostExecute(deviceId);
			// An empty generated ID ends the run without a callback and leaves mState at
			// STATE_CALCULATING.
			if (!deviceId.isEmpty()) {
				// Save DeviceID value and update status
				String deviceIdStatus = "Generated "
						+ System.currentTimeMillis();
				DeviceIDStore store = new DeviceIDStore();
				// The status string records that this ID was generated here and when.
				store.storeDeviceIdToSharedPref(deviceId, deviceIdStatus);
				owner.setState(DeviceIdState.STATE_STORED);
				if (owner.mProviderCount > 0) {
					// A positive count means other provider apps exist, so they are sent the new
					// ID.
					broadcastDeviceId(deviceId);
				}
				owner.doDeviceIDCallback(deviceId);
			}
		}
		
		private void broadcastDeviceId(String deviceId)
		{
			GTLog.DBGPRINTF(
					16,
					TAG + "sendDeviceIDBroadcast" + deviceId
							+ "\n");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ID_ACTION);
			BBDDeviceIDObject deviceIDObj = new BBDDeviceIDObject(deviceId,
					1001);
			broadcastIntent.putExtra(DEVICE_ID_INTENT_OBJECT, deviceIDObj);
			// sent once to each provider app, so no other installed app can read the ID
			Set<String> packages = new HashSet<String>();
			// The provider list is queried again rather than reused. A package listed twice gets
			// one broadcast because HashSet.add returns false for repeats.
			for (ProviderObject provider : new ProviderSelectorAlgorithm().getPotentialProviders()) {
				if (packages.add(provider.getPackageName())) {
					// Each send copies the template intent, so setPackage on one copy does not
					// carry into the next, and the package makes each broadcast explicit.
					ContextHolder.getInstance().getContext().sendBroadcast(new Intent(broadcastIntent).setPackage(provider.getPackageName()));
				}
			}
		}

	}
	
	static class SearchProvidersTask extends AsyncTask<List<ProviderObject>, Void, Void>
	implements DeviceIDConsumerListener {

		private DeviceIDControlImpl_Android_BBDDeviceID owner = null;
		/**
		 * Set by onResult under the monitor, so the wait loop can tell a real answer from a
		 * timeout or a spurious wakeup.
		 */
		private boolean resultReceived= false;
		/**
		 * Monitor and hand-off slot shared with onResult. While it is null, onResult ignores
		 * calls.
		 */
		private AtomicReference<BBDDeviceIDObject> pendingResult;
		/**
		 * Answer read in onPostExecute. It starts empty and stays empty if no provider returns an
		 * ID.
		 */
		BBDDeviceIDObject result;
		/**
		 * Package that supplied the ID, written into the stored status.
		 */
		private String providerPackage;

		public SearchProvidersTask(DeviceIDControlImpl_Android_BBDDeviceID owner) {
			this.owner = owner;
		}

		@Override
		public Void doInBackground(List<ProviderObject>... providersList) {

			// Only the first varargs element is used: the list passed by processState.
			List<ProviderObject> providers = providersList[0];
			result= new BBDDeviceIDObject("", 0);
			providerPackage="";
			// get the package and service names
			int providerCount = providers.size();
			GTLog
					.DBGPRINTF(
							16,
							TAG + "SearchingProvidersAsyncTask: Number Providers = "
									+ providerCount + "\n");
			
			for (int i = 0; i < providerCount ; i++)
			{
				String packageName = providers.get(i).getPackageName();
				
				// try to avoid itself
				if (packageName.equals(ContextHolder.getInstance().getContext().getPackageName()))
				{
					continue;
				}
				
				String componentName = providers.get(i).getComponentName();
				
				
				GTLog
						.DBGPRINTF(
								16,
								TAG
										+ "SearchingProvidersAsyncTask retrieving DeviceId from  "
										+ packageName + " using Service "
										+ componentName
										+ "\n");

				if (pendingResult == null){
					// Created once and then reused for every later provider unless a failed bind
					// drops it.
					pendingResult = new AtomicReference<BBDDeviceIDObject>(result);
				}
				// Cleared before each request so the wait below waits for a new answer.
				resultReceived=false;
				// start the service on this package name
				boolean idRequested = DeviceIDConsumer.getInstance()
						.requestDeviceId(this, packageName,componentName);
				if ( idRequested ){
					synchronized (pendingResult){
						// Example: with 3 ms left the loop waits 3 ms. When the remaining time
						// reaches 0, Math.max keeps the wait at 1 ms, because wait(0) would block
						// with no timeout. The answer is delivered on the main thread, so this
						// background wait does not block it.
						try{
							// a provider that has not answered within 5 seconds counts as having no ID
							long deadline = System.currentTimeMillis() + 5000;
							while (!resultReceived && System.currentTimeMillis() < deadline) pendingResult.wait(Math.max(1, deadline - System.currentTimeMillis()));
						}catch (InterruptedException e){
							// We can't really do much at this point. 
							GTLog.DBGPRINTF(12, "Error: ID searching is failed");
						}
						// On timeout this is whatever the slot held, which is the empty object.
						result = pendingResult.get();
						
						// Emptied so the next provider starts with no answer.
						pendingResult.set(new BBDDeviceIDObject("", 0));
						// The app has BBD ID, so return
						if(!result.getDeviceId().isEmpty()){
							providerPackage=packageName;
							break;
						}
							
					}
				} else {	
					// A failed bind counts as no ID. Dropping pendingResult makes onResult ignore
					// late calls, and the next iteration creates a fresh slot.
					result = new BBDDeviceIDObject("", 0);
					pendingResult = null;
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			//  set state and generate callback if available 
			
			String deviceId = result.getDeviceId();
			
			// Empty when every provider timed out, failed to bind or returned an empty ID.
			if (!deviceId.isEmpty())
			{
				GTLog
						.DBGPRINTF(
								16,
								TAG
						+ "SearchingProvidersAsyncTask DeviceId Retrieved \n");
				
				// save the storedata 
			
				String deviceIdStatus = this.providerPackage + " "+System.currentTimeMillis();
				DeviceIDStore store = new DeviceIDStore();
				// The status records the providing package and the time.
				store.storeDeviceIdToSharedPref(deviceId, deviceIdStatus);
				
				// mark the device id as stored
				owner.setState(DeviceIdState.STATE_STORED);
				
				// callback function to return the device id value
				owner.doDeviceIDCallback(deviceId);
			}
			else
			{
				GTLog
						.DBGPRINTF(
								16,
								TAG
								+ "SearchingProvidersAsyncTask No DeviceId Retrieved " +
								"processNextState - STATE_CALCULATING \n");
				// no deviceid retrieved, send event to generate deviceid
				owner.setState(DeviceIdState.STATE_CALCULATING);
				// Continues with generation, or with STATE_WAITING when canEnterWaitingState is
				// true.
				owner.processState();
			}
		}

		@Override
		public void onResult(BBDDeviceIDObject deviceIDObj, boolean isError) {
			// Calls arriving while no bind is pending are dropped.
			if (pendingResult != null){
				synchronized (pendingResult) {
					resultReceived=true;
					pendingResult.set(deviceIDObj);
					// Wakes the one background thread waiting in doInBackground.
					pendingResult.notify();
				}
			}
		}
		

	}
	
	@Override
	public void deleteBBDDeviceID() {
		DeviceIDStore store = new DeviceIDStore();
		// Only the stored value is removed and mState is unchanged. A following request in
		// STATE_STORED therefore re-reads storage, finds nothing and searches.
		store.removeDeviceIdFromSharedPref();
	}

	@Override
	public void updateBroadcastedDeviceID(String deviceId, DeviceIDReceiver receiver) {
		GTLog.DBGPRINTF(
				16,
				TAG + "updateBroadcastedDeviceID"
						+ deviceId + "\n");
		if( !deviceId.isEmpty()){
			// if an ID is broadcast, use it
			String deviceIdStatus = "DeviceID Broadcasted "
					+ System.currentTimeMillis();
			DeviceIDStore store = new DeviceIDStore();
			// The status marks the ID as received by broadcast, with the time.
			store.storeDeviceIdToSharedPref(deviceId, deviceIdStatus);

			// mark the device id as stored
			setState(DeviceIdState.STATE_STORED);

			// callback function to return the device id value
			doDeviceIDCallback(deviceId);
		}
		// The receiver is unregistered whether or not the ID was empty, so each registration
		// handles one broadcast.
		ContextHolder.getInstance().getContext().unregisterReceiver(receiver);
	}

	
}
