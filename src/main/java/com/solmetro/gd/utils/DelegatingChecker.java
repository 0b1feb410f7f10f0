package com.solmetro.gd.utils;

public class DelegatingChecker implements StateCheck {

	private static DelegatingChecker instance = null;
	
	public static DelegatingChecker getInstance() {
		if (instance == null) {
			instance = new DelegatingChecker();
		}
		return instance;
	}
	
	private StateCheck delegate;
	
	@Override
	public boolean isWiped() {
		// setDelegate must be called before isWiped; otherwise Assertions.fail() runs and a
		// NullPointerException is thrown.
		if (delegate == null) {
			Assertions.fail();
			throw new NullPointerException("Delegate is null when checking readiness");
		}
		return delegate.isWiped();
	}

	public void setDelegate(StateCheck delegate) {
		this.delegate = delegate;
	}
}
