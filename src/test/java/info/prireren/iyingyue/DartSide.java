/*
 * Drives the app from standard input with no Flutter engine: main runs play through JUnitCore so
 * that the Robolectric runner sets up the Android environment first. play builds MainActivity,
 * takes the messenger its engine holds, and turns each line into a MethodCall whose argument comes
 * from argument. It then prints whatever the registered handler reports through the Result.
 */
package info.prireren.iyingyue;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric, then plays the Dart side. Each line of standard
 * input is a call, CHANNEL METHOD [ARGUMENT]; each reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    public static void main(String[] args) {
        // Running the class through JUnitCore, not calling play directly, is what gives it the
        // Robolectric runner and Android classes.
        Result run = new JUnitCore().run(DartSide.class);
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when play finished without a failure, so a calling script can
        // check it.
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Sends the app's android.util.Log output to standard output, between the printed replies.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 3 keeps spaces inside the argument, so "ch m {\"a\": 1, \"b\": 2}"
            // still passes its whole JSON text.
            String[] parts = line.trim().split(" ", 3);
            // Blank lines and lines with a channel but no method are skipped.
            if (parts.length < 2) {
                continue;
            }
            // The stub messenger calls the handler on this thread, so a reply prints before the
            // next line is read. A channel with no handler prints notImplemented.
            messenger.send(parts[0], new MethodCall(parts[1], argument(parts.length > 2 ? parts[2] : null)),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object reply) {
                            System.out.println("reply: " + reply);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("notImplemented");
                        }
                    });
        }
    }

    /** A JSON object becomes a Map in its own order, JSON null as null; any other text stays a String. */
    static Object argument(String text) throws JSONException {
        // Only text starting with "{" is parsed, so "5" or "true" reach the handler as Strings.
        // Malformed JSON throws here and fails play.
        if (text == null || !text.startsWith("{")) {
            return text;
        }
        JSONObject json = new JSONObject(text);
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null is stored as Java null, not as org.json's null marker. Nested objects and
            // arrays stay org.json values rather than Maps.
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }
}
