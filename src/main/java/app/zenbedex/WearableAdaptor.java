/*
 * A lazily created singleton that forwards every ZenbeDexAdaptor call to an implementation loaded
 * by reflection from an optional support library. Linking is tried once in the constructor. If it
 * fails, the delegate stays null and each forwarding method throws an Error through checkLinked.
 * isWearableFrameworkSupported is the only call that tolerates a missing library, and it retries
 * the link.
 */
package app.zenbedex;

import android.content.Context;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.context.ContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WearableAdaptor extends ZenbeDexAdaptor {

    private static final String logTag = "ZenbeDexHardwareAdaptor";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static WearableAdaptor instance = null;

    /**
     * Null until reflection succeeds; every forwarding method checks it first.
     */
    private ZenbeDexAdaptor adaptor = null;

    private WearableAdaptor() {
        GTLog.DBGPRINTF(16, logTag, "ZenbeDexHardwareAdaptor()\n");
        attemptToLink();
    }

    // loads the optional wearable support library by reflection
    private void attemptToLink() {
        GTLog.DBGPRINTF(16, logTag, "attemptToLinkWearableLibrary()\n");
        try {
            Context context = ContextHolder.getInstance().getContext();
            ClassLoader classLoader = context.getClassLoader();
            // The class is loaded by name through the app context's class loader, so the library
            // only has to be present at run time. Its static createInstance builds the real
            // adaptor, and the cast to ZenbeDexAdaptor failing would land in the Exception branch.
            Class<?> contClass = classLoader.loadClass("com.solmetro.gt.wearsupport.GTWearZenbeDexControl");
            Method method = contClass.getMethod("createInstance");
            Object object = method.invoke(null);
            adaptor = (ZenbeDexAdaptor) object;

            GTLog.DBGPRINTF(16, logTag, "attemptToLinkWearableLibrary() SUCCESS\n");
            return;
        } catch (ClassNotFoundException e) {
            GTLog.DBGPRINTF(12, logTag, "ClassNotFoundException()\n");
        } catch (IllegalAccessException e) {
            GTLog.DBGPRINTF(12, logTag, "IllegalAccessException()\n");
        } catch (NoSuchMethodException e) {
            GTLog.DBGPRINTF(12, logTag, "NoSuchMethodException()\n");
        } catch (InvocationTargetException e) {
            GTLog.DBGPRINTF(12, logTag, "InvocationTargetException()\n");
        } catch (Exception e) {
            GTLog.DBGPRINTF(12, logTag, "Exception()" + e.toString()+"\n");
        } catch (Error e) {
            GTLog.DBGPRINTF(12, logTag, "Error()" + e.toString()+"\n");
        }

        GTLog.DBGPRINTF(16, logTag, "attemptToLinkWearableLibrary() FAILURE\n");
    }

    /**
     * Throws an Error rather than an Exception, so callers that catch Exception do not absorb it.
     */
    private void checkLinked() {
        if (adaptor == null) {
            GTLog.DBGPRINTF(12, logTag, "Wearable Interface is NULL\n");
            throw new Error("Error - GD Wearable Support Library not linked");
        }
    }

    public static WearableAdaptor getInstance() {
        if (instance == null) {
            instance = new WearableAdaptor();
        }
        return instance;

    }

    public int getStatus() {
        checkLinked();
        return adaptor.getStatus();
    }

    @Override
    public void start() {
        checkLinked();
        adaptor.start();
    }

    public ConnectionHandle getConnection() {
        checkLinked();
        return adaptor.getConnection();
    }

    @Override
    public void setListener(AdaptorListener listener) {
        checkLinked();
        this.adaptor.setListener(listener);
    }

    public void stop() {
        checkLinked();
        this.adaptor.stop();
    }


    /**
     * Retries linking when nothing is linked, but still returns false for that call even if the
     * retry succeeds. The next call then finds the delegate and returns true.
     */
    public boolean isWearableFrameworkSupported() {

        boolean retVal = true;


        if (adaptor == null) {
            //try to link one more time.
            attemptToLink();
            retVal = false;
            GTLog.DBGPRINTF(14, logTag, "isWearableFrameworkSupported() false\n");
        } else {
            GTLog.DBGPRINTF(14, logTag, "isWearableFrameworkSupported() true\n");

        }

        return retVal;

    }

}
