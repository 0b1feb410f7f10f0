/*
 * Sets up a local container on first use and reacts to its callbacks. The constructor loads the
 * native secure-store library, creates a ControlInterface with this object as its
 * ContainerListener, derives the container directory from the app's files directory and a
 * container id kept in shared preferences, registers itself with DelegatingChecker, and passes the
 * directory, id and device details to the ControlInterface. A granted authorization is rebroadcast
 * through LocalBroadcastManager as an AUTHORIZED intent; a wipe sets the isWiped flag, deletes the
 * container tree and removes the stored id.
 */
package container;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenvera.ndkproxy.ControlInterface;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.GdJniIdCache;
import com.solmetro.gd.ndkproxy.util.GDDeviceInfo;
import com.solmetro.gd.ndkproxy.util.NotifHandler;
import com.solmetro.gd.utils.DelegatingChecker;
import com.solmetro.gd.utils.StateCheck;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import app.context.ContextHolder;
import broadcast.LocalBroadcastManager;

import java.io.File;

public class ContainerManager implements ContainerListener, StateCheck {

	private ControlInterface	controlInterface;
	private static ContainerManager instance;
	private static File containerDir;
	private boolean wiped = false;

	private ContainerManager() {
		try
		{
			// A load Error is caught and ignored, so construction continues either way.
			System.loadLibrary("dynamics_securestore");
		}
		catch( Error e )
		{
		}

		// The ControlInterface must exist before getOrCreateContainerId, which may ask it for a
		// new id.
		this.controlInterface = new ControlInterface(this);
		GdJniIdCache.initialize();

		Context c = ContextHolder.getInstance().getContext();
		String fileDir = c.getFilesDir().getAbsolutePath();
		String containerID = this.getOrCreateContainerId();
		containerDir = new File(fileDir, containerID);
		DelegatingChecker.getInstance().setDelegate(this);

		GDDeviceInfo.getInstance().init();
		new NotifHandler();

		// Emulators report emulator- plus the OS release instead of the model name; a null
		// manufacturer is sent as an empty string.
		String deviceName = GTUtils.isSimulator() ? "emulator-" + Build.VERSION.RELEASE : Build.MODEL;
		String vendor = Build.MANUFACTURER;
		if (vendor == null) {
			vendor = "";
		}
		this.controlInterface.methodA(
				fileDir, containerID,
				deviceName, vendor, Build.VERSION.SDK_INT
		);

	}

	/**
	 * The first call runs the whole setup in the constructor; later calls return the same
	 * instance.
	 */
	public static ContainerManager getInstance() {
		if(instance == null) {
			instance = new ContainerManager();
		}
		return instance;
	}

	/**
	 * The directory of the open container (the secure store opens it as the files directory plus
	 * the container id), or null before it is opened.
	 */
	public static File getContainerDir() {
		return containerDir;
	}

	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories; returns false at the first failed delete.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				if (!deleteRecursive(child)) {
					return false; // stop at the first failed delete
				}
			}
		}
		return fileOrDirectory.delete();
	}

	private String getOrCreateContainerId() {
		String containerId;
		SharedPreferences sharedPreferences = ContextHolder.getInstance().getContext().getSharedPreferences("com.garrobex.dynamics", Context.MODE_PRIVATE);
		containerId = sharedPreferences.getString("localcontainerID", null);
		// A missing or empty stored id gets a new one from the ControlInterface, saved with apply
		// so the same id and directory are used next time.
		if (containerId == null || containerId.length() <= 0) {
			containerId = this.controlInterface.methodC();
			sharedPreferences.edit().putString("localcontainerID", containerId).apply();
		}
		return containerId;
	}

	@SuppressLint("ApplySharedPref")
	private boolean clearContainerState() {
		Context context = ContextHolder.getInstance().getContext();
		if (context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("com.garrobex.dynamics", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("localcontainerID");
			// commit writes synchronously, so the removal is stored before the preferences file
			// itself is deleted.
			editor.commit();
			context.deleteSharedPreferences("com.garrobex.dynamics");
		}
		return true;
	}

	@Override
	public boolean isWiped() {
		return wiped;
	}

	@Override
	public void onAuthorizationResult(boolean allow, int error) {
		// Only a granted result is broadcast; a refusal and its error code produce no broadcast.
		if (allow) {
			Intent intent = new Intent();
			intent.setAction("com.solmetro.gd.AUTHORIZED");
			LocalBroadcastManager.getInstance().sendBroadcast(intent);
		}
	}

	@Override
	public void onContainerWiped(String containerPath) {
		GDLog.DBGPRINTF(14, "HHHManager AAA " + containerPath + "\n");
		// Sets the flag returned by isWiped(), then deletes the container tree. A failed delete stops
		// the walk and is not reported.
		wiped = true;
		deleteRecursive(new File(containerPath));
		// Removing the stored id means getOrCreateContainerId creates a new id the next time it
		// runs.
		clearContainerState();
	}

}
