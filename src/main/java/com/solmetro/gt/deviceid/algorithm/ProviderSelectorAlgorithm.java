/*
 * Builds the ordered list of other installed apps that expose a device-ID service. It merges
 * services answering the ICC action, filtered by their declared ICC version, with services
 * answering the ID action. Each matching service becomes a ProviderObject, and the calling app's
 * own package is dropped. The combined list is then sorted by ProviderObject's comparator. Nothing
 * is cached, so every call queries the package manager again.
 */
package com.solmetro.gt.deviceid.algorithm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import app.context.ContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * class used for selecting best providers for BBD DeviceID
 */
public class ProviderSelectorAlgorithm
{

  private float getIccVersion(Bundle metadata)
  {
      // Missing metadata or a missing key yields 0, which the 2.3 threshold in the caller always
      // rejects.
      if( metadata != null)
      {
          if (metadata.containsKey( "GD_ICC_VERSION")) 
          {
              return metadata.getFloat("GD_ICC_VERSION");
          }
      }
      return 0f;
  }

  private List<ResolveInfo> getInstalledGDApplicationSupportingServiceBBDID()
  {  
	  // get the all installed apps that support the interface Intents.ACTION_ID_COMMAND
	  Intent intent = new Intent("com.garrobex.bbd.intent.action.ACTION_ID_COMMAND");
      // Flags 0: metadata is not requested because this list is not filtered by version.
      return ContextHolder.getInstance().getContext().getPackageManager().queryIntentServices(intent, 0);
  }  

  private List<ResolveInfo> getInstalledGDApplicationsSupportingServiceICC()
  {  
	  // get the all installed apps that support the interface Intents.ACTION_ICC_COMMAND
	  Intent intent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
	  
      // GET_META_DATA is needed so that serviceInfo.metaData carries the version key read by
      // getIccVersion.
      return ContextHolder.getInstance().getContext().getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
  }  

  private List<ProviderObject> getPotentialProvidersFromBBDIDSupportingApps() {
	  
      List<ResolveInfo> installedApps = getInstalledGDApplicationSupportingServiceBBDID();
      List<ProviderObject> potentialProviders = new ArrayList<ProviderObject>();
      for (ResolveInfo serviceElem : installedApps) {
          // Comparing against the own package keeps the app from binding to its own service.
          if (serviceElem.serviceInfo.packageName.equals(ContextHolder.getInstance().getContext().getPackageName())) {
              continue; // try to avoid itself
          } else {
        	  // One entry is added per matching service, so a package with two matching services
        	  // yields two providers.
        	  ProviderObject provider = new ProviderObject(serviceElem.serviceInfo.packageName, serviceElem.serviceInfo.name);
              potentialProviders.add(provider);
          }
      }

      return potentialProviders;
  }

  private List<ProviderObject> getPotentialProvidersFromSupportingIccVersion() {
      List<ResolveInfo> installedApps = getInstalledGDApplicationsSupportingServiceICC();
      List<ProviderObject> potentialProviders = new ArrayList<ProviderObject>();
      for (ResolveInfo serviceElem : installedApps) {
          if (serviceElem.serviceInfo.packageName.equals(ContextHolder.getInstance().getContext().getPackageName())) {
              continue; // try to avoid itself
          } else {
              // only apps declaring ICC version 2.3 or higher
              if (getIccVersion(serviceElem.serviceInfo.metaData) >= 2.3f) {

            	  ProviderObject provider = new ProviderObject(serviceElem.serviceInfo.packageName, serviceElem.serviceInfo.name);
                  potentialProviders.add(provider);
              }
          }
      }
      return potentialProviders;
  }
  
  // method to get provider list
  public List<ProviderObject> getPotentialProviders()
  {
	  // A package matching both actions appears twice in the result. Collections.sort is stable,
	  // so entries with equal priority and install time keep this order: ICC entries before
	  // ID-action entries.
	  List<ProviderObject> fromICC = getPotentialProvidersFromSupportingIccVersion();
      List<ProviderObject> fromBBDID = getPotentialProvidersFromBBDIDSupportingApps();
      // add the provider list from both IDs
      List<ProviderObject> result = new ArrayList<ProviderObject>();
      result.addAll(fromICC);
      result.addAll(fromBBDID);
      
      // sort the resulting list
      Collections.sort(result, new ProviderObject());
      
	  return result;
  }
}
