/*
 * Builds a text label for an activity from its class name and hex hash code, fixed at
 * construction.
 */
package com.solmetro.gd.utils;

import android.app.Activity;

public class ActivityIdentity {

	private String description;
	public ActivityIdentity(Activity activity) {
		super();
		description = activity.getClass().getName() + "@" + Integer.toHexString(activity.hashCode());
	}
	public String getDescription() {
		return description;
	}
	
}
