package app.context;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Keeps the first context it is given; later calls to setContext don't replace it.
 */
@SuppressLint("StaticFieldLeak")
public class ContextHolder {
    private static ContextHolder instance;
    private Context context = null;

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }

    /**
     * Null until setContext has been called with a non-null context.
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context appContext) {
        // A null argument leaves the slot empty, so a later call can still fill it.
        if (context == null) {
            context = appContext;
        }
    }
}
