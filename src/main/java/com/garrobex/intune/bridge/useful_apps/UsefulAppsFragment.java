package com.garrobex.intune.bridge.useful_apps;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.utils.AppType;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Listener}
 * interface.
 */
public class UsefulAppsFragment extends MAMFragment {
    private static final String TAG = UsefulAppsFragment.class.getSimpleName();
    private Listener listener;
    /**
     * Filled once in onMAMCreate and handed to the adapter by reference, so the adapter shows this
     * same list.
     */
    private List<UsefulAppItem> apps = new ArrayList<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UsefulAppsFragment() {
    }

    @Override
    public void onMAMAttach(Context context) {
        super.onMAMAttach(context);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMAttach: ");

        // Throws ClassCastException if the host does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + savedInstanceState);
        // Install state is read once here. A later install or uninstall is not shown until a new
        // fragment is created.
        for (AppType app : AppType.values()) {
            // there's no useful app for work.
            if (app == AppType.WORK_ENT) continue;
            // One item per AppType except WORK_ENT, in the order of AppType.values().
            apps.add(new UsefulAppItem(app, BridgeUtils.hasActivityFor(getContext(), app)));
        }
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreateView: ");

        // Not attached to the container here; the fragment manager adds the returned view. The
        // layout root must be a RecyclerView, because of the cast below.
        final View view = inflater.inflate(R.layout.fragment_useful_apps, container, false);
        ((RecyclerView)view).setAdapter(new UsefulAppsAdapter(apps, listener, getContext()));
        return view;
    }

    @Override
    public void onMAMDetach() {
        super.onMAMDetach();
        BBDAppKineticsBridgeLog.detail(TAG + ": onMAMDetach: ");

        // Drops the reference to the host activity once it is detached.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface Listener {
        void onUsefulAppSelected(UsefulAppItem item);
    }
}
