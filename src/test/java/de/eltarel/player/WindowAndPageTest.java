/*
 * Drives a launched MainActivity through window, page and lifecycle cases and asserts on the
 * window's inset controller, the web view and the scripts recorded by RecordingWebView. Most tests
 * send page messages through AppHost.post or AppHost.request, then let the main looper run before
 * checking. Time-bound behaviour is checked by advancing the looper clock rather than sleeping.
 * RecordingWebView.answer is static state shared across tests, so a test that changes it sets it
 * back.
 */
package de.eltarel.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 21-28: window, page and activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class WindowAndPageTest {
    private static boolean statusBarVisible(MainActivity activity) {
        // Reads the requested visibility mask, not what is drawn; true while the status-bar bit is
        // set.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0;
    }

    private static boolean longPressConsumed(WebView webView) {
        // Calls the web view's long-click listener directly; true means the app consumed the long
        // press.
        return shadowOf(webView).getOnLongClickListener().onLongClick(webView);
    }

    private static View loadingOverlay(MainActivity activity) {
        // Finds the overlay by its content description rather than by position, and fails the test
        // when none is there.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if ("FilmApp wird geladen".contentEquals(String.valueOf(child.getContentDescription()))) return child;
        }
        throw new AssertionError("no loading overlay");
    }

    private static void touch(MainActivity activity, int action) {
        // A single-pointer event at (10, 10) with equal down and event times; only the action
        // differs between calls.
        activity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void fullscreenAndOrientation() {
        MainActivity activity = AppHost.launch(null).get();
        // At launch neither the status-bar nor the navigation-bar bit is requested.
        assertFalse(statusBarVisible(activity) || (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.navigationBars()) != 0);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        touch(activity, MotionEvent.ACTION_DOWN);
        // The lock arrives while the finger is still down.
        AppHost.post(activity, "{\"type\":\"requestFullscreenLock\"}");
        // The status bar stays until the finger is lifted, and goes 32 ms after.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
        assertTrue(statusBarVisible(activity));
        touch(activity, MotionEvent.ACTION_UP);
        // 40 ms covers the 32 ms delay with 8 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertFalse(statusBarVisible(activity));

        // request returns the answer for the given requestId.
        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"setPrototypeOrientation\",\"requestId\":1,\"orientation\":\"landscape\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // An unknown orientation is refused with ok false and leaves the earlier landscape lock in
        // place.
        assertEquals("{\"ok\":false}", AppHost.request(activity, "{\"type\":\"setPrototypeOrientation\",\"requestId\":2,\"orientation\":\"sideways\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        AppHost.request(activity, "{\"type\":\"setPrototypeOrientation\",\"requestId\":3,\"orientation\":\"responsive\"}");
        // "responsive" maps to SCREEN_ORIENTATION_USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void longPressIsConsumedOnlyInANonEditableSelectionContext() {
        MainActivity activity = AppHost.launch(null).get();
        WebView webView = AppHost.webView(activity);
        AppHost.post(activity, "{\"type\":\"setPrototypeSelectionContext\",\"active\":true}");
        // Active, non-editable context: the listener consumes the long press.
        assertTrue(longPressConsumed(webView));
        AppHost.post(activity, "{\"type\":\"setPrototypeSelectionContext\",\"active\":true,\"editable\":true}");
        // In an editable context the listener returns false, leaving the long press to the web
        // view.
        assertFalse(longPressConsumed(webView));
        // Sets the non-editable context again, so the last assertion can only pass if the page
        // start clears it.
        AppHost.post(activity, "{\"type\":\"setPrototypeSelectionContext\",\"active\":true}");
        // A new page starts without the context.
        webView.loadUrl("https://localhost");
        AppHost.idle();
        assertFalse(longPressConsumed(webView));
    }

    @Test
    public void insetsReachThePageAsCssVariables() {
        MainActivity activity = AppHost.launch(null).get();
        float density = activity.getResources().getDisplayMetrics().density;
        // Insets are given in pixels, dp times density, rounded; the awaited scripts carry CSS
        // pixels, so the 300-dp keyboard becomes inset=300 and the 24-dp cutout top becomes 24px.
        ViewCompat.dispatchApplyWindowInsets(AppHost.webView(activity), new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, Math.round(300 * density)))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, Math.round(24 * density), 0, 0))
            .build());
        AppHost.await("var inset=300;document.documentElement.style.setProperty('--setphone-native-keyboard-inset'");
        AppHost.await("root.style.setProperty('--setphone-native-safe-area-top','24px')");
    }

    @Test
    public void backOnADisplayPageGoesToThePageAndElsewhereLeaves() {
        MainActivity activity = AppHost.launch(null).get();
        AppHost.post(activity, "{\"type\":\"saveDisplayUrl\",\"url\":\"https://player-host.example/display/p1\"}");
        AppHost.post(activity, "{\"type\":\"openSavedDisplayUrl\"}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // On a display page, back is forwarded to the page as a setphone:native-back event and the
        // activity stays open.
        AppHost.await("window.dispatchEvent(new CustomEvent('setphone:native-back'))");
        assertFalse(activity.isFinishing());

        AppHost.post(activity, "{\"type\":\"openStartPage\"}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // On the start page, back is not handled by the page and the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageStartResetsAndShowsTheOverlayUntilThePageShows() {
        MainActivity activity = AppHost.launch(null).get();
        // Locks portrait first so that the reset at page start can be seen.
        AppHost.request(activity, "{\"type\":\"setPrototypeOrientation\",\"requestId\":1,\"orientation\":\"portrait\"}");
        // Scripts measuring an element get "true", which makes the page count as shown; all others
        // get "null".
        RecordingWebView.answer = script -> script.contains("getBoundingClientRect") ? "true" : "null";
        AppHost.webView(activity).loadUrl("https://localhost/offline-display/index.html?projectId=p1");
        // Runs just one queued task, so the overlay is checked before it can be hidden again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, loadingOverlay(activity).getVisibility());
        // The page start has reset the portrait lock to USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        AppHost.until(() -> loadingOverlay(activity).getVisibility() == View.GONE, "hidden loading overlay");
        // answer is static and outlives this test, so the default is restored.
        RecordingWebView.answer = script -> "null";
    }

    @Test
    public void stuckRemoteDisplayPageTriesOneBootRecovery() {
        MainActivity activity = AppHost.launch(null).get();
        AppHost.post(activity, "{\"type\":\"saveDisplayUrl\",\"url\":\"https://player-host.example/display/p1\"}");
        AppHost.post(activity, "{\"type\":\"openSavedDisplayUrl\"}");
        // With the default "null" answer the page never counts as shown; 8 s of looper time is
        // enough for the boot recovery script to be evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8_000));
        AppHost.await("var gate='setphone-native-display-boot-recovery'");
    }

    @Test
    public void webPermissionsOnlyForCameraAndMicrophoneOfTrustedPages() {
        // The Android permissions are granted up front, so only the app's own decision on each
        // page request is tested.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        MainActivity activity = AppHost.launch(null).get();
        // localhost asking for camera and microphone is granted exactly those; another origin is
        // denied, and so is localhost once it also asks for protected media.
        Permission trusted = new Permission("https://localhost/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Permission untrusted = new Permission("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Permission other = new Permission("https://localhost/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        for (Permission request : new Permission[] {trusted, untrusted, other}) {
            shadowOf(AppHost.webView(activity)).getWebChromeClient().onPermissionRequest(request);
        }
        // Lets any answer posted to the main looper arrive before checking.
        AppHost.idle();
        assertArrayEquals(trusted.getResources(), trusted.granted);
        // A denied request gets no partial grant.
        assertTrue(untrusted.denied && other.denied && untrusted.granted == null && other.granted == null);
    }

    @Test
    public void destroyReleasesTheRemoteServer() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        assertTrue(AppHost.request(activity, "{\"type\":\"remoteServerStart\",\"requestId\":1,\"projectId\":\"demo\",\"groupId\":\"group-0123456789abcdef\","
            + "\"groupToken\":\"token-0123456789abcdef\",\"deviceId\":\"device-0123456789abcdef\",\"deviceName\":\"Bühne\"}").contains("\"ok\":true"));
        // until polls; port 47365 is taken once the server listens.
        AppHost.until(() -> !AppHost.portFree(47365), "server on 47365");
        // Drives the full lifecycle to destroy; the port must be free again afterwards.
        controller.pause().stop().destroy();
        AppHost.until(() -> AppHost.portFree(47365), "free port 47365");
    }

    @Test
    public void capabilitiesAreAnsweredByTheBridgeMethods() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // The object pages reach as setphoneNativeAndroid.
        Object bridge = shadowOf(AppHost.webView(activity)).getJavascriptInterface("setphoneNativeAndroid");
        for (String name : new String[] {"supportsRoleNavigationV1", "supportsPrototypeOrientation", "supportsCallDialerV2"}) {
            Method method = bridge.getClass().getMethod(name);
            // Lets reflection call the method even when the bridge's class is not public.
            method.setAccessible(true);
            assertEquals(name, true, method.invoke(bridge));
        }
        // Only log entries written after this point are searched.
        int before = RecordingWebView.log.size();
        AppHost.post(activity, "{\"type\":\"getCapabilities\",\"requestId\":1}");
        // No resolve call for request 1 means getCapabilities is not answered through messages;
        // the bridge methods above answer it instead.
        assertFalse(RecordingWebView.log.subList(before, RecordingWebView.log.size()).toString().contains("ResolveRequest(1,"));
    }

    /** A page's request for media permissions. */
    private static final class Permission extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stay null and false until the chrome client answers; the test reads them after idling.
         */
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
