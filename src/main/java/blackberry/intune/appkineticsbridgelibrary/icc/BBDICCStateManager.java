/*
 * Acts as a single shared gatekeeper for incoming ICC intents, registering itself as a state
 * listener on the ICC controller and starting in a suspended state. processIccIntent reads the
 * command type and protocol version from the intent URI. It answers FRONT commands of version 2.5
 * or later, either right away or once the app enters the foreground. It then asks the controller
 * whether to forward the intent, passing the suspended flag. onReady clears that flag and has the
 * controller process queued requests; until then, a CON_REQ schedules a forced move to the
 * foreground.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import blackberry.intune.appkineticsbridgelibrary.backgrounddetection.BBDBackgroundDetector;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gt.ndkproxy.icc.IccManager;

import icc.ProtocolVersion;
import icc.IccException;
import icc.IccController;
import icc.IccManagerFactory;
import icc.IccManagerState;
import icc.IccIntents;
import icc.MessageType;
import icc.StateListener;
import app.activation.IccErrorHandler;

import java.util.EnumSet;

public class BBDICCStateManager implements StateListener {
    private static BBDICCStateManager _instance = null;
    private  static final String TAG = BBDICCStateManager.class.getSimpleName();

    /**
     * Set once by the constructor and used by onReady and processIccIntent.
     */
    private static IccController _control;

    /**
     * Cleared only by onReady; the foreground check and the CON_REQ branch read it under this
     * instance's lock.
     */
    private boolean _suspended;
    /**
     * Bound to the main looper, so the delayed foreground check runs on the main thread.
     */
    private Handler _handler;

    private BBDICCStateManager() {
       _control = IccManagerFactory.getInstance(null);
        if (_control!=null){
            _control.addStateListener(this);
        }
        // Starts suspended, so intents are passed to shouldForward as suspended until onReady is
        // called.
        _suspended = true;
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Re-checks the flag when the delayed task runs, because onReady may have cleared it during
     * the 100 ms delay.
     */
    private synchronized void checkAndForceForeground(){
        if (_suspended){
            BBDForegroundManager.forceBecomeForeground();
        }
    }

    /**
     * Class-level synchronization ensures that concurrent first calls create only one instance.
     */
    public static synchronized BBDICCStateManager getInstance() {
        if (_instance==null){
            _instance= new BBDICCStateManager();
        }
        return _instance;
    }

    private boolean isFrontCommand(MessageType cmdType) {
        return (cmdType == MessageType.FRONT);
    }

    public synchronized void onReady() {
        GDLog.DBGPRINTF(16, TAG, "onReady()\n");
        // Cleared before pending requests are processed, so intents arriving from then on are
        // passed as not suspended.
        _suspended=false;
        _control.processPendingRequests();
    }

    @Override
    public void onStateUpdate(IccManagerState newState) {
        GDLog.DBGPRINTF(16, TAG, "onStateUpdate(" + newState + ")\n");
    }

    private static void sendFrontResponse(String callingAppId) {
        GDLog.DBGPRINTF(14,"GDIccStateManager sendFrontResponse\n");
        //--send FRONT response
        try {
            IccManager icm = IccManager.getInstance();
            icm.sendFrontResponse(callingAppId);
        } catch (IccException e) {
            // Failures are routed to the error handler instead of reaching processIccIntent.
            IccErrorHandler.handle(e);
        }
    }

    public MessageType processIccIntent(Intent intent) {
        GDLog.DBGPRINTF(16, TAG, "processIccIntent()\n");
        Uri uri = intent.getData();
        MessageType cmdType = IccIntents.getIccCommandType(uri);
        ComponentName sender = null;
        // @formatter:off (disable auto-format)
        ProtocolVersion version = IccIntents.getUriIccVersion(uri);
        // @formatter:on
        if (isFrontCommand(cmdType) && IccIntents.isAtLeastV2_5(version)){
            //should send FRONT response in any case
            final String callingAppId = IccIntents.getCallingAppId(intent);
            GDLog.DBGPRINTF(14,"BBDIccStateManager processIccMessage - should send a FRONT response\n");
            if (!BBDBackgroundDetector.isAppInForeground()) {
                BBDBackgroundDetector.addEnteringForegroundListener(new ForegroundEnteringListener() {
                    @Override
                    public void onEnteringForeground() {
                        sendFrontResponse(callingAppId);
                        // The listener removes itself after its first call, so each FRONT intent
                        // gets one response.
                        BBDBackgroundDetector.removeEnteringForegroundListener(this);
                    }
                });
            } else {
                GDLog.DBGPRINTF(14,"BBDIccStateManager processIccMessage - sending FRONT_RESP right away\n");
                sendFrontResponse(callingAppId);
            }
        }

        // @formatter:off (disable auto-format)
        if(IccIntents.isAboveV2(version)){
            sender = IccIntents.getSenderComponent(intent);
            // Returning null tells the caller that the intent was dropped without being forwarded.
            if (sender==null){
                //ignoring intent as we should have sender component
                return null;
            }
        }
// @formatter:on
        EnumSet<MessageType> fromBootloaderCmd = EnumSet.of(MessageType.CON_RESP,MessageType.ACT_RESP,MessageType.CSR_RESP);
        // These three responses are always forwarded as not suspended, whatever the current state.
        if (fromBootloaderCmd.contains(cmdType)){
            _control.shouldForward(intent, false, sender);
        } else {
            _control.shouldForward(intent, _suspended, sender);
            synchronized (BBDICCStateManager.this) {
                if (_suspended) {
                    EnumSet<MessageType> highHookCmd = EnumSet.of(MessageType.CON_REQ);
                    if (highHookCmd.contains(cmdType)) {
                        // Clearing earlier callbacks merges bursts of CON_REQ into one check; for
                        // example, requests at 0 ms and 50 ms yield a single check at 150 ms.
                        _handler.removeCallbacksAndMessages(null);
                        _handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                BBDICCStateManager.this.checkAndForceForeground();
                            }
                        }, 100);
                    }
                }
            }
        }
        return cmdType;
    }
}
