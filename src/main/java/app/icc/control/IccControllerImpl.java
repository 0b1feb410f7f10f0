package app.icc.control;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

import app.activation.IccTarget;
import app.activation.SecureTokenStore;
import app.lifecycle.monitor.ForegroundChecker;
import app.zenbedex.ZenbeDexManager;
import icc.FeatureFlags;
import icc.GeneralIccException;
import icc.ForegroundCallback;
import icc.IccConnection;
import icc.IccConnector;
import icc.IccIntents;
import icc.IccController;
import icc.IccManagerState;
import icc.MessageType;
import icc.RequestParams;
import icc.SessionCallbacks;
import icc.StateListener;
import icc.StatusCallback;
import icc.TargetResultListener;
import icc.sidechannel.SideChannelSignallingImpl;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation for the ICC API pattern.
 *
 */
public final class IccControllerImpl implements IccController,IccRequestQueue,SecureTokenStore,TargetResultListener,StatusCallback {
	private static final String TAG = "ICCControllerImpl";

	/**
	 * The singleton icc manager.
	 */
	private IccManager iccManager = null;

	/**
	 * Inter-device manager.
	 */
	private ZenbeDexManager zenbeDexManager = null;

	/**
	 * TRUE if the request queue is locked for pending processing.
	 */
	private boolean queueLocked = false;

	/**
	 * Receives the manager once it is ready.
	 */
	private static ApiClientManagerBinding apiClientBinding;
	
	/**
	 * Receives the manager once it is ready.
	 */
	private static CertPropsManagerBinding certPropsBinding;

	/**
	 * Receives the manager once it is ready.
	 */
	private ComplianceManagerBinding complianceBinding;

	/**
	 * Receives the manager once it is ready.
	 */
	private CsrManagerBinding csrBinding;

	/**
	 * Receives the manager once it is ready.
	 */
	private DeviceIdManagerBinding deviceIdBinding;
	
	/**
	 * Certificate signing request client.
	 */
	private CsrClientImpl csrClient = null;

	/**
	 * Delegate for redirecting API.
	 */
	private IccConnection clientApi = null;
	
	/**
	 * Delegate for redirecting API.
	 */
	private SessionCallbacks listenerApi = null;

	/**
	 * Only access when accessing IccManager singleton.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Only access when accessing IccManager singleton.
	 */
	private Condition managerReadyCondition = lock.newCondition();

	/**
	 * Only access when accessing IccManager singleton.
	 */
	private Condition zenbeDexReadyCondition = lock.newCondition();

	/**
	 * TRUE when the singleton manager is ready for use.
	 */
	private boolean managerReady = false;
	
	/**
	 * The container host.
	 */
	private ForegroundCallback containerHost;
	/**
	 * Queued information.
	 *
	 */
	class QueuedIntent {
		public Intent intent;
		public FeatureFlags containerState;
		public ComponentName name;
	}

	/**
	 * All intents that come from ICC should be listed in here for queuing.
	 */
	private LinkedHashMap<String,QueuedIntent> requestQueue;

	/**
	 * Set of regular listeners.
	 */
	private Set<StateListener> stateListeners;

	/**
	 * Holds the current state value when manager is not ready.
	 */
	private IccManagerState stateHolder;

	/**
	 * Last processed request.
	 */
	private int lastIntentHash;

	private SideChannelSignallingImpl sideChannelService = null;

	private String authDelegate = null;

	/**
	 * Feature-set token received from the auth delegate, handed to peers this app authorizes.
	 */
	private volatile String featureSetToken;

	/**
	 * Receives the manager once it is ready.
	 */
	private IccReadyHandler readyHandler;
	
	/**
	 * Receives the manager once it is ready.
	 */
	private IccReadyCallback readyCallback;
	
	/**
	 * Runs on its own thread, so a slow IccManager.createInstance never blocks the constructor.
	 * The result goes straight to onServiceReady, which wakes every caller blocked in
	 * waitForIccManager.
	 */
	class IccManagerCreateTask implements Runnable {

		public IccManagerCreateTask() {
		}

		@Override
		public void run() {
			GTLog.DBGPRINTF(16,TAG, " IccManagerCreateTask().run() IN\n");

			IccManager manager = IccManager.createInstance(containerHost);

			GTLog.DBGPRINTF(16,TAG, " IccManagerCreateTask().run() IccManager.getInstance() returned\n");

			onServiceReady(manager);

			GTLog.DBGPRINTF(16,TAG, " IccManagerCreateTask().run() OUT\n");
		}
	};
	
