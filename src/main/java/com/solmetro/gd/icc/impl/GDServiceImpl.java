/*
 * A singleton that joins the provider and the app's service listener under one lock, so whichever
 * setter runs last leaves the provider holding the current listener.
 */
package com.solmetro.gd.icc.impl;

import blackberry.intune.appkineticsbridgelibrary.icc.BBDICCProvider;

import com.solmetro.gd.icc.GDServiceListener;

/**
 * Joins the app's service listener to the ICC provider, in whichever order the two arrive.
 */
public final class GDServiceImpl {

    private static GDServiceImpl instance;

    private BBDICCProvider provider;
    private GDServiceListener listener;

    public static synchronized GDServiceImpl getInstance() {
        if (instance == null) {
            instance = new GDServiceImpl();
        }
        return instance;
    }

    public synchronized void setProviderInterface(BBDICCProvider provider) {
        this.provider = provider;
        // Pushes the stored listener even while it is null, so a listener set before the provider
        // arrives reaches the provider here.
        provider.setListener(listener);
    }

    public synchronized void setServiceListener(GDServiceListener listener) {
        this.listener = listener;
        if (provider != null) {
            provider.setListener(listener);
        }
    }
}
