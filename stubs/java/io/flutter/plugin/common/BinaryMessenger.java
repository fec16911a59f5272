// Stand-in for the Flutter engine's BinaryMessenger (the Flutter engine and the Dart UI are a host this repo does not
// have). Messages pass in-process as Java objects, as Flutter's standard codec hands them over.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Routes Dart's calls on [channel] to [handler]; null detaches. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from native code to Dart. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
