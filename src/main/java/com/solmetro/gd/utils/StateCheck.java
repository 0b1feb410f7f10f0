package com.solmetro.gd.utils;

/**
 * Checks whether a state is ready.
 */
public interface StateCheck {

	/**
	 * 
	 * @return If the state is ready for whatever is required.
	 */
	public boolean isReady();
	
}
