/*
 * Bridges a Flutter UI to a native library. At engine setup it opens the preferences file, copies
 * bundled assets into the app's external files folder, hands the working folders to native code,
 * registers the method channels and finally calls the native start-up routine. Calls on the two
 * general channels are unpacked into up to three strings, three ints and one Boolean. They are
 * then sent to one of four typed native entry points, chosen from the method name or from a
 * "=>type" suffix on it. The third channel passes one string to a generic native call and returns
 * its string result.
 */
package info.prireren.iyingyue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity {
    /**
     * The battery channel and the direct channel are served by the same handler, so a call behaves
     * the same whichever of the two it arrives on.
     */
    private static final String CHANNEL = "samples.flutter.io/battery";
    private static final String CHANNEL_D = "iyingyue/direct_channel";
    /**
     * Channel for the simpler handler that forwards one string argument to the generic native
     * invokeMethod and returns a string.
     */
    private static final String CHANNEL_A = "iyingyue/allinone_channel";
    /**
     * File name and key prefix used to read string values stored by the Flutter side; a key "x" is
     * looked up as "flutter.x".
     */
    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
    private static final String _pref_prefix = "flutter.";

    /**
     * Opened in configureFlutterEngine, so getPreferencesValue must not run before the engine is
     * configured.
     */
    private SharedPreferences preferences;

    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        // Plugins are registered before any channel of this class is set up.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // The preferences are loaded before the channels exist, so a channel call can never see
        // this field unset.
        preferences = getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // This first native call happens after the static initializer has loaded the library; if
        // loading failed, the class could not have been initialised at all.
        String message = stringFromJNI();
        Log.d("iyingyue", "from jni:" + message);

        // Assets are copied and the native paths are set before the channels are registered and
        // before initApp, so native code has its folders and files when the first call arrives.
        initAppPaths();
        registerChannel(flutterEngine);

        initApp();
    }

    /**
     * Returns an empty string when the key is missing, so callers cannot tell a missing key from a
     * stored empty value.
     */
    String getPreferencesValue(String key) {
        return preferences.getString(_pref_prefix + key, "");
    }

    /**
     * Copies one bundled asset to an absolute path in 1024-byte chunks and overwrites any existing
     * file. Errors are only printed, so a failed copy is silent to the caller.
     */
    void copyFile(Context context, String src, String dst)
    {
        Log.d("iyingyue", "copyFile from " + src + " to " + dst);
        // The asset is opened before the output, so a missing asset throws before any target file
        // is created; try-with-resources closes both streams in either case.
        try (InputStream assetStream = context.getAssets().open(src);
             FileOutputStream out = new FileOutputStream(new File(dst))) {
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream; only the len bytes actually read are written, so
            // the last partial chunk is not padded.
            while ( (len=assetStream.read(buffer)) != -1) {
                out.write(buffer,0,len);
            }
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes a web subfolder under newPath and copies four bundled files into newPath. Because
     * copyFile overwrites, these files are refreshed on every engine configuration.
     */
    public void copyFilesFassets(Context context, String oldPath, String newPath) {
        try {
            (new File(newPath + "/web")).mkdir();
            copyFile(context, "web/index.html", newPath + "/web/index.html");
            copyFile(context, "web/upload.html", newPath + "/web/upload.html");
            copyFile(context, "dict.gtx", newPath + "/dict.gtx");
            copyFile(context, "柯林斯双解.mdx", newPath + "/柯林斯双解.mdx");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void registerChannel(FlutterEngine flutterEngine)
    {
        // Takes the string under key "0" from a map argument, or the argument itself when it is a
        // string. Any other argument shape leaves the string null when it is passed to native
        // code.
        MethodChannel.MethodCallHandler channelHandler_allInOne = new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                String methodName = call.method;
                String stringArgu = null;
                if (call.arguments instanceof Map) {
                    Map<String, Object> arguments = (Map<String, Object>) call.arguments;
                    stringArgu = (String)arguments.get("0");
                }
                else if (call.arguments instanceof String) {
                    stringArgu = (String) call.arguments;
                }
                // The native string result is returned to Dart as is.
                stringArgu = invokeMethod(methodName, stringArgu);
                Log.d("iyingyue", "[JNI] return string:" + stringArgu);
                result.success(stringArgu);
            }
        };
        // Main dispatcher; the name sets below only supply the return type when the method name
        // carries no "=>" suffix.
        MethodChannel.MethodCallHandler channelHandler = new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // The sets are rebuilt on every call. Names not found in any set, and without a
                // suffix, fall through to the void path and answer null.
                Set<String> methodNamesReturnString = new HashSet<>();
                methodNamesReturnString.add("getSetting");
                methodNamesReturnString.add("getWordMeaning");
                methodNamesReturnString.add("saveFile");
                methodNamesReturnString.add("loadRSSChannelsFromServer");
                methodNamesReturnString.add("loadReadToFillStorageArticles");
                methodNamesReturnString.add("getAppResourcesFolder");
                methodNamesReturnString.add("getAppTemporaryFolder");
                methodNamesReturnString.add("provideWords");
                methodNamesReturnString.add("provideUnknownWords");
                methodNamesReturnString.add("loadRSSArticlesPaging");
                methodNamesReturnString.add("getAppStoragePath");
                methodNamesReturnString.add("p1loadKnownWords");
                methodNamesReturnString.add("p2loadHalfWords");

                methodNamesReturnString.add("p2loadNewWords");

                methodNamesReturnString.add("getParseStat");
                methodNamesReturnString.add("parseBook");
                methodNamesReturnString.add("parseString");
                methodNamesReturnString.add("parseWeb");
                methodNamesReturnString.add("parseAndTokenizeText");
                methodNamesReturnString.add("logGetReportData");
                methodNamesReturnString.add("getRankMessage");
                methodNamesReturnString.add("getSyncState");
                methodNamesReturnString.add("getRecentParseItems");
                methodNamesReturnString.add("getRecentExportItems");
                methodNamesReturnString.add("queryFromMDX");

                methodNamesReturnString.add("getWordSentences");
                methodNamesReturnString.add("getEBookTocJson");
                methodNamesReturnString.add("p0getWordAllContextInBook");
                methodNamesReturnString.add("getSentences");

                Set<String> methodNamesReturnInt = new HashSet<>();
                methodNamesReturnInt.add("getWordCount");
                methodNamesReturnInt.add("premiumStorageCapacity");
                methodNamesReturnInt.add("userLogin");
                methodNamesReturnInt.add("userRegister");
                methodNamesReturnInt.add("syncStorageUp");
                methodNamesReturnInt.add("syncStorageDown");
                methodNamesReturnInt.add("preProcessPDF");

                Set<String> methodNamesReturnBool = new HashSet<>();
                methodNamesReturnBool.add("importKnownWordsFromDictByRareness");
                methodNamesReturnBool.add("setSetting");
                methodNamesReturnBool.add("setSettingWithInt");
                methodNamesReturnBool.add("setSettingWithBool");
                methodNamesReturnBool.add("p0turnWordNew");
                methodNamesReturnBool.add("p0turnWordKnown");
                methodNamesReturnBool.add("p0turnWordHalf");
                methodNamesReturnBool.add("p1deleteKnownWords");
                methodNamesReturnBool.add("p1turnWordNew");
                methodNamesReturnBool.add("p2turnWordKnown");
                methodNamesReturnBool.add("p2turnHalfWordKnown");
                methodNamesReturnBool.add("p2deleteHalfWords");
                methodNamesReturnBool.add("turnWordKnown");
                methodNamesReturnBool.add("turnWordHalf");
                methodNamesReturnBool.add("turnWordNew");
                methodNamesReturnBool.add("setParseExtractor");
                methodNamesReturnBool.add("saveSentence");
                methodNamesReturnBool.add("deleteSentence");
                methodNamesReturnBool.add("saveRSSChannel");
                methodNamesReturnBool.add("removeBookShelfItem");
                methodNamesReturnBool.add("updateBookReadingProgress");
                methodNamesReturnBool.add("updateBookDetails");
                // dumpPdfTxts goes into the int set despite its place among the bool names, so it
                // is dispatched as returning an int.
                methodNamesReturnInt.add("dumpPdfTxts");

                methodNamesReturnString.add("addBookShelfItem");
                methodNamesReturnString.add("getBookShelfItems");
                methodNamesReturnString.add("getDiagnoseFile");




                // Defaults for every slot: empty strings, zero ints and false. A method called
                // with fewer arguments gets these values in the unused native parameters.
                String stringArgu1 = "";
                String stringArgu0 = "";
                String stringArgu2 = "";
                int intArgu0 = 0, intArgu1 = 0, intArgu2 = 0;
                Boolean boolArgu0 = false;
                int cStrIdx = 0;
                int cBoolIdx = 0;
                int cIntIdx = 0;
                String expectedReturn = "";

                String methodName = "";
                Log.d("iyingyue", "[JNI] Invoke " + call.method);
                // A suffix overrides the sets: "getWordCount=>string" calls getWordCount but
                // expects a string. The return type is the text after the first "=>".
                if (call.method.contains("=>")) {
                    String[] comps = call.method.split("=>");
                    methodName = comps[0];
                    expectedReturn = comps[1];
                }
                else {
                    methodName = call.method;
                    // The checks run in order without else, so a name present in more than one set
                    // takes the last match: int beats bool, and bool beats string.
                    if (methodNamesReturnString.contains(methodName)) expectedReturn = "string";
                    if (methodNamesReturnBool.contains(methodName)) expectedReturn = "bool";
                    if (methodNamesReturnInt.contains(methodName)) expectedReturn = "int";
                }

                // A JSONObject argument is refused with notImplemented and never reaches native
                // code.
                if (call.arguments instanceof JSONObject) {
                    Log.d("iyingyue", "[JNI] call is JSONObject");
                    result.notImplemented();
                    return;
                }
                else if (call.arguments instanceof Map) {
                    Log.d("iyingyue", "[JNI] call is map");
                    Map<String, Object> arguments = (Map<String, Object>) call.arguments;

                    // Only addBookShelfItem reads its map by key: "0", "src" and "progress" go to
                    // string slots 0, 1 and 2. Missing keys yield null rather than the empty
                    // default.
                    if (methodName.equals("addBookShelfItem")) {
                        stringArgu0 = (String)arguments.get("0");
                        stringArgu1 = (String)arguments.get("src");
                        stringArgu2 = (String)arguments.get("progress");
                        Log.d("iyingyue", "[JNI] string arguments: " + stringArgu0 + "," + stringArgu1 + "," + stringArgu2);
                    }
                    else {
                        // Positions are filled in the map's iteration order, not by key name. Only
                        // the first three strings, the first Boolean and the first three Integers
                        // are kept; later ones are dropped, and null or values of other types
                        // (Long, Double, lists) never fill a slot.
                        for (Map.Entry<String, Object> entry : arguments.entrySet()) {
                            System.out.println("Key = " + entry.getKey().toString() + ", Value = " + String.valueOf(entry.getValue()));
                            if (entry.getValue() instanceof String) {
                                if (cStrIdx == 0) {
                                    stringArgu0 = (String) entry.getValue();
                                    cStrIdx++;
                                } else if (cStrIdx == 1) {
                                    stringArgu1 = (String) entry.getValue();
                                    cStrIdx++;
                                }
                                else if (cStrIdx == 2) {
                                    stringArgu2 = (String) entry.getValue();
                                    cStrIdx++;
                                }
                                Log.d("iyingyue", "[JNI] string argument " + cStrIdx);
                            }
                            if (entry.getValue() instanceof Boolean) {
                                if (cBoolIdx == 0) {
                                    boolArgu0 = (Boolean) entry.getValue();
                                    cBoolIdx++;
                                }
                                Log.d("iyingyue", "[JNI] bool argument " + cBoolIdx);
                            }
                            if (entry.getValue() instanceof Integer) {
                                if (cIntIdx == 0) {
                                    intArgu0 = (Integer) entry.getValue();
                                    cIntIdx++;
                                }
                                else if (cIntIdx == 1) {
                                    intArgu1 = (Integer) entry.getValue();
                                    cIntIdx++;
                                }
                                else if (cIntIdx == 2) {
                                    intArgu2 = (Integer) entry.getValue();
                                    cIntIdx++;
                                }
                                Log.d("iyingyue", "[JNI] int argument " + cIntIdx);
                            }
                        }
                    }
                }
                else if (call.arguments instanceof String) {
                    Log.d("iyingyue", "[JNI] call is String");
                    stringArgu0 = (String) call.arguments;
                }
                else {
                    // With no arguments, every slot keeps its default value.
                    Log.d("iyingyue", "[JNI] no arguments");
                }

                // document directory operations
                if (methodName.equals("p1exportSelectionAsTypeToFile")
                        || methodName.equals("p2exportSelectionAsTypeToFile")
                        || methodName.equals("exportSelectionAsTypeToFile")
                        || methodName.equals("exportSelection")
                )
                    ensureUserDocsDirMaked();
                // This name is handled entirely in Java and answers null without calling native
                // code, whatever the folder creation returned.
                if (methodName.equals("ensureUserDocsDirMaked")) {
                    ensureUserDocsDirMaked();
                    result.success(null);
                    return;
                }

                // Each typed path logs the native result and returns it to Dart unchanged; the
                // slots always go to native code in the same order: three strings, three ints,
                // then the Boolean.
                if (expectedReturn.equals("string")){
                    stringArgu0 = invokeMethodReturnString(methodName, stringArgu0, stringArgu1, stringArgu2, intArgu0, intArgu1, intArgu2, boolArgu0);
                    Log.d("iyingyue", "[JNI] return string:" + stringArgu0);
                    result.success(stringArgu0);
                }
                else if (expectedReturn.equals("int")) {
                    int returnInt = invokeMethodReturnInt(methodName, stringArgu0, stringArgu1, stringArgu2, intArgu0, intArgu1, intArgu2, boolArgu0);
                    Log.d("iyingyue", "[JNI] return int:" + returnInt);
                    result.success(returnInt);
                }
                else if (expectedReturn.equals("bool")) {
                    Boolean returnBool = invokeMethodReturnBool(methodName, stringArgu0, stringArgu1, stringArgu2, intArgu0, intArgu1, intArgu2, boolArgu0);
                    Log.d("iyingyue", "[JNI] return bool:" + returnBool);
                    result.success(returnBool);
                }
                else {
                    // Catches every method with no known return type, including names missing from
                    // all sets.
                    invokeMethodReturnVoid(methodName, stringArgu0, stringArgu1, stringArgu2, intArgu0, intArgu1, intArgu2, boolArgu0);
                    Log.d("iyingyue", "[JNI] return void.");
                    result.success(null);
                }
            }
        };
        // Each channel uses the engine's binary messenger, so the handlers run for calls from that
        // engine only.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(channelHandler);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_D).setMethodCallHandler(channelHandler);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_A).setMethodCallHandler(channelHandler_allInOne);
    }

    /**
     * This makes the docs folder, then its exports folder, where they are missing. It returns
     * false when the exports folder could not be made, and true when both folders exist.
     */
    boolean ensureUserDocsDirMaked() {
        // mkdir creates one level only, so the exports folder below can be made only if this docs
        // folder exists or was just created.
        File docsFolder = Environment.getExternalStoragePublicDirectory("iYingYue");
        if (!docsFolder.exists()) {
            boolean success = docsFolder.mkdir();
            Log.d("iyingyue", "docsFolder create:" + success);
        }
        // If the docs folder could not be made, this mkdir also fails and false is returned. When
        // exports already exists, the method returns true without checking the docs folder again.
        File exportsFolder = Environment.getExternalStoragePublicDirectory("iYingYue/exports");
        if (!exportsFolder.exists()) {
            boolean success = exportsFolder.mkdir();
            Log.d("iyingyue", "exportsFolder create:" + success);
            return success;
        }
        return true;
    }

    /**
     * Makes the same two public folders as ensureUserDocsDirMaked but ignores whether that worked,
     * then copies assets and passes the folder paths to native code.
     */
    void initAppPaths() {
        File cacheDir = getApplicationContext().getExternalCacheDir();
        File contentDir = getApplicationContext().getExternalFilesDir(null);

        File docsFolder = Environment.getExternalStoragePublicDirectory("iYingYue");
        if (!docsFolder.exists()) {
            boolean success = docsFolder.mkdir();
            Log.d("iyingyue", "docsFolder create:" + success);
        }
        File exportsFolder = Environment.getExternalStoragePublicDirectory("iYingYue/exports");
        if (!exportsFolder.exists()) {
            boolean success = exportsFolder.mkdir();
            Log.d("iyingyue", "exportsFolder create:" + success);
        }

        Log.d("iyingyue", "docsFolder:" + docsFolder.getAbsolutePath());
        Log.d("iyingyue", "cacheDir:" + cacheDir.getAbsolutePath());
        Log.d("iyingyue", "filesDir:" + contentDir.getAbsolutePath());

        // The copy must finish before setUpAppPaths, because the files folder is handed to native
        // code as its assets folder.
        copyFilesFassets(getApplicationContext(),"", contentDir.getAbsolutePath());

        // The native side gets five paths in this order: the cache, then the files folder as the
        // assets folder, then the public docs folder, then the files folder twice more as its two
        // extra folders.
        setUpAppPaths(cacheDir.getAbsolutePath(), contentDir.getAbsolutePath(), docsFolder.getAbsolutePath(), contentDir.getAbsolutePath(), contentDir.getAbsolutePath());
    }



    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();
    /**
     * Generic one-string entry point, used only by the allinone channel handler.
     */
    public native String invokeMethod(String methodName, String arguments);
    /**
     * In all four typed entry points, argument0 to argument2 receive the string slots, argument3
     * to argument5 the int slots, and argument6 the Boolean slot.
     */
    public native boolean invokeMethodReturnBool (String methodName, String argument0, String argument1, String argument2, int argument3, int argument4, int argument5, boolean argument6);
    public native int invokeMethodReturnInt (String methodName, String argument0, String argument1, String argument2, int argument3, int argument4, int argument5, boolean argument6);
    public native String invokeMethodReturnString (String methodName, String argument0, String argument1, String argument2, int argument3, int argument4, int argument5, boolean argument6);
    public native void invokeMethodReturnVoid (String methodName, String argument0, String argument1, String argument2, int argument3, int argument4, int argument5, boolean argument6);
    /**
     * Called once from initAppPaths before initApp.
     */
    public native String setUpAppPaths(String cacheDir, String assetsDir, String userDocumentsDir, String extraDirA, String extraDirB);
    public native boolean initApp();

    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs when the class is initialised, before any instance exists, so every native method
        // is bound before configureFlutterEngine calls it.
        System.loadLibrary("native-lib");
    }
}
