/*
 * Hosts a black, full-screen SurfaceView whose surface is handed to the current controller's
 * MainActivity, and asks the system to enter picture-in-picture once the activity is resumed and
 * that surface is attached. The starting aspect ratio comes from the intent extras and is clamped
 * by the controller. The instance registers itself with the controller in onCreate so the
 * controller can resize or close it. It reports its outcome through
 * PictureInPictureController.windowEvent as "entered", "failed", "expanded" or "closed". The
 * endedByApp flag lets at most one of the last three events be sent per instance.
 */
package com.calsavel.vaultexplorer.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calsavel.vaultexplorer.MainActivity;
import com.calsavel.vaultexplorer.VeLog;

/**
 * Separate activity that hosts the picture-in-picture window. The video is drawn onto this
 * activity's surface, which is handed to {@link MainActivity} through
 * {@link PictureInPictureController}.
 */
public final class PictureInPictureActivity extends Activity implements SurfaceHolder.Callback {

  public static final String EXTRA_SECURE = "secure";
  public static final String EXTRA_WIDTH = "width";
  public static final String EXTRA_HEIGHT = "height";

  private static final String TAG = "PictureInPictureActivity";

  private SurfaceView surfaceView;
  /**
   * Set once the window is ending, whether by its own decision or by closeFromApp. Later lifecycle
   * callbacks check it so they do not report a second ending, such as a "closed" after an
   * "expanded".
   */
  private boolean endedByApp;
  /**
   * Both onResume and surfaceCreated call maybeEnterPictureInPicture, so this flag makes sure
   * entry is attempted at most once.
   */
  private boolean enterRequested;
  /**
   * True only after the system has reported entering picture-in-picture. It separates leaving the
   * mini window from an ordinary stop before entry.
   */
  private boolean inPip;
  private boolean resumed;

  private boolean surfaceAttached;

  private void fail(String reason) {
    if (VeLog.INSTANCE.getEnabled()) {
      Log.w(TAG, "Picture-in-picture window failed: " + reason);
    }
    // The warning is logged on every call, but only the first ending reports "failed" and
    // finishes.
    if (endedByApp) return;
    endedByApp = true;
    PictureInPictureController.Companion.windowEvent("failed");
    finish();
  }

  private boolean isScreenOn() {
    Object service = getSystemService(Context.POWER_SERVICE);
    PowerManager power = service instanceof PowerManager ? (PowerManager) service : null;
    // If no PowerManager is available, the screen counts as on.
    return power == null || power.isInteractive();
  }

  private void maybeEnterPictureInPicture() {
    // Entry needs both resumed and surfaceAttached, so whichever of onResume or surfaceCreated
    // comes last triggers it.
    if (enterRequested || !resumed || !surfaceAttached || isFinishing()) return;
    enterRequested = true;
    // Missing extras fall back to 16:9.
    int width = getIntent().getIntExtra(EXTRA_WIDTH, 16);
    int height = getIntent().getIntExtra(EXTRA_HEIGHT, 9);
    try {
      PictureInPictureParams params = new PictureInPictureParams.Builder()
          .setAspectRatio(PictureInPictureController.Companion.clampedRatio(width, height))
          .build();
      boolean entered = enterPictureInPictureMode(params);
      // A refusal and both exception types all go through fail, which reports "failed" and
      // finishes the activity.
      if (!entered) fail("the system refused");
    } catch (IllegalStateException e) {
      fail("enterPictureInPictureMode threw: " + e.getMessage());
    } catch (IllegalArgumentException e) {
      fail("enterPictureInPictureMode rejected its parameters: " + e.getMessage());
    }
  }

  /**
   * Ends the window without sending any window event. Setting endedByApp keeps the following
   * onStop and mode-change callbacks silent too.
   */
  public final void closeFromApp() {
    if (isFinishing() || isDestroyed()) return;
    endedByApp = true;
    finish();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The flag defaults to false when the extra is absent.
    if (getIntent().getBooleanExtra(EXTRA_SECURE, false)) {
      // Carried across from the activity the video came from.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    surfaceView = new SurfaceView(this);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.addView(surfaceView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);

    surfaceView.getHolder().addCallback(this);
    // Registering makes this instance reachable by setWindowRatio and closeWindow calls on the
    // controller.
    PictureInPictureController.Companion.setWindowActivity(this);
  }

  @Override public void onDestroy() {
    surfaceView.getHolder().removeCallback(this);
    PictureInPictureController.Companion.detachWindowSurface(surfaceView);
    // It clears the registration only if it still points here, because a newer window may already
    // have registered itself.
    if (PictureInPictureController.Companion.getWindowActivity() == this) {
      PictureInPictureController.Companion.setWindowActivity(null);
    }
    super.onDestroy();
  }

  @Override public void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override public void onPictureInPictureModeChanged(boolean inPictureInPictureMode,
      Configuration newConfig) {
    super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);

    if (inPictureInPictureMode) {
      inPip = true;
      PictureInPictureController.Companion.windowEvent("entered");
      return;
    }

    // Leaving picture-in-picture counts as an expand only if the window was actually in it and is
    // not already ending.
    if (!inPip || endedByApp || isFinishing()) return;

    inPip = false;
    endedByApp = true;
    PictureInPictureController.Companion.windowEvent("expanded");

    // These flags bring the existing MainActivity forward rather than stacking a new copy, before
    // this window finishes.
    Intent intent = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

  @Override public void onResume() {
    super.onResume();
    resumed = true;
    maybeEnterPictureInPicture();
  }

  @Override public void onStop() {
    super.onStop();
    // A stop while the screen is on closes the window; one caused by the screen turning off
    // does not.
    if (!inPip || endedByApp || isFinishing() || !isScreenOn()) return;
    endedByApp = true;
    PictureInPictureController.Companion.windowEvent("closed");
    finish();
  }

  public final void setAspect(int width, int height) {
    // Resizes are ignored until the window is in picture-in-picture; the ratio before entry comes
    // only from the intent extras.
    if (isFinishing() || isDestroyed() || !inPip) return;
    try {
      PictureInPictureParams params = new PictureInPictureParams.Builder()
          .setAspectRatio(PictureInPictureController.Companion.clampedRatio(width, height))
          .build();
      setPictureInPictureParams(params);
    } catch (IllegalStateException e) {
      if (VeLog.INSTANCE.getEnabled()) {
        Log.w(TAG, "Could not resize the picture-in-picture window", e);
      }
    } catch (IllegalArgumentException e) {
      if (VeLog.INSTANCE.getEnabled()) {
        Log.w(TAG, "Resize rejected its parameters", e);
      }
    }
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    // A false result, whether because no controller is current or because MainActivity declines
    // the surface, ends the window through fail.
    if (!PictureInPictureController.Companion.attachWindowSurface(surfaceView)) {
      fail("nothing is playing");
      return;
    }
    surfaceAttached = true;
    maybeEnterPictureInPicture();
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
  }
}
