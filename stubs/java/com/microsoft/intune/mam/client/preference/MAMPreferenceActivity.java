package com.microsoft.intune.mam.client.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Stand-in for the Intune MAM SDK's PreferenceActivity base: each platform callback runs its onMAM* method. */
public class MAMPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only forwards to the platform callback, with none of the app protection policy the SDK's
        // activity enforces.
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        onMAMPostCreate(savedInstanceState);
    }

    public void onMAMPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        onMAMPostResume();
    }

    public void onMAMPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        onMAMDestroy();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }
}
