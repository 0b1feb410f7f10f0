/*
 * Supplies the application and file that ApplicationSelectionViewModel's constructor needs, which
 * the default provider cannot pass, and gives each view model its own new AppResolver.
 */
package com.garrobex.intune.bridge.app_selection;

import android.app.Application;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import java.io.File;

/**
 * View model factory for ApplicationSelectionViewModel.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {
    private Application application;
    private File file;

    public ViewModelFactory(File file, Application application) {
        this.file = file;
        this.application = application;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom lets a request for a supertype, such as ViewModel itself, also receive
        // this view model; any unrelated class gets null.
        if (modelClass.isAssignableFrom(ApplicationSelectionViewModel.class)) {
            return (T) (new ApplicationSelectionViewModel(application, new AppResolver(), file));
        } else {
            return null;
        }
    }
}
