/*
 * Reads this app's identity from the Android package manager: its package name, its display label,
 * and two strings from the manifest's application meta-data. getMetadata backs both entitlement
 * getters, and a missing bundle, a missing key or a failed lookup all give null, which those
 * getters log and pass on. Each call goes back to ContextHolder's current context, so nothing is
 * cached between calls.
 */
package blackberry.intune.appkineticsbridgelibrary.icc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.solmetro.gd.ndkproxy.GDLog;

import app.context.ContextHolder;
import app.activation.IccErrorHandler;

/**
 * This class handles [internal] requests for metadata
 *
 *
 */
public class AppParams
{
    private static final String TAG = "AppParams";
    
    /**
     * Try to read a value stored in metadata using supplied key
     */
    private String getMetadata(String key)
    {
        String ret;
        try
        {
            // GET_META_DATA is needed for ai.metaData to be filled in; without the flag the bundle
            // comes back null and every key reads as null.
            ApplicationInfo ai = ContextHolder.getInstance().getContext().getPackageManager().getApplicationInfo(ContextHolder.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            
            // metaData is null when the manifest declares no meta-data, and getString gives null
            // for an absent key, so callers only ever see a string or null.
            ret = bundle != null ? bundle.getString(key) : null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The lookup failure goes to IccErrorHandler and the method falls back to null instead
            // of throwing.
            IccErrorHandler.handle(e);
            
            ret = null;
        }
        return ret;
    }
    
    /**
     * Get application address
     */
    public String getAppAddress()
    {
        // The package name doubles as the app's address for peers, and BBDCSRController sends it
        // as this app's own address.
        return ContextHolder.getInstance().getContext().getPackageName();
    }

    /**
     * Get application name
     */
    public String getAppName()
    {
        PackageManager pm = ContextHolder.getInstance().getContext().getPackageManager();
        PackageInfo packageInfo = null;

        try
        {
            packageInfo = pm.getPackageInfo(ContextHolder.getInstance().getContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            IccErrorHandler.handle(e);
        }

        // loadLabel resolves the label through the package manager, so a localized label resource
        // gives the text for the current locale.
        return (String) packageInfo.applicationInfo.loadLabel(pm);
    }

    /**
     * Get the entitlement ID
     */    
    public String getEntitlementID()
    {
        // A null entitlement is logged here but still returned, and BBDCSRController forwards it
        // unchanged.
        String ret = getMetadata("BBD_ENTITLEMENT_ID");

        if(ret == null)
            GDLog.DBGPRINTF(12, TAG, "getEntitlementID() unable to read entitlement from manifest\n");
        return ret;
    }
    
    /**
     * Get the entitlement version
     */    
    public String getEntitlementVersion()
    {
        String ret = getMetadata("BBD_ENTITLEMENT_VERSION");

        if(ret == null)
            GDLog.DBGPRINTF(12, TAG, "getEntitlementVersion() unable to read entitlement version from manifest\n");
        return ret;
    }
}
