package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for the Intune MAM SDK's TextView: a plain TextView, inflated from layouts. */
public class MAMTextView extends TextView {
    /**
     * No clipboard policy here, unlike the SDK's MAMTextView.
     */
    public MAMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
