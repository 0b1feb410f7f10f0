package nativestub;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Part of the stand-in native libraries (stubs/native/*.c). C cannot implement Runnable, so a
 * stand-in library that calls back into Java posts the call (target, method and arguments) to the
 * app's main looper through this class; the call then runs after the native method has returned,
 * as the Java side expects of native callbacks.
 */
public final class MainLooperCall implements Runnable {
    private final Object target;
    private final Method method;
    private final Object[] args;

    private MainLooperCall(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public static void post(Object target, Method method, Object[] args) {
        new Handler(Looper.getMainLooper()).post(new MainLooperCall(target, method, args));
    }

    @Override
    public void run() {
        try {
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