	/**
	 * API import for the container.
	 *
	 * @param host - Interface that grants access to the container.
	 */
	public IccControllerImpl(final ForegroundCallback host) {
		this(host, null);
	}

	/**
	 * True only when the intent parses and carries an "authorize" extra equal to Boolean true. A
	 * missing extra or an intent that does not parse gives false.
	 */
	private boolean isAuthorized(Intent i) {
		Boolean auth = null;
		RequestParams r = IccIntents.parseReceivedIntent(i,null);
		if(r!=null) {
			auth = (Boolean)r.extras.get("authorize");
		}
		return auth!=null?auth.booleanValue():false;
	}

	/**
	 * See if both intents are the same authorization request.
	 *
	 * @param a - intent 1.
	 * @param b - intent 2
	 * @return TRUE if both are matching authorization requests.
	 */
	public static boolean isDuplicateAuthRequest(Intent a, Intent b) {
		// Both intents must match on destination, message type and protocol version, with
		// "authorize" true and a non-null "serverPublic" on each side. The two serverPublic values
		// are not compared with each other.
		RequestParams r1 = IccIntents.parseReceivedIntent(a,null);
		RequestParams r2 = IccIntents.parseReceivedIntent(b,null);
		
		return r1.destination.equals(r2.destination) &&
			r1.messageType.equals(r2.messageType) &&
			r1.protocolVersion.equals(r2.protocolVersion) &&
			r1.extras.containsKey("serverPublic") &&
			r2.extras.containsKey("serverPublic") &&
			r1.extras.containsKey("authorize") &&
			r2.extras.containsKey("authorize") &&
			r1.extras.get("authorize").equals(Boolean.TRUE) &&
			r2.extras.get("authorize").equals(Boolean.TRUE) &&
			r1.extras.get("serverPublic")!=null &&
			r2.extras.get("serverPublic")!=null;
	}
	
	/**
	 * Execute a previously queued intents for processing.
	 */
	private void processQueuedIntents() {
		// Drains the queue in insertion order and removes each entry only after the manager has
		// taken it. If processIncomingIntent throws, that entry and the ones after it stay queued.
		// Expects iccManager to be set.
		Iterator<Map.Entry<String,QueuedIntent>> iter = requestQueue.entrySet().iterator();
		while(iter.hasNext()) {
			QueuedIntent queued = iter.next().getValue();

			GTLog.DBGPRINTF(16,TAG, " processIccRequestQueue() processing queued intent: " + queued.toString() + "\n");
			
			iccManager.processIncomingIntent(queued.intent,queued.containerState,queued.name);
			iter.remove();
		}
	}

	/**
	 * Blocks until the IccManager is created.
	 */
	private void waitForIccManager() {
		GTLog.DBGPRINTF(16,TAG, "waitFor() _iccMan IN\n");

		lock.lock();
		try {
			// The loop re-checks after every wake, so a spurious wakeup goes back to waiting. An
			// interrupt does not end the wait; the thread stays interrupted afterwards.
			while (iccManager == null) {
				GTLog.DBGPRINTF(16,TAG, "waitFor waiting _iccMan\n");
				managerReadyCondition.awaitUninterruptibly();
			}
		} finally {
			lock.unlock();
		}

		GTLog.DBGPRINTF(16,TAG, "waitFor() _iccMan OUT\n");
	}

	/**
	 * Blocks until the inter-device manager is available.
	 */
	private void waitForZenbeDexManager() {
		GTLog.DBGPRINTF(16,TAG, "waitFor() _zenbeDexMan IN\n");

		lock.lock();
		try {
			// zenbeDexManager is assigned only in the last fallback branch of onServiceReady.
			// When any hook or ready handler is set, this keeps waiting.
			while (zenbeDexManager == null) {
				GTLog.DBGPRINTF(16,TAG, "waitFor waiting _zenbeDexMan\n");
				zenbeDexReadyCondition.awaitUninterruptibly();
			}
		} finally {
			lock.unlock();
		}

		GTLog.DBGPRINTF(16,TAG, "waitFor() _zenbeDexMan OUT\n");
	}
	
