package com.microsoft.aad.adal;

/** Stand-in for ADAL's result callback; the stand-in calls it on the main looper. */
public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
