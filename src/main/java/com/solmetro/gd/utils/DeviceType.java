/*
 * Two device kinds, handheld and wearable, as plain enum constants.
 */
package com.solmetro.gd.utils;

public enum DeviceType {

	ESDKTypeHandheld,
	ESDKTypeWearable,
	;

}