	/**
	 * API import for the container.
	 *
	 * @param host - Interface that grants access to the container.
	 */
	public IccControllerImpl(final ForegroundCallback host,final Activity context) {
		GTLog.DBGPRINTF(16,TAG, " ICCControllerImpl() IN\n");

		containerHost = host;
		// Activities are watched from now on, for the foreground checks before each send.
		ForegroundChecker.getInstance();
		// One entry per caller key. Putting an existing key replaces the value but keeps its
		// original place in the replay order.
		requestQueue = new LinkedHashMap<String,QueuedIntent>();
		stateListeners = new HashSet<StateListener>();

		stateHolder = new IccManagerState();
		this.stateHolder.setState(0);

		GTLog.DBGPRINTF(16,TAG, " ICCControllerImpl() starting creator thread...\n");
		// Callers that need the manager before this thread finishes block in waitForIccManager or
		// waitForZenbeDexManager.
		new Thread(new IccManagerCreateTask()).start();
		GTLog.DBGPRINTF(16,TAG, " ICCControllerImpl() OUT\n");
	}

	@Override
	public synchronized void processQueue() {
		GTLog.DBGPRINTF(16,TAG, "processQueue() Queue IN\n");
		processQueuedIntents();
		GTLog.DBGPRINTF(16,TAG, "processQueue() Queue OUT\n");
	}

	@Override
	public synchronized boolean isIccRequestQueueEmpty() {
		boolean empty = false;

		GTLog.DBGPRINTF(16,TAG, "isIccRequestQueueEmpty() IN\n");
		int qsize = this.requestQueue.size();

		GTLog.DBGPRINTF(16,TAG, "isIccRequestQueueEmpty() Queue size =" + qsize + "\n");
		empty = qsize==0;

		GTLog.DBGPRINTF(16,TAG, "isIccRequestQueueEmpty() OUT\n");
		return empty;
	}

	@Override
	public synchronized void processPendingRequests() {
		GTLog.DBGPRINTF(16,TAG, " processPendingRequests() IN\n");

		// The lock is cleared even when replay is put off. In states 2 and 3 the queue stays as it
		// is until a later processQueue or processPendingRequests call.
		this.queueLocked = false;
		IccManagerState s = this.getIccManagerState();
		if(s.getState()==2 || s.getState()==3) {
			GTLog.DBGPRINTF(16,TAG, "+ processPendingRequests() IccMan still processing ICC so defer pending processing\n");
		}
		else {
			GTLog.DBGPRINTF(16,TAG, "+ processPendingRequests() IccMan not procesing ICC so process queue immidiately\n");		
			processQueuedIntents();
		}
		GTLog.DBGPRINTF(16,TAG, "- processPendingRequests()\n");
		GTLog.DBGPRINTF(16,TAG, " processPendingRequests() OUT\n");			
	}

	/**
	 * Blocks until both managers exist. The delegate is built once and reused.
	 */
	@Override
	public IccConnection getSession() {
		waitForIccManager();
		waitForZenbeDexManager();
		if(clientApi==null) {
			clientApi = new IccClientDelegate(iccManager,zenbeDexManager);
		}
		return clientApi;
	}

	@Override
	public void removeStateListener(StateListener sl) {
		// Before the manager is ready this does nothing, so a listener added earlier stays pending
		// and is still registered in onServiceReady.
		if(managerReady) {
			iccManager.removeIccManagerStateListener(sl);
		}
	}

	@Override
	public synchronized boolean shouldForward(Intent i, boolean containerReady, ComponentName name) {
		FeatureFlags containerState = new FeatureFlags();
		containerState.setReady(containerReady);

		return this.onReceivedIntent(i,containerState,name);
	}

	@Override
	public synchronized void addStateListener(StateListener sl) {
		if(managerReady) {
			iccManager.addIccManagerStateListener(sl);
		}
		else {
			this.stateListeners.add(sl);
		}
	}

	@Override
	public synchronized void queueIntent(Intent i, ComponentName cn) {
		GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() queing for later processing\n");

		QueuedIntent v = null;
		
		String cc = null;
		// The key is everything before the last "/". For a name whose toString is
		// "ComponentInfo{com.example.app/com.example.app.Main}", the key is
		// "ComponentInfo{com.example.app". Without a name, the "android.intent.extra.CC" extra is
		// used as the key.
		String cns = cn==null?null:cn.toString();
		cc = cns==null?i.getExtras().getString("android.intent.extra.CC"):cns.substring(0,cns.lastIndexOf("/"));
	
		// containerState is left null for intents queued this way.
		v = new QueuedIntent();
		v.intent = i;
		v.name = cn;

		requestQueue.put(cc,v);
	}

