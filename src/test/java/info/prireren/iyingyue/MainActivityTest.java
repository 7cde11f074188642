/*
 * Checks MainActivity under Robolectric by sending calls into its engine's messenger as the Dart
 * side would, over three channel names. start builds a fresh activity before each test. send can
 * return the replies in a list straight away because the stub messenger runs the handler
 * synchronously. The tests expect the assets and the export folders to exist after setup, and
 * replies that show how arguments are bound to a native entry. The expected reply
 * "method:s1,s2,s3,i1,i2,i3,bool" has three string slots, three int slots and one boolean slot.
 * Settings are expected to be read from FlutterSharedPreferences.
 */
package info.prireren.iyingyue;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This channel is expected to answer getWordMeaning just as DIRECT does.
     */
    private static final String BATTERY = "samples.flutter.io/battery";
    private static final String DIRECT = "iyingyue/direct_channel";
    private static final String ALL_IN_ONE = "iyingyue/allinone_channel";
    /**
     * Stored in place of a notImplemented reply. A success reply of this same String would look
     * identical.
     */
    private static final String NOT_IMPLEMENTED = "notImplemented";

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call as the Dart side does; returns every reply, notImplemented as NOT_IMPLEMENTED. */
    private List<Object> send(String channel, String method, Object arguments) {
        // An empty result means the handler reported neither success nor notImplemented before
        // send returned.
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object reply) {
                        replies.add(reply);
                    }

                    @Override
                    public void notImplemented() {
                        replies.add(NOT_IMPLEMENTED);
                    }
                });
        return replies;
    }

    @Test
    public void startCopiesAssetsMakesFoldersAndRegistersChannels() throws Exception {
        // Each asset is compared byte for byte with src/main/assets, a path relative to the
        // working directory, so the tests must run from the module folder.
        File filesDir = activity.getExternalFilesDir(null);
        for (String asset : new String[] {"web/index.html", "web/upload.html", "dict.gtx", "柯林斯双解.mdx"}) {
            assertArrayEquals(asset, Files.readAllBytes(Paths.get("src/main/assets", asset)),
                    Files.readAllBytes(new File(filesDir, asset).toPath()));
        }
        assertTrue(Environment.getExternalStoragePublicDirectory("iYingYue/exports").isDirectory());
        assertEquals(singletonList("getWordMeaning:apple,,,0,0,0,false"), send(BATTERY, "getWordMeaning", "apple"));
        assertEquals(singletonList("getWordMeaning:pear,,,0,0,0,false"), send(DIRECT, "getWordMeaning", "pear"));
        assertEquals(singletonList("search(fig)"), send(ALL_IN_ONE, "search", "fig"));
    }

    @Test
    public void typedCallsReachTheirNativeEntry() {
        assertEquals(singletonList("getSentences:apple,,,0,0,0,false"), send(DIRECT, "getSentences", "apple"));
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("0", "book");
        count.put("1", 5);
        // Expects the int 12 + 4 + 5 = 21, from the method name, the string and the int.
        assertEquals(singletonList("getWordCount".length() + "book".length() + 5), send(DIRECT, "getWordCount", count));
        Map<String, Object> flag = new LinkedHashMap<>();
        flag.put("0", true);
        assertEquals(singletonList(true), send(DIRECT, "setSettingWithBool", flag));
    }

    @Test
    public void exportCallsMakeTheDocsFolders() {
        File docs = Environment.getExternalStoragePublicDirectory("iYingYue");
        File exports = new File(docs, "exports");
        // Deleting exports and then its parent succeeds only if both are empty. The call must then
        // make both folders again.
        assertTrue(exports.delete() && docs.delete());
        assertEquals(singletonList(null), send(DIRECT, "ensureUserDocsDirMaked", null));
        assertTrue(exports.isDirectory());
        assertTrue(exports.delete() && docs.delete());
        assertEquals(singletonList(null), send(DIRECT, "exportSelection", "txt"));
        assertTrue(exports.isDirectory());
    }

    @Test
    public void allInOneCallsPassAStringOrKeyZero() {
        assertEquals(singletonList("search(apple)"), send(ALL_IN_ONE, "search", "apple"));
        // A HashMap has no set order, yet the reply uses "pear", so key "0" is chosen by name, not
        // by position.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("1", "fig");
        arguments.put("0", "pear");
        assertEquals(singletonList("search(pear)"), send(ALL_IN_ONE, "search", arguments));
    }

    @Test
    public void settingsComeFromFlutterSharedPreferences() {
        // commit writes at once, so the value is there for the call. The stored key carries the
        // "flutter." prefix while the call asks for "language". A missing key such as "theme" is
        // expected to come back as "".
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.language", "en").commit();
        assertEquals(singletonList("en"), send(DIRECT, "getSetting", "language"));
        assertEquals(singletonList(""), send(DIRECT, "getSetting", "theme"));
    }

    @Test
    public void nameSetsAndSuffixChooseTheNativeEntry() {
        // Expected results: dumpPdfTxts gives 11 + 3 = 14, the "=>string" suffix makes
        // getWordCount answer with a String, and openBook answers null.
        assertEquals(singletonList("dumpPdfTxts".length() + 3), send(DIRECT, "dumpPdfTxts", "abc"));
        assertEquals(singletonList("getWordCount:abc,,,0,0,0,false"), send(DIRECT, "getWordCount=>string", "abc"));
        assertEquals(singletonList(null), send(DIRECT, "openBook", "abc"));
    }

    @Test
    public void mapArgumentsFillSlotsByTypeInOrderOrByKey() {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("w", "apple");
        arguments.put("v", null);
        arguments.put("n", 1);
        arguments.put("b", true);
        arguments.put("x", "pear");
        arguments.put("c", false);
        arguments.put("m", 2);
        arguments.put("y", "fig");
        arguments.put("z", "kiwi");
        arguments.put("o", 3);
        arguments.put("p", 4);
        arguments.put("l", 5L);
        // Values fill slots by type in insertion order, so keys don't matter. The strings give
        // apple, pear, fig and kiwi is left over, null is skipped, and the ints give 1, 2, 3. The
        // first boolean gives true.
        assertEquals(singletonList("getWordMeaning:apple,pear,fig,1,2,3,true"), send(DIRECT, "getWordMeaning", arguments));
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("progress", "10");
        book.put("src", "a.epub");
        book.put("0", "Title");
        // Here "0", "src" and "progress" fill the first, second and third string slots whatever
        // their insertion order.
        assertEquals(singletonList("addBookShelfItem:Title,a.epub,10,0,0,0,false"), send(DIRECT, "addBookShelfItem", book));
    }

    @Test
    public void jsonObjectArgumentIsAnsweredNotImplementedAlone() {
        // singletonList also checks that notImplemented was the only reply.
        assertEquals(singletonList(NOT_IMPLEMENTED), send(DIRECT, "setSetting", new JSONObject()));
    }
}
