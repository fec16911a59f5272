/* Stand-in for libvaultexplorer, the app's native image code (DocumentScanNative's JNI functions).
 * Built by the Maven build for the machine it runs on. TODO(Document scanning: detect, process and buildPdf work
 * through the docscan channel, on the native library's stand-in): the five functions. */
#include <jni.h>
