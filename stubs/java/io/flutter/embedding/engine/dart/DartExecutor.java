// Stand-in for the Flutter engine's DartExecutor: the messenger between native code and the (absent) Dart side.
// Dart's calls come in through dispatch (the launcher plays the Dart side); native calls to Dart go to the
// listener, which by default prints them.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile BiConsumer<String, MethodCall> toDart =
            (channel, call) -> System.out.println("<- " + channel + " " + call.method + " " + call.arguments);

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        toDart.accept(channel, call);
        if (callback != null) callback.success(null);
    }

    /** Dart's side: a call on [channel]; a channel with no handler answers notImplemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }

    /** Where native calls to Dart go. */
    public void setDartListener(BiConsumer<String, MethodCall> listener) {
        toDart = listener;
    }
}
