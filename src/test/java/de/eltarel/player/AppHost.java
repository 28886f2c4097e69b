package de.eltarel.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as a device does and talks to it as its pages do. */
final class AppHost {
    private AppHost() {}

    /** Launches the activity with the intent (a launcher intent when null), as the system would. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Cleared on each launch so that await and answer find only this launch's loads and
        // scripts. A reused requestId would otherwise match an earlier resolve.
        RecordingWebView.log.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
            MainActivity.class,
            intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup();
        idle();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Posts a page message to window.setphoneNativeAndroid.postMessage and runs the main looper. */
    static void post(MainActivity activity, String message) {
        send(activity, message);
        idle();
    }

    /** Posts a page message as post does, leaving it queued on the main looper. */
    static void send(MainActivity activity, String message) {
        // The interface object's class is not visible here, so postMessage is found and called
        // reflectively.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("setphoneNativeAndroid");
        try {
            Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
            postMessage.setAccessible(true);
            postMessage.invoke(bridge, message);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Runs the main looper until a load or script containing text appears, for at most 10 s. */
    static String await(String text) {
        String[] found = new String[1];
        until(() -> {
            // The first matching entry is kept; later matches do not replace it.
            for (String entry : RecordingWebView.log) if (found[0] == null && entry.contains(text)) found[0] = entry;
            return found[0] != null;
        }, "a load or script containing " + text);
        return found[0];
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void until(BooleanSupplier condition, String what) {
        // The deadline uses the wall clock, not the looper clock that idle advances.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("No " + what + " in " + RecordingWebView.log);
            idle();
        }
    }

    /** The answer a request got in the page: the result argument of its resolve call. */
    static String answer(int requestId) {
        String call = "__setphoneNativeResolveRequest(" + requestId + ",";
        String entry = await(call);
        // Example: "__setphoneNativeResolveRequest(3,{\"ok\":true})" gives {"ok":true}. The result
        // is cut at the last ')' of the entry.
        String tail = entry.substring(entry.indexOf(call) + call.length());
        return tail.substring(0, tail.lastIndexOf(')'));
    }

    /** Posts a page message with a requestId and returns its answer. */
    static String request(MainActivity activity, String message) {
        post(activity, message);
        try {
            // A message without a requestId is still posted, then fails with an AssertionError.
            return answer(new org.json.JSONObject(message).getInt("requestId"));
        } catch (org.json.JSONException error) {
            throw new AssertionError(error);
        }
    }

    /** The URL of the newest load. */
    static String lastLoad() {
        String last = null;
        // The newest "load " entry wins; the result is null when nothing was loaded.
        for (String entry : RecordingWebView.log) if (entry.startsWith("load ")) last = entry.substring(5);
        return last;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setphone.nativePlayer", Context.MODE_PRIVATE);
    }

    /** Leaves a cached material document for the project, as an earlier save would. */
    static void cacheDocument(String projectId) throws IOException {
        File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SetphoneMaterialCache/" + projectId + "/document.json");
        document.getParentFile().mkdirs();
        Files.writeString(document.toPath(), "{}");
    }

    /** Whether nothing listens on the port of this test host. */
    static boolean portFree(int port) {
        // Binding the port tests whether it is free. try-with-resources releases it again at once.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException busy) {
            return false;
        }
    }

    /** Runs the main looper and lets about 10 ms pass, on the device's clock and on the wall. */
    static void idle() {
        // Both clocks advance, so delayed looper tasks and real threads, such as the remote
        // server's, can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try { Thread.sleep(10); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    }
}
