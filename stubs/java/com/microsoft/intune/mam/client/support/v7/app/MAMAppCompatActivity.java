package com.microsoft.intune.mam.client.support.v7.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

/**
 * Stand-in for the Intune MAM SDK's AppCompatActivity base. The platform lifecycle runs the
 * onMAM* methods, whose defaults run the platform's own; a resume is also a check-in with the
 * stand-in Intune service. Picture-in-picture and user-leave hints go platform → onMAM* →
 * *Real → platform default.
 */
public class MAMAppCompatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only forwards to the platform callback, without the SDK's policy enforcement, such as
        // its PIN prompt.
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        onMAMResume();
        MAMComponents.get(MAMEnrollmentManager.class).checkIn();
    }

    public void onMAMResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        onMAMDestroy();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onMAMActivityResult(requestCode, resultCode, data);
    }

    /** The default hands the result to FragmentActivity, which passes fragment-started results on. */
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPictureInPictureRequested() {
        return onMAMPictureInPictureRequested();
    }

    public boolean onMAMPictureInPictureRequested() {
        return onPictureInPictureRequestedReal();
    }

    public boolean onPictureInPictureRequestedReal() {
        return super.onPictureInPictureRequested();
    }

    @Override
    protected void onUserLeaveHint() {
        onMAMUserLeaveHint();
    }

    public void onMAMUserLeaveHint() {
        onUserLeaveHintReal();
    }

    public void onUserLeaveHintReal() {
        super.onUserLeaveHint();
    }
}
