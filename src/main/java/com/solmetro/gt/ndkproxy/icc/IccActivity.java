/*
 * Short-lived bridge activity: each launch reads the intent extras in onCreate, performs one
 * action, and finishes at once. A front command only logs. A custom component name starts that
 * component if it belongs to another package, and otherwise falls back to GDInternalActivity. An
 * internal front command reorders GDInternalActivity, and any other intent goes, with the calling
 * activity, to the statically registered IccControllerImpl. The controller and an optional
 * alternative context are static, so they are set from outside and shared by every instance.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.icc.control.IccControllerImpl;

import java.lang.ref.WeakReference;

public final class IccActivity extends Activity
{

    private final static String TAG = IccActivity.class.getSimpleName();

    /**
     * Guarded by the class lock, which both setController and handOffToController take.
     */
    private static IccControllerImpl _controller = null;

    /**
     * Held weakly, so the stored context can be collected; once it is gone, the activity itself is
     * used instead.
     */
    private static WeakReference<Context> _contextRef = null;

    private String TAG()
    {
        // Prefixes the log tag with the application package. It needs getApplication, so only
        // instance methods use it.
        return getApplication().getPackageName() + ":: " + TAG;
    }

    private static synchronized void handOffToController(Intent i,
                                                           ComponentName caller)
    {
        GTLog.DBGPRINTF(16, TAG, "handOff_to_Controller() IN: _controller: "
                + _controller + "\n");
        // With no registered controller, the intent is dropped after logging.
        if (_controller != null)
        {
            _controller.onReceivedIntentResponse(i, caller);
        }
        GTLog.DBGPRINTF(16, TAG, "handOff_to_Controller() OUT\n");
    }

    private Context getContextToStartActivity()
    {
        Context ctx               = IccActivity.this;
        Context alternativeCtx = (_contextRef != null) ? _contextRef.get() : null;
        return (alternativeCtx != null) ? alternativeCtx : ctx;
    }

    public static void setContextRef(final Context contextRef)
    {
        _contextRef = new WeakReference<Context>(contextRef);
    }

    public static synchronized void setController(
            final IccControllerImpl controller)
    {
        GTLog.DBGPRINTF(16, TAG, "setController(): " + controller + "\n");
        _controller = controller;
    }

    private void startAppActivity(final ComponentName ref)
    {
        final Context ctx = getContextToStartActivity();
        Intent intent = new Intent();
        intent.setComponent(ref);
        // NEW_TASK lets the start succeed when ctx is a non-activity context taken from
        // _contextRef.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void startGDInternalActivity() {
        Context ctx = getContextToStartActivity();
        Intent intent = new Intent();
        // The flag set below brings an existing GDInternalActivity instance forward instead of
        // stacking a new one.
        intent.setClassName(ctx, "com.solmetro.gd.ui.GDInternalActivity");

        // Reorder to front
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(intent);

    }
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GTLog.DBGPRINTF(16, TAG(), "onCreate() IN\n");
        final Intent intent = getIntent();
        // finish below runs on every path, including a null intent, so the activity never stays on
        // screen.
        if (intent != null) {
            if (intent.getBooleanExtra("ICC_activity_FRONT_command", false))
            {
                GTLog.DBGPRINTF(14, TAG(), "IccActivity used to bring Task to Front\n");
            }
            else if (intent.hasExtra("ICC_CustomActivityClass_Key")) {
                final ComponentName ref = intent.getParcelableExtra("ICC_CustomActivityClass_Key");
                // A null component, or one from this app's own package, is not started directly;
                // GDInternalActivity is shown instead.
                if (ref != null && !ref.getPackageName().equals(getPackageName())) {
                    GTLog.DBGPRINTF(14, TAG(), "IccActivity used to reorder " + ref.flattenToString() + " to Front\n");
                    startAppActivity(ref);
                } else {
                    GTLog.DBGPRINTF(13, TAG(), "IccActivity cannot start App Activity\n");
                    startGDInternalActivity();
                }
            }
            else if (intent.getBooleanExtra("ICC_internal_activity_FRONT_command", false)) {
                GTLog.DBGPRINTF(14, TAG(), "IccActivity used to reorder GDInternalActivity to Front\n");
                startGDInternalActivity();
            }
            else {
                // getCallingActivity is non-null only when this activity was started for a result.
                handOffToController(intent, getCallingActivity());
            }
        }
        // This activity is acting as a bridge. Make sure you finish it after
        // processing the messages.
        finish();

        GTLog.DBGPRINTF(16, TAG(), "onCreate() OUT\n");
    }

    /**
     * The remaining lifecycle callbacks only call super and log.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        GTLog.DBGPRINTF(16, TAG(), "onDestroy()\n");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        GTLog.DBGPRINTF(16, TAG(), "onPause()\n");
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        GTLog.DBGPRINTF(16, TAG(), "onRestart()\n");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        GTLog.DBGPRINTF(16, TAG(), "onResume()\n");
    }

    @Override
    public void onStart()
    {

        super.onStart();
        GTLog.DBGPRINTF(16, TAG(), "onStart()\n");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GTLog.DBGPRINTF(16, TAG(), "onStop()\n");
    }
}
