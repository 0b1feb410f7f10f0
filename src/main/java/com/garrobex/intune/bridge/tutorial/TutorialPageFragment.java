package com.garrobex.intune.bridge.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;

/**
 * A fragment for a single tutorial screen.
 */
public class TutorialPageFragment extends MAMFragment {

    /**
     * Logging identifier
     */
    private static final String LOG_TAG = TutorialPageFragment.class.getSimpleName();

    private static final String EXTRA_IMAGE_ID = "image_id";
    private static final String EXTRA_INSTRUCTION_ID = "instruction_id";

    /**
     * Create a new instance of TutorialPageFragment with a new Bundle containing the fragment
     * arguments.
     *
     * @param imageId       The ID of the image to be displayed on this screen.
     * @param instructionId The ID of the text to be displayed on this screen.
     * @return The new fragment.
     */
    public static TutorialPageFragment newInstance(int imageId, int instructionId) {
        // The ids go into the arguments bundle rather than fields, because the framework keeps
        // that bundle when it re-creates the fragment.
        TutorialPageFragment fragment = new TutorialPageFragment();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_IMAGE_ID, imageId);
        args.putInt(EXTRA_INSTRUCTION_ID, instructionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {

        BBDAppKineticsBridgeLog.detail(LOG_TAG + ": onMAMCreateView: ");

        // attachToRoot is false; the caller attaches the returned view, not this method.
        View view = inflater.inflate(
                R.layout.fragment_tutorial, container, false);
        final ImageView image = (ImageView) view.findViewById(R.id.image);
        final TextView instructions = (TextView) view.findViewById(R.id.instruction);

        // The arguments are expected from newInstance. A missing key reads as 0.
        int imageIdRes = getArguments().getInt(EXTRA_IMAGE_ID);
        image.setImageResource(imageIdRes);

        int instructionIdRes = getArguments().getInt(EXTRA_INSTRUCTION_ID);
        instructions.setText(instructionIdRes);

        return view;
    }
}