	@Override
	public synchronized IccConnector getConnector() {
		GTLog.DBGPRINTF(16,TAG, " getCertificateSigningRequestClient() IN\n");

		// Created lazily. If the manager is not ready yet, onServiceReady passes it in later, but
		// only when no attach hook is set.
		if (this.csrClient == null) {
			this.csrClient = new CsrClientImpl();
			if(this.iccManager!=null) {
				this.csrClient.setIccManager(this.iccManager);
			}
		}

		GTLog.DBGPRINTF(16,TAG, " getCertificateSigningRequestClient() OUT\n");

		return this.csrClient;
	}

	@Override
	public boolean isTrusted(String name) {
		this.waitForIccManager();
		// sideChannelService is assigned under the lock before the ready signal, so it is set once
		// the wait ends normally.
		return sideChannelService.resolveTarget(name).isFound();
	}

	@Override
	public synchronized boolean isRequestQueueLocked() {
		GTLog.DBGPRINTF(16,TAG, "isIccRequestQueueLocked() - queue locked = " + queueLocked + "\n");
		return this.queueLocked;
	}

	@Override
	public SessionCallbacks getCallbacks() {
		waitForIccManager();
		waitForZenbeDexManager();
		if(listenerApi==null) {
			listenerApi = new IccListenerDelegate(iccManager,zenbeDexManager);
		}
		return listenerApi;
	}

	/**
	 * Return the current value holder based on the state of the manager.
	 */
	public IccManagerState getIccManagerState() {
		if(managerReady) {
			return iccManager.getIccManagerState();
		}
		else {
			return this.stateHolder;
		}
	}

