/*
 * Shows the file screen inside an Intune MAM managed activity. Creation logs the saved state, sets
 * the layout and asks for it to be drawn behind the system bars. Both picture-in-picture request
 * hooks answer true, and both leave-hint hooks do nothing. A lazily built map caches views found
 * by id.
 */
package com.garrobex.intune.bridge.file_transfer;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileActivity extends MAMAppCompatActivity {
  public static final FileActivityCompanion companion = new FileActivityCompanion(null);
  private static final String TAG = FileActivity.class.getSimpleName();
  private HashMap viewCache;

  @Override
  public void onMAMCreate(Bundle savedInstanceState) {
    super.onMAMCreate(savedInstanceState);
    BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + savedInstanceState);

    setContentView(R.layout.activity_file);

    // Lay out the content behind the system bars.
    Window window = getWindow();
    View decorView = window.getDecorView();
    // These layout flags leave the bars visible, so content may extend under them and any room for
    // the bars must come from the layout.
    decorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

  }

  @Override
  public void onUserLeaveHintReal() {
    // No-op.
  }

  @Override
  public boolean onMAMPictureInPictureRequested() {
    return true;
  }

  @Override
  public void onMAMUserLeaveHint() {
    // No-op.
  }

  public void clearViewCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }
  }

  /**
   * The int id is boxed as the map key. A missing view is stored as null, so the next call for
   * that id searches again.
   */
  public View findCachedViewById(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View) this.viewCache.get(id);
    if (view == null) {
      view = findViewById(id);
      this.viewCache.put(id, view);
    }
    return view;
  }

  @Override
  public boolean onPictureInPictureRequestedReal() {
    return true;
  }

  public static final class FileActivityCompanion {
    private FileActivityCompanion() {
    }

    public FileActivityCompanion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
