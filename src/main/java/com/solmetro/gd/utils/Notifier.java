/*
 * Single-method callback interface; implementers act when signal is called.
 */
package com.solmetro.gd.utils;

public interface Notifier {
	public void signal();
}
