/*
 * Extends Android's FileObserver with a native peer that is created during construction through
 * init, with each native call made under NativeExecutionHandler.nativeLockApi. It keeps a soft
 * reference to a com.solmetro.gd.file.FileObserver and a secure path for subclasses, which also
 * implement onEvent. Subclasses can call NDK_decryptPartialPath on partial paths.
 */
package com.solmetro.gd.ndkproxy.file;

import android.annotation.TargetApi;
import android.os.FileObserver;

import com.solmetro.gd.error.GDError;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;

import java.io.File;
import java.lang.ref.SoftReference;

public abstract class FileObserverListener extends FileObserver {
	
	/**
	 * Under memory pressure the referenced observer can be cleared, so get() may return null.
	 */
	protected SoftReference <com.solmetro.gd.file.FileObserver>	reference;
	protected String						securePath;
	
	/**
	 * FileObserver(File, int) exists only from API level 29.
	 */
	@TargetApi(29)
	public FileObserverListener(File file, int mask, SoftReference<com.solmetro.gd.file.FileObserver> reference, String securePath)
	{
		super(file, mask);
		// init runs before reference and securePath are assigned.
		init();
		this.reference = reference;
		this.securePath			= securePath;
	}

	public FileObserverListener(String path, int mask, SoftReference<com.solmetro.gd.file.FileObserver> reference, String securePath)
	{
		super(path, mask);
		init();
		this.reference = reference;
		this.securePath			= securePath;
	}

	/************************************************************************/
	/* NDK Initialization and Finalization									*/
	/************************************************************************/

	private native void ndkInit();
	private native void finishNative();

	/**
	 * Initialize the part of the FileObserverListener that lives in the NDK.
	 */
	private void init() {
		try {
			// Holding the shared lock keeps this native call from overlapping others that use it.
			synchronized(NativeExecutionHandler.nativeLockApi) {
				ndkInit();
			}
		}
		catch (GDError e) {
			GDLog.DBGPRINTF(12, "FileObserverListener::init(): Cannot initialize C++ peer (authorize not called)"/*NON-NLS*/, e); //$NON-NLS-1$
			// A GDError is rethrown and fails the constructor. Any other Throwable is only logged,
			// construction continues, and the "peer initialized" message is still printed.
			throw e;
		}
		catch (Throwable e) {
			GDLog.DBGPRINTF(12, "FileObserverListener::init(): Cannot initialize C++ peer"/*NON-NLS*/, e); //$NON-NLS-1$
		}
		GDLog.DBGPRINTF(16, "FileObserverListener::init(): peer initialized\n");
	}
	
	/**
	 * Finish the part of the FileObserverListener that lives in the NDK.
	 */
	private void finish() {
		GDLog.DBGPRINTF(16, "FileObserverListener::finish() IN\n");
		try {
			synchronized(NativeExecutionHandler.nativeLockApi) {
				finishNative();
			}
		}
		catch (Exception e) {
			// Failures are logged and not propagated.
			GDLog.DBGPRINTF(12, "FileObserverListener::finish(): "/*NON-NLS*/, e); //$NON-NLS-1$
		}
		GDLog.DBGPRINTF(16, "FileObserverListener::finish(): peer deinitialized\n");
	}

	/************************************************************************/
	/* NDK wrappers															*/
	/************************************************************************/

	protected native String NDK_decryptPartialPath(String encryptedPartialPath);

}
