/*
 * Private constants that repeat the channel name, detect long side and log tag that
 * DocumentScanPlugin writes inline.
 */
package com.calsavel.vaultexplorer.camera;

public final class DocumentScanPluginKt {
  private static final int DETECT_LONG_SIDE = 1600;
  private static final String DOC_SCAN_CHANNEL = "com.calsavel.vaultexplorer/docscan";
  private static final String DOC_SCAN_TAG = "DocumentScan";
}
