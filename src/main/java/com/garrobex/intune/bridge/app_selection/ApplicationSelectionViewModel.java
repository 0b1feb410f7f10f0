/*
 * Holds the file being opened and a LiveData of share targets that the fragment observes; loadApps
 * fills that LiveData by asking the injected AppResolver for apps matching the file's MIME type.
 */
package com.garrobex.intune.bridge.app_selection;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.garrobex.intune.bridge.share.ShareTarget;
import com.garrobex.intune.bridge.utils.BridgeUtils;

import java.io.File;
import java.util.List;

/**
 * View model for AppSelectionFragment.
 */
public class ApplicationSelectionViewModel extends AndroidViewModel {

    private MutableLiveData<List<ShareTarget>> apps;
    private File file;
    private AppResolver resolver;

    public ApplicationSelectionViewModel(Application application, AppResolver resolver, File file) {
        super(application);
        this.file = file;
        this.resolver = resolver;
        apps = new MutableLiveData<>();
    }

    public File getFile() {
        return file;
    }

    LiveData<List<ShareTarget>> getApps() {
        return apps;
    }

    void loadApps(File file) {
        // setValue publishes at once and must be called on the main thread; the package manager
        // queries also run on the caller's thread.
        apps.setValue(resolver.resolve(getApplication(), BridgeUtils.getMimeType(file)));
    }
}
