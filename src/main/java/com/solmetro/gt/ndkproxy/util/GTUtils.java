package com.solmetro.gt.ndkproxy.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.solmetro.gd.ndkproxy.GDLog;

import app.context.ContextHolder;

import java.util.HashMap;
import java.util.List;

public class GTUtils {

  /**
   * Below this API level the flags argument is dropped when a receiver is registered.
   */
  private final static int ANDROID13_API_VERSION = 33;
  /**
   * Same value as Context.RECEIVER_NOT_EXPORTED.
   */
  public static final int RECEIVER_NOT_EXPORTED = 4;
  private static HashMap<String, String> testMap = new HashMap<String, String>();
  private static boolean inFG = false;
  private static boolean inBG = false;

  /**
   * Never returns null. A missing key gives an empty string.
   */
  public static String getTestDataFor(String key) {
    String retVal = testMap.get(key);
    return retVal == null ? "" : retVal;
  }

  public static boolean hasTestContext() {
    String TestPackageName = getTestDataFor("testAppPackageName");
    String ApplicationPackageName = ContextHolder.getInstance().getContext()
        .getPackageName();

    if (ApplicationPackageName.equalsIgnoreCase(TestPackageName)) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isInBG() {
    return inBG;
  }

  public static boolean isInFG() {
    return inFG;
  }

  /*
   * This checks if the current process is in foreground.
   */
  public static boolean isMyProcessInUIForeground() {
    ActivityManager activityManager = (ActivityManager) ContextHolder
        .getInstance().getContext()
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
        .getRunningAppProcesses();
    // A null or empty process list counts as not in the foreground.
    if (appProcesses == null || appProcesses.size() <= 0)
      return false;
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      // Only a process whose name equals the package name counts, so processes with their own
      // names never match.
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
          && appProcess.processName.equals(ContextHolder.getInstance()
              .getContext().getPackageName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the app is running in the simulator.
   * 
   * @return A boolean value, true if the app is running on the simulator,
   *         otherwise false.
   */
  public static boolean isSimulator() {
    String hw = Build.HARDWARE;
    // goldfish and ranchu are the hardware names reported by Android emulator images.
    return "goldfish".equals(hw) || "ranchu".equals(hw);
  }

  /**
   * This method will call {@link GTUtils#registerReceiver(Context, android.content.BroadcastReceiver, IntentFilter, int)}
   * without a context, so the application context is used to register your receiver.
   */
  static public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return registerReceiver(null, receiver, filter, flags);
  }

  public static void setBGFlag(boolean inBG) {
    GTUtils.inBG = inBG;
  }

  public static void setFGFlag(boolean inFG) {
    GTUtils.inFG = inFG;
  }

  /**
   * The map reference is stored, not copied, so later changes the caller makes to it are seen
   * here.
   */
  public static void setTestData(HashMap<String, String> data) {
    GTUtils.testMap = data;
  }

  /**
   * An interrupt ends the wait early and is only printed, so callers cannot tell the full time did
   * not pass.
   */
  public static void waitFor(long milis) {
    try {
      Thread.sleep(milis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * This method will call android.content.Context to register your receiver.
   * @param context either Activity or application context, of null. In the latest case the application context will be used 
   * @param receiver your request receiver
   * @param filter you will use to receive requests
   * @param flags flags - RECEIVER_VISIBLE_TO_INSTANT_APPS, RECEIVER_NOT_EXPORTED or RECEIVER_EXPORTED to provide your receiver compatibility with broadcast restriction in the new APIs. As it is only introduced in the new SDKs, so if running on older platform this parameter will be ignored.
   * */
  @SuppressLint("WrongConstant")
  static public Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
      if(context == null) {
          context = ContextHolder.getInstance().getContext();
          GDLog.DBGPRINTF(16, "GTUtils: registerReceiver() no context provided, using Application context");
      } else {
          GDLog.DBGPRINTF(16, "GTUtils: registerReceiver() using provided context");
      }

      // On older platforms the flags are ignored.
      if (Build.VERSION.SDK_INT >= ANDROID13_API_VERSION)
          return context.registerReceiver(receiver, filter, flags);
      else
          return context.registerReceiver(receiver, filter);
  }
}
