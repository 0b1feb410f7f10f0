/*
 * Delivers an intent by binding to the peer's service and unbinding once the system answers.
 * send() records the message type and binds through ContextHolder's context. onServiceConnected or
 * onNullBinding then calls done(), which logs and unbinds this same connection object.
 */
package app.activation;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.context.ContextHolder;
import icc.MessageType;

/**
 * Delivers an ICC command intent (V2_3 and later) to the peer's ICC service by binding to it: the
 * peer handles intents that arrive in onBind. Each message has its own data URI, so every bind
 * reaches onBind; the binding is dropped as soon as the peer has answered it. A SecurityException
 * reaches the caller; a service that cannot be bound is reported as ActivityNotFoundException.
 */
public final class IntentSender implements ServiceConnection {
    private static final String TAG = "IntentSender";

    private final Intent intent;
    private MessageType messageType;

    public IntentSender(Intent intent) {
        this.intent = intent;
    }

    public void send(MessageType messageType) {
        this.messageType = messageType;
        GTLog.DBGPRINTF(16, TAG, "send() binding for " + messageType + "\n");
        // BIND_AUTO_CREATE starts the peer service if it is not running, so the bind itself is
        // what makes onBind see the intent.
        if (!context().bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            // bindService can leave the connection registered even when it returns false, so it is
            // unbound before the exception is thrown.
            context().unbindService(this);
            throw new ActivityNotFoundException("cannot bind " + intent.getComponent());
        }
    }

    private static Context context() {
        return ContextHolder.getInstance().getContext();
    }

    private void done() {
        GTLog.DBGPRINTF(16, TAG, "delivered " + messageType + "\n");
        context().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        done();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // A peer whose onBind returns null is reported here instead of in onServiceConnected; the
        // intent has still been handled, so it is unbound the same way.
        done();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
