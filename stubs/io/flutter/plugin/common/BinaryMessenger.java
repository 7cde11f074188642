// Stand-in for the Flutter embedding (engine and renderer are not rebuilt): only what the app calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** One handler per channel name; the Dart side's stand-in sends its calls through send. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
