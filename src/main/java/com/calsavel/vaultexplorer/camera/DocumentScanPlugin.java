/*
 * Serves a Flutter method channel for document scanning. The detect, process and buildPdf calls
 * have their arguments checked on the calling thread. They then run one at a time on a single
 * daemon worker thread, and their outcomes are posted back through the main looper. detect decodes
 * the image at a reduced size and returns a JPEG preview with the corners found by native code.
 * process crops the image to corners given by the caller, then applies the native warp and an
 * optional filter, rotates the result, and encodes it along with a thumbnail. buildPdf joins the
 * page images into one PDF. dispose detaches the handler and stops the executor from taking new
 * work.
 */
package com.calsavel.vaultexplorer.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calsavel.vaultexplorer.VeLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.exifinterface.media.ExifInterface;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class DocumentScanPlugin implements MethodChannel.MethodCallHandler {
  private final MethodChannel channel;
  private final Handler mainHandler;
  private final ExecutorService executor;

  public DocumentScanPlugin(BinaryMessenger messenger) {
    super();
    this.channel = new MethodChannel(messenger, "com.calsavel.vaultexplorer/docscan");
    this.mainHandler = new Handler(Looper.getMainLooper());
    // With a single thread, queued calls run strictly in the order they were sent and never
    // overlap. Native work and large bitmaps from different requests therefore never run at the
    // same time.
    this.executor = Executors.newSingleThreadExecutor(DocumentScanPlugin::newWorkerThread);
    this.channel.setMethodCallHandler(this);
  }

  private static final Thread newWorkerThread(Runnable r) {
    Thread t = new Thread(r, "docscan-worker");
    // The thread is a daemon, so a worker that is still alive does not keep the JVM from exiting.
    t.setDaemon(true);
    return t;
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    String method = call.method;
    // Any other method ends in notImplemented.
    switch (method) {
      case "detect" : {
        byte[] bytes = call.argument("bytes");
        if (bytes == null) {
          result.error("bad_args", "bytes missing", null);
        } else {
          this.runAsync(result, () -> detect(bytes));
        }
        return;
      }
      case "buildPdf" : {
        List<byte[]> pageBytes = call.argument("pages");
        // An empty page list is rejected with the same error as a missing one.
        if (pageBytes != null && !pageBytes.isEmpty()) {
          this.runAsync(result, () -> buildPdf(pageBytes));
        } else {
          result.error("bad_args", "pages missing", null);
        }
        return;
      }
      case "process" : {
        byte[] bytes = call.argument("bytes");
        if (bytes == null) {
          result.error("bad_args", "bytes missing", null);
          return;
        }

        List<Double> corners = call.argument("corners");
        if (corners != null) {
          // A list of any length other than 8 is treated as missing and gets the same error as a
          // null list below.
          if (corners.size() != 8) {
            corners = null;
          }

          if (corners != null) {
            Integer arg = call.argument("filter");
            // The filter defaults to 1 and is clamped to the range 0..3. A value of 0 skips the
            // native filter step in processOnce.
            int filter = RangesKt.coerceIn(arg != null ? arg : 1, 0, 3);
            arg = call.argument("rotation");
            // Rotation is not clamped here. processOnce normalizes any integer, so for example -90
            // becomes 270.
            int rotDeg = arg != null ? arg : 0;
            arg = call.argument("maxLongSide");
            // The default is 3000, clamped to 300..6000, so for example 8000 becomes 6000 and 100
            // becomes 300.
            int maxSide = RangesKt.coerceIn(arg != null ? arg : 3000, 300, 6000);
            arg = call.argument("quality");
            int quality = RangesKt.coerceIn(arg != null ? arg : 88, 50, 100);
            // An effectively final copy is needed because the lambda cannot capture corners, which
            // is reassigned above.
            List<Double> validCorners = corners;
            this.runAsync(result, () -> process(bytes, validCorners, filter, rotDeg, maxSide, quality));
            return;
          }
        }

        result.error("bad_args", "corners must hold 8 numbers", null);
        return;
      }
    }

    result.notImplemented();
  }

  // Runs the task on the worker thread and reports its outcome on the main thread.
  private final void runAsync(MethodChannel.Result result, Function0<?> task) {
    this.executor.execute(() -> {
      try {
        // Whatever the task returns goes to success. Results are posted to the main handler
        // because a Flutter MethodChannel.Result has to be answered on the platform thread.
        Object value = task.invoke();
        this.mainHandler.post(() -> result.success(value));
      } catch (OutOfMemoryError e) {
        this.mainHandler.post(() -> result.error("out_of_memory", "Not enough memory to process the page", null));
      } catch (Exception e) {
        if (VeLog.INSTANCE.getEnabled()) {
          Log.w("DocumentScan", "scan task failed", e);
        }
        this.mainHandler.post(() -> result.error("scan_failed", e.getMessage(), null));
      }
    });
  }

  /**
   * The corners are computed on the same bitmap that becomes the preview. The returned width,
   * height and corners therefore all refer to the preview's pixel grid.
   */
  private final Map<String, Object> detect(byte[] bytes) {
    Bitmap bm = this.decodeUpright(bytes, 1600);
    if (bm == null) {
      throw new IllegalArgumentException("Cannot decode image");
    } else {
      try {
        int w = bm.getWidth();
        int h = bm.getHeight();
        float[] corners = DocumentScanNative.INSTANCE.nativeDetectRgba(this.toDirectBuffer(bm), w, h);
        // The initial capacity is only a size guess of one eighth of the pixel count; the stream
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 8);
        bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
        List<Double> cornerList = null;
        // A null native result means corners is sent as null and score as 0.0. Otherwise the array
        // has to hold at least nine values: eight corner coordinates at indexes 0 to 7 and the
        // score at index 8.
        if (corners != null) {
          cornerList = new ArrayList<>(8);
          for (int i = 0; i < 8; i++) {
            cornerList.add((double) corners[i]);
          }
        }
        return MapsKt.mapOf(new Pair[]{new Pair<>("preview", out.toByteArray()), new Pair<>("width", w), new Pair<>("height", h), new Pair<>("corners", cornerList), new Pair<>("score", corners != null ? corners[8] : 0.0)});
      } finally {
        // The bitmap is recycled in finally, so its pixel memory is released whether encoding
        // succeeds or throws.
        bm.recycle();
      }
    }
  }

  // Retries once at half the output size if the first attempt runs out of memory.
  private final Map<String, Object> process(byte[] bytes, List<Double> corners, int filter, int rotDeg, int maxSide, int jpegQuality) {
    try {
      return this.processOnce(bytes, corners, filter, rotDeg, maxSide, jpegQuality);
    } catch (OutOfMemoryError e) {
      // For example, a maxSide of 3000 is retried at 1500. A second OutOfMemoryError is not caught
      // here, so it reaches runAsync, which reports out_of_memory.
      return this.processOnce(bytes, corners, filter, rotDeg, maxSide / 2, jpegQuality);
    }
  }

  /**
   * The steps run in this order: clamp the corners, decode near maxSide, copy the pixels into a
   * direct buffer, ask native code for the output size, then warp and optionally filter. After
   * that the result is rotated and encoded both as a full JPEG and as a 160x160 thumbnail.
   */
  private final Map<String, Object> processOnce(byte[] bytes, List<Double> corners, int filter, int rotDeg, int maxSide, int jpegQuality) {
    float[] c = new float[8];

    for (int i = 0; i < 8; ++i) {
      // Each coordinate is pinned to the range 0..1 rather than rejected, so 1.2 becomes 1.0 and
      // -0.1 becomes 0.0.
      c[i] = RangesKt.coerceIn((float) ((Number) corners.get(i)).doubleValue(), 0.0F, 1.0F);
    }

    // maxSide is a lower bound for decodeUpright, so a large source decodes with its long side
    // between maxSide and just under twice maxSide.
    Bitmap bm = this.decodeUpright(bytes, maxSide);
    if (bm == null) {
      throw new IllegalArgumentException("Cannot decode image");
    } else {
      int srcW = bm.getWidth();
      int srcH = bm.getHeight();
      ByteBuffer src = this.toDirectBuffer(bm);
      // The pixels are already copied into src, so the bitmap is recycled before the output buffer
      // is allocated. This lowers peak memory.
      bm.recycle();
      int[] size = DocumentScanNative.INSTANCE.nativeOutputSize(c, srcW, srcH, maxSide);
      // A null size means native code rejected the corner quadrilateral, and the error is reported
      // as scan_failed.
      if (size == null) {
        throw new IllegalStateException("Invalid corner geometry");
      } else {
        int outW = size[0];
        int outH = size[1];
        // The buffer uses four bytes per pixel, matching the ARGB_8888 bitmap that
        // copyPixelsFromBuffer fills below.
        ByteBuffer out = ByteBuffer.allocateDirect(outW * outH * 4);
        if (!DocumentScanNative.INSTANCE.nativeWarp(src, srcW, srcH, c, out, outW, outH)) {
          throw new IllegalStateException("Warp failed");
        } else if (filter != 0 && !DocumentScanNative.INSTANCE.nativeFilter(out, outW, outH, filter)) {
          throw new IllegalStateException("Filter failed");
        } else {
          Bitmap result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
          result.copyPixelsFromBuffer(out);
          // Maps any integer into 0..359. For example, -90 gives 270, 450 gives 90 and 720 gives
          // 0, which skips the rotation.
          int rot = (rotDeg % 360 + 360) % 360;
          if (rot != 0) {
            int w = result.getWidth();
            int h = result.getHeight();
            Matrix m = new Matrix();
            m.postRotate(rot);
            Bitmap rotated = Bitmap.createBitmap(result, 0, 0, w, h, m, true);
            result.recycle();
            result = rotated;
          }

          try {
            ByteArrayOutputStream jpegOut = new ByteArrayOutputStream(result.getWidth() * result.getHeight() / 6);
            result.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpegOut);
            byte[] jpeg = jpegOut.toByteArray();
            Bitmap thumb = ThumbnailUtils.extractThumbnail(result, 160, 160);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] thumbnail = baos.toByteArray();
            // result is recycled in finally, so thumb is recycled here only when it is a different
            // object.
            if (thumb != result) {
              thumb.recycle();
            }

            // Width and height are read here, before the finally block recycles result.
            return MapsKt.mapOf(new Pair[]{new Pair<>("bytes", jpeg), new Pair<>("thumbnail", thumbnail), new Pair<>("width", result.getWidth()), new Pair<>("height", result.getHeight())});
          } finally {
            result.recycle();
          }
        }
      }
    }
  }

  // Falls back to re-encoding every page as JPEG if the raw pages are rejected.
  private final byte[] buildPdf(List<byte[]> pages) {
    // If native code returns null, every page is re-encoded through toJpeg and the build is tried
    // once more. A second null throws.
    byte[] pdf = DocumentScanNative.INSTANCE.nativeBuildPdf(pages.toArray(new byte[0][]));
    if (pdf != null) {
      return pdf;
    } else {
      List<byte[]> jpegs = new ArrayList<>(pages.size());
      for (byte[] page : pages) {
        // toJpeg throws if a page cannot be decoded, and that one page fails the whole build.
        jpegs.add(this.toJpeg(page));
      }

      pdf = DocumentScanNative.INSTANCE.nativeBuildPdf(jpegs.toArray(new byte[0][]));
      if (pdf != null) {
        return pdf;
      } else {
        throw new IllegalStateException("PDF build failed");
      }
    }
  }

  // Decodes with a power-of-two sample size and applies the EXIF orientation.
  private final Bitmap decodeUpright(byte[] bytes, int targetMin) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // This first pass reads only the image dimensions and allocates no pixels.
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    // Non-positive bounds mean the bytes could not be read as an image, so the method returns
    // null.
    if (opts.outWidth > 0 && opts.outHeight > 0) {
      int scale = 1;
      int longSide = Math.max(opts.outWidth, opts.outHeight);

      // Doubles the sample size while the halved long side stays at or above targetMin. For
      // example, a 4000 px source with targetMin 1600 gives scale 2 and a 2000 px decode. A 1000
      // px source keeps scale 1, and Integer.MAX_VALUE always keeps scale 1.
      while (longSide / (scale * 2) >= targetMin) {
        scale *= 2;
      }

      // A fresh Options object clears inJustDecodeBounds from the first pass, so this decode
      // produces pixels.
      opts = new BitmapFactory.Options();
      opts.inSampleSize = scale;
      opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
      if (raw == null) {
        return null;
      } else {
        Matrix matrix = this.exifMatrix(bytes);
        if (matrix.isIdentity()) {
          return raw;
        } else {
          Bitmap rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
          // raw is recycled only when a new bitmap came back, so the bitmap that is returned is
          // never a recycled one.
          if (rotated != raw) {
            raw.recycle();
          }

          return rotated;
        }
      }
    } else {
      return null;
    }
  }

  /**
   * Four bytes per pixel matches the ARGB_8888 config that decodeUpright requests. The copy
   * advances the buffer's position, so rewind sets it back to 0 and native readers start at the
   * first pixel.
   */
  private final ByteBuffer toDirectBuffer(Bitmap bm) {
    ByteBuffer buf = ByteBuffer.allocateDirect(bm.getWidth() * bm.getHeight() * 4);
    bm.copyPixelsToBuffer(buf);
    ((Buffer) buf).rewind();
    return buf;
  }

  /**
   * Decodes at full size, applies the EXIF orientation and re-encodes at quality 90. This gives
   * nativeBuildPdf a JPEG for input in any format BitmapFactory can read.
   */
  private final byte[] toJpeg(byte[] bytes) {
    Bitmap bitmap = this.decodeUpright(bytes, Integer.MAX_VALUE);
    if (bitmap == null) {
      throw new IllegalArgumentException("Cannot decode page");
    } else {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return bos.toByteArray();
      } finally {
        bitmap.recycle();
      }
    }
  }

  /**
   * Maps the EXIF orientation to the transform that makes the image upright. Values outside the
   * switch fall into default and give the identity matrix, which decodeUpright treats as no
   * change.
   */
  private final Matrix exifMatrix(byte[] bytes) {
    int orientation;
    try {
      orientation = (new ExifInterface(new ByteArrayInputStream(bytes))).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (Exception e) {
      // Unreadable EXIF counts as ORIENTATION_NORMAL, which leaves the image unchanged.
      orientation = ExifInterface.ORIENTATION_NORMAL;
    }

    Matrix m = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_NORMAL :
      default :
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL :
        m.setScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180 :
        m.setRotate(180.0F);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL :
        // A 180° turn followed by a horizontal mirror equals a top-to-bottom mirror, because the
        // combined scale is (1, -1).
        m.setRotate(180.0F);
        m.postScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE :
        // The transpose and transverse cases both combine a quarter turn with a horizontal mirror;
        // they differ only in the direction of the turn.
        m.setRotate(90.0F);
        m.postScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90 :
        m.setRotate(90.0F);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE :
        m.setRotate(-90.0F);
        m.postScale(-1.0F, 1.0F);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270 :
        m.setRotate(-90.0F);
    }

    return m;
  }

  /**
   * shutdown still lets tasks that are already queued run, and their results are still posted to
   * the main handler.
   */
  public final void dispose() {
    this.channel.setMethodCallHandler(null);
    this.executor.shutdown();
  }
}
