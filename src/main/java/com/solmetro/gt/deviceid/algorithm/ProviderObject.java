/*
 * Wraps one candidate provider service, named by package and service class, with a sort priority
 * and a first-install time, both computed once in the constructor. The priority comes from
 * package-name prefixes and, for UEM_PACKAGE_NAME packages, from whether an active device
 * administrator from such a package exists. The install time comes from the package manager. The
 * class is also its own Comparator, so a throwaway instance from the no-argument constructor can
 * sort lists of fully built instances: higher priority first, then earlier install.
 */
package com.solmetro.gt.deviceid.algorithm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.context.ContextHolder;

import java.util.Comparator;
import java.util.List;

/*
 * Provider for algorithm used for selecting best provider
 */
public class ProviderObject implements Comparator<ProviderObject>
{
	private static final int APP_PRIORITY_DEFAULT = 0;
	private static final int APP_PRIORITY_HIGH = 100;
	
	private static final String WORK_PACKAGE_NAME = "com.solmetro.gcs";
	private static final String UEM_PACKAGE_NAME = "com.rim.mobilefusion.client";
	
	/**
	 * Set once by setPriority and ends as 0, 99, 100 or 101. A UEM_PACKAGE_NAME package keeps 100
	 * only when no DevicePolicyManager is available.
	 */
	private int mPriority;
	private long mInstalledTime;
	private String mPackageName;
	private String mComponentName;

	private long getInstalledTime()
	{
		// get the first installed time for this package
	    long installedTime;
	    PackageManager packageManager = ContextHolder.getInstance().getContext().getPackageManager();
	    try
	    {
	        PackageInfo packageInfo = packageManager.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
	        installedTime = packageInfo.firstInstallTime;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        // An unknown package gets 0, which places it before every installed package of the
	        // same priority.
	        installedTime = 0;
	        e.printStackTrace();
	    }
	    return installedTime;
	}

	private boolean isPriorityApps()
	 {
	    // Prefix match, so any package name that merely starts with one of these strings counts as
	    // a priority app.
	    return (mPackageName.startsWith(WORK_PACKAGE_NAME) || mPackageName.startsWith(UEM_PACKAGE_NAME));
	}
	
	// base priority: work and UEM apps - 100, other apps - 0
	// UEM apps : active MDM on - 101 /  active MDM off - 99
	private void setPriority() {
		
		if (isPriorityApps())
		{
			mPriority = APP_PRIORITY_HIGH;
		}
		else
		{
			mPriority = APP_PRIORITY_DEFAULT;
		}
		
	 	if (mPackageName.startsWith(UEM_PACKAGE_NAME))
	 	{
	 		boolean isUemActive = false;
		    Context context = ContextHolder.getInstance().getContext().getApplicationContext();
		    // get the device policy manager
		    DevicePolicyManager devicePolicyManager =
		            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		    // Without a DevicePolicyManager the priority stays at 100, neither raised nor lowered.
		    if(devicePolicyManager != null)
		    {
		  	  final List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
		  	  if(activeAdmins != null)
		  	  {
		  		  for (final ComponentName item : activeAdmins)
		  		  {
		  			  // Matched by prefix as well, so an admin from any package starting with the
		  			  // UEM name counts as active.
		  			  if(item.getPackageName().startsWith(UEM_PACKAGE_NAME))
		  			  {
							isUemActive = true;
							break;
		  			  }
				  }
		  	  }
		  		  
		  		  // Also reached when the admin list is null; isUemActive then stays false and the
		  		  // priority drops to 99.
		  		  if(isUemActive)
		  		  {
		  			mPriority ++;
		  		  }
		  		  else
		  		  {
		  			mPriority --; 
		  		  }
		    }
	 	}
	}
	
	public String getComponentName()
	{
		return mComponentName;
	}
	
	public String getPackageName()
	{
		return mPackageName;
	}
	/**
	 * Fields stay unset. This instance serves as the comparator passed to Collections.sort.
	 */
	ProviderObject(){}
	
	ProviderObject(String packageName, String componentName)
	{
		mPackageName = packageName;
		mComponentName = componentName;
		// setPriority reads mPackageName, so the name must be assigned before this call.
		setPriority();
		mInstalledTime = getInstalledTime();
	}

	@Override
	public int compare(ProviderObject provider1, ProviderObject provider2)
	{
		// compare the priority of 2 provider
		// - if priority is equal -> the app installed earlier comes first.
		int compareValue = provider2.mPriority - provider1.mPriority;
		
		if (compareValue == 0)
		{
			// Example: install times 1000 and 3000 give -2000 and signum -1, so the
			// earlier-installed provider1 sorts first. Signum avoids narrowing a long difference
			// to int.
			long timelongValue = provider1.mInstalledTime - provider2.mInstalledTime;
			compareValue = Long.signum(timelongValue);
		}
		return compareValue;
	}
}
