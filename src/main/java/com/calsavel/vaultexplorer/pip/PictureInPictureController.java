/*
 * Drives picture-in-picture for MainActivity over a Flutter MethodChannel named CHANNEL.
 * "setState" arms auto-entry and sets the ratio for MainActivity itself, while "startWindow",
 * "setWindowRatio" and "closeWindow" manage a separate PictureInPictureActivity. Two static fields
 * link the two sides: current is set in attach, and windowActivity is set by the window. The
 * window uses them through Companion to attach its surface and to report events, which are
 * forwarded as "windowEvent". MainActivity's lifecycle hooks feed onModeChanged, onResume, onStop,
 * onUserLeaveHint and onDestroy, which send "modeChanged" and "dismissed" back over the channel.
 */
package com.calsavel.vaultexplorer.pip;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;

import com.calsavel.vaultexplorer.MainActivity;
import com.calsavel.vaultexplorer.VeLog;

import java.util.Collections;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Picture in picture for {@link MainActivity}: either the activity itself enters picture in
 * picture, or a separate {@link PictureInPictureActivity} window is started. The state is
 * driven over a platform channel.
 */
public final class PictureInPictureController {

  /**
   * This is the widest accepted shape; anything wider is clamped to 239:100.
   */
  private static final double MAX_RATIO = 2.39;
  /**
   * The narrowest shape, 100:239.
   */
  private static final double MIN_RATIO = 1 / MAX_RATIO;
  private static final String TAG = "PictureInPicture";

  /**
   * Set only by attach and cleared only by the same controller's onDestroy. The window reaches
   * MainActivity through this field.
   */
  private static volatile PictureInPictureController current;
  /**
   * Written only by PictureInPictureActivity through Companion.setWindowActivity.
   */
  private static volatile PictureInPictureActivity windowActivity;

  public static final Companion Companion = new Companion();

  private MethodChannel channel;
  /**
   * Comes from "setState" and is never true on an unsupported device. On API 31 and later it
   * drives auto-enter; on older versions onUserLeaveHint uses it to enter manually.
   */
  private boolean armed;
  private final MainActivity activity;
  private Rational aspect = new Rational(16, 9);
  /**
   * Set while a window start is pending. A window event other than "entered", a failed start or
   * onResume clears it, so it stays true while the window is shown.
   */
  private boolean entering;
  /**
   * Set when the mode becomes active; onStop uses it to tell a dismissal of the mini window from
   * an ordinary stop.
   */
  private boolean inPipSession;
  private boolean isActive;
  /**
   * The system feature check runs only once, on the first call to getSupported.
   */
  private final Lazy<Boolean> supportedDelegate =
      LazyKt.lazy(() -> hasPictureInPictureFeature(this));

  public PictureInPictureController(final MainActivity activity) {
    this.activity = activity;
  }

  private static boolean hasPictureInPictureFeature(PictureInPictureController controller) {
    return controller.activity.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  private void applyParams() {
    if (!getSupported()) return;
    if (activity.isFinishing() || activity.isDestroyed()) return;
    try {
      activity.setPictureInPictureParams(buildParams());
    } catch (IllegalStateException e) {
      if (VeLog.INSTANCE.getEnabled()) Log.w(TAG, "setPictureInPictureParams refused", e);
    } catch (IllegalArgumentException e) {
      if (VeLog.INSTANCE.getEnabled()) {
        Log.w(TAG, "setPictureInPictureParams rejected its parameters", e);
      }
    }
  }

  private PictureInPictureParams buildParams() {
    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
        .setAspectRatio(aspect);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setAutoEnterEnabled(armed);
    }
    return builder.build();
  }

  private boolean getSupported() {
    return supportedDelegate.getValue();
  }

  private boolean isScreenOn() {
    Object service = activity.getSystemService(Context.POWER_SERVICE);
    PowerManager power = service instanceof PowerManager ? (PowerManager) service : null;
    return power == null || power.isInteractive();
  }

  private void sendWindowEvent(String event) {
    // Any ending event ("failed", "expanded", "closed") clears entering, even when no channel is
    // attached.
    if (!"entered".equals(event)) entering = false;
    if (channel == null) return;
    channel.invokeMethod("windowEvent", Collections.singletonMap("event", event), null);
  }

  private boolean startWindow(int width, int height) {
    if (!getSupported()) return false;
    if (activity.isFinishing() || activity.isDestroyed()) return false;

    // Only one window exists at a time. The previous one is closed first, without an event, before
    // the new one starts.
    PictureInPictureActivity previous = windowActivity;
    if (previous != null) previous.closeFromApp();

    Intent intent = new Intent(activity, PictureInPictureActivity.class)
        .putExtra(PictureInPictureActivity.EXTRA_WIDTH, width)
        .putExtra(PictureInPictureActivity.EXTRA_HEIGHT, height)
        .putExtra(PictureInPictureActivity.EXTRA_SECURE, activity.pipWindowWantsSecureFlag());
    // Set before the start, and rolled back if startActivity throws.
    entering = true;
    try {
      activity.startActivity(intent);
    } catch (RuntimeException e) {
      entering = false;
      if (VeLog.INSTANCE.getEnabled()) {
        Log.w(TAG, "Could not start the picture-in-picture window", e);
      }
      return false;
    }
    return true;
  }

