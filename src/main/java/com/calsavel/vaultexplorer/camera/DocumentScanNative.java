/*
 * Binds to native document-scan routines from the vaultexplorer library, which is loaded when the
 * class is first initialized. The routines cover corner detection on RGBA pixels, sizing the
 * output, perspective warping, filtering pages and building a PDF from JPEG pages.
 */
package com.calsavel.vaultexplorer.camera;

import java.nio.ByteBuffer;

public final class DocumentScanNative {
  public static final DocumentScanNative INSTANCE = new DocumentScanNative();

  private DocumentScanNative() {
  }

  public final native float[] nativeDetectRgba(ByteBuffer rgba, int w, int h);

  public final native int[] nativeOutputSize(float[] corners, int srcW, int srcH, int maxLongSide);

  public final native boolean nativeWarp(ByteBuffer src, int srcW, int srcH, float[] corners, ByteBuffer dst, int outW, int outH);

  public final native boolean nativeFilter(ByteBuffer buf, int w, int h, int filter);

  public final native byte[] nativeBuildPdf(byte[][] jpegs);

  static {
    System.loadLibrary("vaultexplorer");
  }
}
