package com.solmetro.gd.utils;

/**
 * Checks whether the container has been wiped.
 */
public interface StateCheck {

	/**
	 * 
	 * @return If the container has been wiped.
	 */
	public boolean isWiped();
	
}
