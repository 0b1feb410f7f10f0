/*
 * Shows the license agreement screen. Once the host activity exists, it titles the action bar.
 * Tapping accept records acceptance in preferences, opens the tutorial list with a reminder flag,
 * and pops the fragment manager's back stack. On destroy it clears the title it set. The host must
 * be an AppCompatActivity because of the cast in onMAMActivityCreated.
 */
package com.garrobex.intune.bridge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.preference.PrefsHelper;
import com.garrobex.intune.bridge.tutorial.TutorialListActivity;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;

public class EulaFragment extends MAMFragment {
    /**
     * Captured in onMAMActivityCreated and reused in onMAMDestroy to clear the title this fragment
     * set.
     */
    private ActionBar actionBar;
    private static final String TAG = EulaFragment.class.getSimpleName();

    @Override
    public void onMAMActivityCreated(Bundle savedInstanceState) {
        super.onMAMActivityCreated(savedInstanceState);
        this.actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        this.actionBar.setTitle(R.string.eula);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BBDAppKineticsBridgeLog.detail(TAG + ": onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_eula, container, false);
        ((Button) view.findViewById(R.id.accept)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BBDAppKineticsBridgeLog.detail(TAG + ": onClick: ");
                // Acceptance is persisted first; the rest of the handler only navigates.
                PrefsHelper.setEulaAccepted(EulaFragment.this.getContext(), true);
                Intent intent = new Intent(EulaFragment.this.getActivity(), TutorialListActivity.class);
                // Boolean extra under the key SHOW_REMINDER, passed to the tutorial screen.
                intent.putExtra("SHOW_REMINDER", true);
                EulaFragment.this.startActivity(intent);
                // Pops the top entry of the host's back stack, which removes this screen only when
                // it was added with addToBackStack.
                EulaFragment.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Clears the title set in onMAMActivityCreated so it does not linger on the host's next
        // screen.
        this.actionBar.setTitle("");
    }
}