	/**
	 * Implementation of onReceivedIntent.
	 *
	 * @return TRUE if request was processed.
	 */
	public synchronized boolean onReceivedIntent(Intent intent,FeatureFlags containerState, ComponentName name) {
		GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() IN\n");
		boolean processed = false;
		boolean deferred = false;
		MessageType iccCommandType = null;
		boolean hasAuthRequest = false;
		boolean hasStreamPush = false;
		int state = 1;

		if(containerState==null) {
			containerState = new FeatureFlags();	
			GTLog.DBGPRINTF(13,TAG, " onReceivedIntent() - containerState is null\n");
		}

		// Only the previous intent object is remembered. The same object arriving twice in a row
		// returns true without reprocessing, while a repeat separated by another intent is handled
		// again.
		int messageHash = System.identityHashCode(intent);
		if(this.lastIntentHash==messageHash) {
			GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() - previously processed intent\n");
			GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() OUT 1\n");
			return true;
		}
		else {
			GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() - new intent\n");
			lastIntentHash= messageHash;

			String cns = name==null?null:name.toString();
			String cc = cns==null?intent.getExtras().getString("android.intent.extra.CC"):cns.substring(0,cns.lastIndexOf("/"));
			
			if(IccIntents.isIccScheme(intent)) {
				iccCommandType = IccIntents.getIccCommandType(intent.getData());
				if(iccCommandType==MessageType.CON_REQ) {
					hasAuthRequest = this.isAuthorized(intent);
				}
			}

			hasStreamPush = iccCommandType==MessageType.STREAM_PUSH;

			// Reads as (CON_REQ without authorize) or STREAM_PUSH.
			boolean checkContainer = iccCommandType==MessageType.CON_REQ && !hasAuthRequest || hasStreamPush;

			// By default a message is deferred only when an earlier one has already locked the
			// queue.
			deferred = queueLocked;

			// These message types always bypass the lock and are handled at once, even while the
			// queue is locked.
			if(EnumSet.of(MessageType.ACT_REQ, 				
					MessageType.CSR_REQ, 
					MessageType.CSR_RESP, 
					MessageType.REAUTH_REQ,
					MessageType.REAUTH_RESP)
					.contains(iccCommandType)) {
				deferred = false;
			}
			else if(checkContainer && IccManager.getErrorForContainerState(containerState)!=0) {
				deferred = false;
			}					
			else if(containerState.isReady()) {
				queueLocked = true;
				deferred = true;
			}

			// Overrides every branch above: an authorize request from a container that is not
			// allowed is never deferred.
			if(iccCommandType==MessageType.CON_REQ && hasAuthRequest && !containerState.isActivated()) {
				GTLog.DBGPRINTF(14,TAG, " onReceivedIntent() Not provisioned and send errror for auth req. \n");
				deferred = false;
			}
			
			if(deferred) {
				GTLog.DBGPRINTF(14,TAG, " onReceivedIntent() saving for later processing because of lock\n");

				if(!containerState.isReady()) {
					GTLog.DBGPRINTF(13,TAG, " onReceivedIntent() Intent being queued but GD is not locked\n");
				}
				QueuedIntent v = new QueuedIntent ();
				// The queued copy carries the "ICC_Intent_Queued" marker, and the caller's intent
				// is left unchanged.
				Intent copy = new Intent(intent);
				copy.putExtra("ICC_Intent_Queued", true);
				v.intent = copy;
				v.containerState = containerState; // a snap shot now.
				v.name = name;

				//is the request already queued
				QueuedIntent cached = requestQueue.put(cc,v);
				GTLog.DBGPRINTF(14,TAG, " New ICC Queue Size = " + requestQueue.size() + "\n");

				if(cached==null) {
					processed = true;
				}
				else if(cached!=null) {
					GTLog.DBGPRINTF(16,TAG, "onReceivedIntent() already saved\n");

					Intent inCached = cached.intent;
					MessageType cachedType = IccIntents.getIccCommandType(inCached.getData());				

					// For a duplicate authorize request, remove then put moves the new entry to
					// the end of the replay order and reports it as queued. Any other replacement
					// still keeps the new entry but returns false.
					if(iccCommandType == MessageType.CON_REQ && cachedType==iccCommandType && 
							IccControllerImpl.isDuplicateAuthRequest(inCached,v.intent)) {
						cached = requestQueue.remove(cc);
						if(cached==null) {
							GTLog.DBGPRINTF(12,TAG, "onReceivedIntent() could not save as pre-exists\n");
							processed = false;
						}
						else {
							cached = requestQueue.put(cc,v);
							if(cached==null) {
								GTLog.DBGPRINTF(16,TAG, "onReceivedIntent() saved for later\n");
								processed = true;
							}
							else {
								GTLog.DBGPRINTF(12,TAG, "onReceivedIntent() could not save\n");
								processed = false;
							}
						}
					}
					else {
						processed = false;						
					}
				}
			}
			//
			// manager not ready yet - queue until it is.
			//
			else if(!this.managerReady) {
				GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() saving for later processing\n");
				QueuedIntent v = new QueuedIntent ();
				v.intent = intent;
				v.name = name;
				v.containerState = containerState; //snap shot now.

				requestQueue.put(cc,v);
				processed = true;
			}
			//
			// process request - do service exchange (as needed).			
			//
			else {
				GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() processing right away\n");

				// Handled immediately, and false is returned.
				iccManager.processIncomingIntent(intent,containerState,name);
				processed = false;
			}

			// Only queued messages update the state. Message types without a case keep state 1.
			if(processed) {
				if(iccCommandType==MessageType.FRONT) {
					state = 6;
				}
				else if (iccCommandType==MessageType.STREAM_PUSH) {
					state = 7;
				}
				else if (iccCommandType==MessageType.CON_REQ){
					state = hasAuthRequest?8:9;
				}
				
				if(this.managerReady) {
					iccManager.setIccManagerState(state);
				}
				else {
					// Before the manager exists, pending listeners are notified directly with the
					// local holder.
					stateHolder.setState(state);
					Iterator<StateListener> iter = this.stateListeners.iterator();
					while(iter.hasNext()) {
						StateListener sl = iter.next();
						sl.onStateUpdate(stateHolder);
					}
				}
			}			
		}
		GTLog.DBGPRINTF(16,TAG, " onReceivedIntent() OUT res="+processed+"\n");
		return processed;
	}

	@Override
	public void setToken(String token) {
		featureSetToken = token;
	}

	@Override
	public String getToken() {
		return featureSetToken;
	}

	/**
	 * Result of each side-channel send: 1 sent, 6 sent but possibly failed, anything else failed.
	 */
	@Override
	public void onTargetResult(IccTarget target, int result) {
		GTLog.DBGPRINTF(result == 1 ? 16 : 13, TAG, "onTargetResult() " + target.getFullName() + " result=" + result + "\n");
	}

