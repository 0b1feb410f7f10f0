package com.microsoft.intune.mam.client.app;

import android.app.Application;

/** Stand-in for the Intune MAM SDK's Application base: onCreate runs onMAMCreate. */
public class MAMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        onMAMCreate();
    }

    public void onMAMCreate() {
    }
}