  private static void dispatchChannelCall(PictureInPictureController controller, MethodCall call,
      MethodChannel.Result result) {
    switch (call.method) {
      case "startWindow": {
          Number width = call.argument("width");
          // A missing width or height defaults to 16 or 9, and intValue truncates non-integral
          // numbers. The same rule applies in setWindowRatio and setState.
          int w = (width != null ? width : 16).intValue();
          Number height = call.argument("height");
          int h = (height != null ? height : 9).intValue();
          result.success(controller.startWindow(w, h));
          return;
        }

      case "setWindowRatio": {
          Number width = call.argument("width");
          int w = (width != null ? width : 16).intValue();
          Number height = call.argument("height");
          int h = (height != null ? height : 9).intValue();
          PictureInPictureActivity window = windowActivity;
          if (window != null) window.setAspect(w, h);
          // Reports success even when no window exists.
          result.success(Boolean.TRUE);
          return;
        }
      case "closeWindow": {
          PictureInPictureActivity window = windowActivity;
          if (window != null) window.closeFromApp();
          result.success(Boolean.TRUE);
          return;
        }
      case "isSupported":
        result.success(controller.getSupported());
        return;
      case "setState": {
          Number width = call.argument("width");
          int w = (width != null ? width : 16).intValue();
          Number height = call.argument("height");
          int h = (height != null ? height : 9).intValue();
          Boolean armed = call.argument("armed");
          // Armed only if the argument is true and the device supports picture-in-picture. For
          // example, armed:true on a device without the feature stores false.
          controller.armed = (armed != null && armed.booleanValue()) && controller.getSupported();
          // For example, 4000x1000 has a ratio of 4.0, which is above 2.39, so it is stored as
          // 239:100.
          controller.aspect = Companion.clampedRatio(w, h);
          controller.applyParams();
          result.success(Boolean.TRUE);
          return;
        }
      default:
        result.notImplemented();
    }
  }

  public final void attach(BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, CHANNEL);
    // Only an instance whose class is exactly MainActivity becomes current; the channel handler is
    // installed either way.
    if (activity.getClass().equals(MainActivity.class)) current = this;
    channel.setMethodCallHandler((call, result) -> dispatchChannelCall(this, call, result));
  }

  public final boolean getKeepsContentVisible() {
    // True while in picture-in-picture, armed, or starting a window, but always false while the
    // screen is off.
    return (isActive || armed || entering) && isScreenOn();
  }

  public final boolean isActive() {
    return isActive;
  }

  public final void onDestroy() {
    // Only the registered controller closes the window and clears current.
    if (current != this) return;
    PictureInPictureActivity window = windowActivity;
    if (window != null) window.closeFromApp();
    current = null;
  }

  public final void onModeChanged(boolean active) {
    isActive = active;
    if (active) inPipSession = true;
    if (channel == null) return;
    channel.invokeMethod("modeChanged", Collections.singletonMap("active", active), null);
  }

  public final void onResume() {
    entering = false;
    // A resume outside picture-in-picture ends the session, so a later stop is not taken as a
    // dismissal.
    if (!isActive) inPipSession = false;
  }

  public final void onStop() {
    if (!inPipSession) return;
    // The flag is cleared before the screen check, so at most one "dismissed" is sent per session,
    // and none if the stop came from the screen turning off.
    inPipSession = false;
    if (!isScreenOn()) return; // the screen turned off; not a dismissal

    if (channel != null) channel.invokeMethod("dismissed", null, null);
  }

  public final void onUserLeaveHint() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return; // auto-enter handles this from API 31
    // Unsupported devices and unarmed state never enter here.
    if (!armed || !getSupported()) return;
    if (activity.isFinishing() || activity.isDestroyed()) return;
    try {
      activity.enterPictureInPictureMode(buildParams());
    } catch (IllegalStateException e) {
      if (VeLog.INSTANCE.getEnabled()) Log.w(TAG, "enterPictureInPictureMode refused", e);
    } catch (IllegalArgumentException e) {
      if (VeLog.INSTANCE.getEnabled()) {
        Log.w(TAG, "enterPictureInPictureMode rejected its parameters", e);
      }
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public final boolean attachWindowSurface(SurfaceView view) {
      PictureInPictureController controller = current;
      MainActivity activity = controller != null ? controller.activity : null;
      // Returns false when no controller is current.
      return activity != null && activity.attachPipSurface(view);
    }

    /**
     * Clamps width:height to the range 1:2.39 .. 2.39:1; non-positive sizes fall back to 16:9.
     */
    public final Rational clampedRatio(int width, int height) {
      // For example, 0x720 gives 16:9. 1000x3000 has a ratio of about 0.333, which is below
      // MIN_RATIO (about 0.418), so it gives 100:239. 1920x1080 has a ratio of about 1.78 and is
      // kept.
      if (width <= 0 || height <= 0) return new Rational(16, 9);

      double ratio = (double) width / height;
      if (ratio < MIN_RATIO) return new Rational(100, 239);
      if (ratio > MAX_RATIO) return new Rational(239, 100);
      return new Rational(width, height);
    }

    public final void detachWindowSurface(SurfaceView surface) {
      PictureInPictureController controller = current;
      MainActivity activity = controller != null ? controller.activity : null;
      if (activity != null) activity.detachPipSurface(surface);
    }

    public final PictureInPictureActivity getWindowActivity() {
      return windowActivity;
    }

    public final void setWindowActivity(PictureInPictureActivity a) {
      windowActivity = a;
    }

    public final void windowEvent(String event) {
      PictureInPictureController controller = current;
      // Events are dropped when no controller is current.
      if (controller != null) controller.sendWindowEvent(event);
    }
  }

  /**
   * The Flutter side must use the same channel name.
   */
  public static final String CHANNEL = "com.calsavel.vaultexplorer/pip";
}