	/**
	 * Result of an activation delegation (ACT_RESP): code, provision id, pin, enrolment address,
	 * peer, sender, success. This app activates through CSR delegation and sends no ACT_REQ, so a
	 * result is only logged; the engine drops the peer's connection afterwards.
	 */
	@Override
	public void onOperationResult(int code, String provId, String pin, String enrolAddress, String application,
			String sender, boolean success) {
		GTLog.DBGPRINTF(success ? 14 : 13, TAG, "onOperationResult() " + application + " code=" + code + " success=" + success + "\n");
	}

	/**
	 * Responses that arrive before the manager is ready are dropped, not queued.
	 */
	public synchronized void onReceivedIntentResponse(Intent intent, ComponentName name) {
		GTLog.DBGPRINTF(16,TAG, " onReceivedIntentResponse() IN\n");
		if(this.managerReady) {
			iccManager.processIncomingIntent(intent,name);
		}
		GTLog.DBGPRINTF(16,TAG, " onReceivedIntentResponse() OUT\n");		
	}	
	
	/**
	 * Called once the icc manager has been created.
	 */
	public void onServiceReady(IccManager man) {
		// Holds both the monitor and the lock, so threads woken by signalAll resume only after the
		// unlock in finally.
		synchronized(this) {
			GTLog.DBGPRINTF(16,TAG, "serviceReady() IN\n");
				this.lock.lock();
				try {
					this.iccManager = man;
					this.iccManager.registerCurrentAuthDelegate(this.authDelegate);
					this.iccManager.setIccRequestQueue(this);
					this.managerReady = true;
					this.sideChannelService = new SideChannelSignallingImpl();
					this.managerReadyCondition.signalAll();
					
					this.iccManager.setSideChannelService(this.sideChannelService);
					this.iccManager.setFeatureSetBridge(this);
					try {
						this.iccManager.setOnSideChannelDataSentListener(this);
						this.iccManager.setActivationDelegationClientListener(this);
					} catch (GeneralIccException e) {
						GTLog.DBGPRINTF(12,TAG, "serviceReady() side channel or activation listener already set\n");
					}
					// Pending listeners move to the manager. The saved state is replayed, and then
					// the holder is reset to 0.
					Iterator<StateListener> iter = this.stateListeners.iterator();
					while(iter.hasNext()) {
						StateListener sl = iter.next();
						this.iccManager.addIccManagerStateListener(sl);
					}
					this.stateListeners.clear();
					this.iccManager.setIccManagerState(this.stateHolder.getState());
					this.stateHolder.setState(0);
					
					// Only the first non-null hook receives the manager. CSR wiring, the ready
					// handlers and inter-device setup run only when no hook is set.
					if(apiClientBinding!=null) {
						apiClientBinding.attach(iccManager);
					}
					else if(certPropsBinding!=null) {
						this.certPropsBinding.attach(this.iccManager);
					}
					else if(this.complianceBinding!=null) {
						this.complianceBinding.attach(this.iccManager);
					}
					else if(this.csrBinding!=null) {
						this.csrBinding.attach(this.iccManager);
					}	
					else if(this.deviceIdBinding!=null) {
						this.deviceIdBinding.attach(this.iccManager);
					}	
					else {
						if(this.csrClient!=null) {
							this.csrClient.setIccManager(this.iccManager);
						}
						if(this.readyHandler!=null) {
							this.readyHandler.onReady(this.iccManager);
						}
						else if(this.readyCallback!=null) {
							this.readyCallback.onReady(this.iccManager);
						}
						else {
							zenbeDexManager = ZenbeDexManager.getInstance();
							
							// Register the ZenbeDexManager as a GDWearZenbeDexConnection
							this.iccManager.setGDWearZenbeDexManager(zenbeDexManager);
							zenbeDexManager.setupZenbeDexManager(iccManager,sideChannelService);
							this.zenbeDexReadyCondition.signalAll();
						}
					}

					IccActivity.setController(this);
					
					// A queue locked by an active-container deferral is not replayed here.
					if(!queueLocked) {
						this.processPendingRequests();
					}
					else {
						GTLog.DBGPRINTF(16,TAG, " serviceReady() - queue is locked. size="+this.requestQueue.size() + "\n");
					}
				}
				finally{
					this.lock.unlock();
				}
			GTLog.DBGPRINTF(16,TAG, "serviceReady() OUT\n");
		}
	}
}
