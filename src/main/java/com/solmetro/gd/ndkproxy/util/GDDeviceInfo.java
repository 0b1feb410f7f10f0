/*
 * Collects device, app and network facts into one lazily created shared object and hands control
 * to native code through init, which calls the native initializeDeviceInfo. Values come from Build
 * fields, from the package data and services of the ContextHolder context, from TelephonyManager
 * for the carrier and from an owned NetworkStateTracker for transport and Wi-Fi state. Several
 * getters return fixed text or an empty string. None of the private getters is called from the
 * Java in this class.
 */
package com.solmetro.gd.ndkproxy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.context.ContextHolder;

import com.solmetro.gt.ndkproxy.util.GTUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public class GDDeviceInfo
{
	/**
	 * Created on the first getInstance call and then reused for every later call.
	 */
	private static GDDeviceInfo instance = null;
    /**
     * Built together with this object, so the tracker's monitor setup and receiver registration
     * happen when getInstance first creates the instance.
     */
    private final NetworkStateTracker networkStateTracker = new NetworkStateTracker();
    
	public static GDDeviceInfo getInstance()
	{
		if (instance == null)
		{
			instance = new GDDeviceInfo();
		}
		return instance;
	}

	/**
	 * Package-private, so code outside this package gets an instance only through getInstance.
	 */
	GDDeviceInfo()
	{}

	public void init()
	{
		initializeDeviceInfo();
	}
	
	private String getSystemName()
	{
		return "Android";
	}
	
	/**
	 * @return System version information
	 */
	private String getSystemVersion()
	{
	    return Build.VERSION.RELEASE;
	}
	
	/**
	 * @return Device type information
	 */
	private String getDeviceModel()
	{
	    // On a simulator the model becomes "emulator-" plus the release string, for example
	    // "emulator-14" when RELEASE is "14".
	    if (GTUtils.isSimulator())
	    {
            return "emulator-" + Build.VERSION.RELEASE;
	    }
	    
	    return Build.MODEL;
	}
	
	private String getMemoryInfo()
	{
	   return "";
	}
	
	private String getDeviceLocale()
	{
	   return "";
	}
	
	/**
	 * @return Transport name of the active network, e.g. WIFI or CELLULAR; empty if unknown
	 */
	private String getNetworkType()
    {
        // Empty until the tracker has handled a capabilities-changed broadcast for an active
        // network, and empty again after a LOST broadcast.
        return networkStateTracker.getTransportName();
    }
	
	/**
	 * @return Client library type
	 */
	private String getClientLibraryType()
	{
	   return "NativeContainer";
	}

    private String getClientBundleId()
    {
    	return ContextHolder.getInstance().getContext().getPackageName();
    }

    private String getNativeBundleDisplayName()
    {
        PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
        String packageName = ContextHolder.getInstance().getContext().getPackageName();
        PackageInfo pInfo = null;
    	
        try
    	{
    		// Looks up this app's own package with flags 0; a NameNotFoundException becomes an
    		// unchecked RuntimeException.
    		pInfo = pm.getPackageInfo(packageName, 0);
    	}
    	catch (NameNotFoundException exception)
    	{
            throw new RuntimeException("Util library initialization error");
    	}

    	// The label is loaded through the PackageManager from applicationInfo and turned into a
    	// plain String.
    	return pInfo.applicationInfo.loadLabel(pm).toString();
    }

    private String getNativeBundleVersion()
    {
        return this.getPackageInfo().versionName;
    }

	private String getClientLocale()
	{
	   return "";
	}
	
	/**
	 * @return Carrier name (VZW, AT&T, etc)
	 */
	private String getNetworkCarrier()
	{
	    TelephonyManager telManager =
                (TelephonyManager) ContextHolder.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telManager.getSimOperatorName();
        
        // Falls back to the network operator name only when the SIM name is null or empty and the
        // device is not roaming, since while roaming the serving network belongs to a different
        // carrier.
        if ((carrier == null || carrier.length() == 0) && !telManager.isNetworkRoaming())
        {
            carrier = telManager.getNetworkOperatorName();
        }
        
        // Maps null to an empty string, so callers never get null.
        return carrier != null ? carrier : "";
	}

	private String getTime()
	{
	    return "";
	}

	/**
	 * @return "Android Device"
	 */
	private String getDeviceName()
	{
	    return "Android Device";
	}
	
	/**
	 * @return Device hardware information
	 */
	private String getDeviceHardware()
	{
        return Build.DEVICE;
	}

	private int getApiLevel()
	{
        return Build.VERSION.SDK_INT;
	}
	
	/**
	 * @return The security patch string. May be empty.
	 */
	private String getSecurityPatch()
	{
		return Build.VERSION.SECURITY_PATCH;
	}

	private String getCpuArchitecture()
	{
	    // Reads the JVM os.arch property, for example "aarch64" on a 64-bit ARM device.
	    return System.getProperty("os.arch");
	}
	
	/**
	 * @return Device manufacturer information
	 */
	private String getManufacturerName()
	{
        return Build.MANUFACTURER;
	}
	
	private String getBuildNumber()
	{
	    // The full build fingerprint stands in as the build number.
	    return Build.FINGERPRINT;
	}

    private boolean isSimulator()
    {
        return GTUtils.isSimulator();
    }

    private String getApplicationDataDir()
    {
        return "";
    }

    private String getApplicationCacheDir()
    {
        return "";
    }

    private String getApplicationSaveDir()
    {
        return "";
    }

    private boolean isICCSupported()
    {
        return false;
    }

    private PackageInfo getPackageInfo()
	{
		PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
		String packageName = ContextHolder.getInstance().getContext().getPackageName();
   
     	try
    	{
    		// Shared by the version getters; a missing package throws RuntimeException.
    		return pm.getPackageInfo(packageName, 0);
    	}
    	catch (NameNotFoundException exception)
    	{
    		// failed to find package by name
            throw new RuntimeException("Util library initialization error");
    	}
	}

    private String getLocalDeviceId()
    {
        return "";
    }

    private String getNativeBundleVersionCode()
    {
        // The int version code is rendered as decimal text, so 42 gives "42".
        return String.valueOf(this.getPackageInfo().versionCode);
    }

    private String getLocalizedFormattedMonthDate(long timeStamp)
    {
        // Only the first locale in the device configuration picks the date language.
        final Locale locale =
                ContextHolder.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);//Get the first locale from system settings
        final DateTimeFormatter formatter =
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale);

        // Because the instant is read in UTC, the result is the UTC calendar day whatever the
        // device zone; a timestamp of 0 in US English gives "Jan 1, 1970" with the MEDIUM style.
        Instant instant = Instant.ofEpochMilli(timeStamp);
        //Interpret the timestamp in the UTC time zone.

        LocalDate myDate = instant.atZone(ZoneId.from(ZoneOffset.UTC)).toLocalDate();

        return myDate.format(formatter);
    }

    private boolean hasSystemFeature(String name)
    {
        // Asks the PackageManager whether the device declares the named feature, such as
        // PackageManager.FEATURE_WIFI.
        return ContextHolder.getInstance().getContext().getPackageManager().hasSystemFeature(name);
    }

    private boolean isWiFiConnected()
    {
        // Starts false, turns true on a Wi-Fi AVAILABLE broadcast and false again on LOST.
        return this.networkStateTracker.isConnected();
    }

    /**
     * Native entry point reached from init.
     */
    private native void initializeDeviceInfo();

}
