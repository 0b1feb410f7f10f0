/*
 * Shows the chosen file's name and icon above a grid of allowed apps that can open it, and hands
 * the file to whichever app is tapped. The file travels through the fragment arguments into a
 * ViewModelFactory, which builds the view model that resolves the apps. The fragment then wires up
 * the adapter and observes the view model's app list. A tap builds an intent from the target and
 * the file, starts it, and closes the task; if no app matches, the grid is hidden and an error
 * dialog appears instead.
 */
package com.garrobex.intune.bridge.app_selection;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.ShareIntentFactory;
import com.garrobex.intune.bridge.share.ShareTarget;
import com.garrobex.intune.bridge.utils.DialogLauncher;
import com.garrobex.intune.bridge.utils.FileIcons;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;
import com.microsoft.intune.mam.client.widget.MAMTextView;

import java.io.File;
import java.util.List;

/**
 * Fragment showing list of applications to open file.
 */
public class AppSelectionFragment extends MAMFragment {
    private static final String TAG = AppSelectionFragment.class.getSimpleName();
    private static final String ARG_FILE = "file";

    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private List<ShareTarget> apps;
    private MAMTextView fileName;
    private ImageView fileIcon;
    private TextView emptyLabel;
    private File file;
    private ApplicationSelectionViewModel viewModel;

    private Intent createIntent(ShareTarget target) {
        return ShareIntentFactory.createFileIntent(target, getActivity(), viewModel.getFile());
    }

    /**
     * Construct new fragment for application selection.
     * Returned fragment contains given file and supported application installed on the device.
     *
     * @param file File used with application.
     */
    public static AppSelectionFragment newInstance(File file) {
        AppSelectionFragment fragment = new AppSelectionFragment();
        // Kept in the arguments too, so a fragment restored after the process was killed has it.
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_FILE, file);
        fragment.setArguments(arguments);
        fragment.file = file;

        return fragment;
    }

    /**
     * Subscribe applications and adapt if is empty.
     */
    private void observeApps() {
        viewModel.getApps().observe(this, new Observer<List<ShareTarget>>() {
            @Override
            public void onChanged(List<ShareTarget> shareTargets) {
                // Null and empty are treated alike: both the prompt label and the grid are hidden,
                // so only the dialog remains.
                if (shareTargets == null || shareTargets.isEmpty()) {
                    BBDAppKineticsBridgeLog.detail(TAG + " No application available for local " +
                            "file");
                    emptyLabel.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    DialogLauncher.showMessageDialog(getActivity(),
                            R.string.no_application_available_error, true);
                } else {
                    // The adapter and the view model now hold the same list, which is what lets
                    // the click handler index the view model's value by adapter position.
                    adapter.setApps(shareTargets);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Initialize list of applications to be chosen.
     */
    private void setupList() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        // apps is never assigned, so the adapter starts empty until the observer delivers the
        // resolved list.
        adapter = new AppListAdapter(apps, getActivity());
        recyclerView.setAdapter(adapter);
        // Set right after the adapter is attached but before the first layout pass, so every
        // holder the RecyclerView creates receives this listener.
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the holder stored by AppViewHolder's constructor, and its adapter
                // position indexes the list passed in by the observer.
                int position = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
                ShareTarget shareTarget = viewModel.getApps().getValue().get(position);
                Intent intent = createIntent(shareTarget);
                AppSelectionFragment.this.startActivity(intent);
                // Closes this activity and removes its task once the chosen app has been started.
                AppSelectionFragment.this.getActivity().finishAndRemoveTask();
            }
        });
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_selection, container, false);
        recyclerView = root.findViewById(R.id.application_list);
        fileName = root.findViewById(R.id.file_name);
        fileIcon = root.findViewById(R.id.file_icon);
        emptyLabel = root.findViewById(R.id.select_apps_label);

        // Reading the file from the arguments works both for a fresh instance from newInstance and
        // for one the system recreated.
        file = (File) getArguments().getSerializable(ARG_FILE);
        ViewModelFactory factory = new ViewModelFactory(file, getActivity().getApplication());
        viewModel = ViewModelProviders.of(this, factory).get(ApplicationSelectionViewModel.class);
        // Apps are resolved again every time the view is created, even when the view model is
        // reused, and this happens synchronously on the main thread, which LiveData.setValue
        // requires.
        viewModel.loadApps(viewModel.getFile());

        fileName.setText(viewModel.getFile().getName());
        fileIcon.setImageResource(FileIcons.getFileIcon(viewModel.getFile().getName()));

        setupList();
        // Observing after loadApps still shows the result, because LiveData delivers its latest
        // value to a new observer once the fragment is started.
        observeApps();

        return root;
    }
}
