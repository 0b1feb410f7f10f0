package com.garrobex.intune.bridge.preference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.microsoft.intune.mam.client.preference.MAMPreferenceActivity;

/**
 * This correctly delegates the toolbar/appbar functionality back to the compatible
 * version.
 */
public abstract class DelegatePreferenceActivity extends MAMPreferenceActivity {
    private AppCompatDelegate delegate;


    /**
     * @return Internal delegate to use for compat work.
     */
    private AppCompatDelegate getDelegate() {
        // Created on first use and kept for the life of the activity, so every override below
        // talks to the same delegate.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Add an extra view to the activity.
     * @param view View to add.
     * @param params Layout parameters for the view.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Content calls go only to the delegate, never to the platform's own version.
        // addContentView and all three setContentView overloads have to follow the same rule.
        getDelegate().addContentView(view, params);
    }

    /**
     * @return The current action bar.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Sets the current action bar.
     *
     * @param toolbar The toolbar used for the action bar
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * @return {@link android.view.MenuInflater} configured to work with the ActionBar.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Passes the new title on to the delegate.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The platform keeps its own title too, so super runs before the delegate gets the same
        // title.
        getDelegate().setTitle(title);
    }

    /**
     * Called when something on the menu changes.
     */
    @Override
    public void invalidateOptionsMenu() {
        // Super is not called; only the delegate is told.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Called when a configuration object is internally modified.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both the platform and the delegate get the new configuration, super first.
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Create the Activity inside the intune unlock.
     * @param savedInstanceState Instance state from a previous instance saved
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // The delegate's create steps run before super. A subclass's create code runs after its
        // own super call, so these steps are finished by then.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onMAMCreate(savedInstanceState);
    }

    /**
     * Called when this activity has been destroyed.
     */
    @Override
    public void onMAMDestroy() {
        // Teardown runs in the opposite order to create: super first, then the delegate.
        super.onMAMDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Called after {@link #onMAMCreate(Bundle)} or
     * {@link#onMAMRestoreInstanceState(Bundle)} when the activity has been started.
     */
    @Override
    public void onMAMPostCreate(Bundle savedInstanceState) {
        // Like the other later callbacks, super runs before the delegate.
        super.onMAMPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Called after {@link #onMAMStart()} when the activity is ready to run.
     */
    @Override
    public void onMAMPostResume() {
        super.onMAMPostResume();
        getDelegate().onPostResume();
    }

    /**
     * Called when the activity's underlying library activity is stopped.
     */
    @Override
    protected void onStop() {
        // This is the platform's onStop, not an MAM variant; super runs before the delegate.
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * @see android.support.v7.app.AppCompatDelegate#setContentView(int)
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    /**
     * @see android.support.v7.app.AppCompatDelegate#setContentView(View)
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    /**
     * @see android.support.v7.app.AppCompatDelegate#setContentView(View,
     * ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
