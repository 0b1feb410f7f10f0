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
	public boolean isReady() {
		// setDelegate must be called before isReady; otherwise Assertions.fail() runs and a
		// NullPointerException is thrown.
		if (delegate == null) {
			Assertions.fail();
			throw new NullPointerException("Delegate is null when checking readiness");
		}
		return delegate.isReady();
	}

	public void setDelegate(StateCheck delegate) {
		this.delegate = delegate;
	}
}
