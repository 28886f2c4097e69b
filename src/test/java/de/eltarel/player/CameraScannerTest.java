/*
 * Exercises the QR scanner and the embedded camera on a host where binding always fails, so every
 * path ends in an error code, a cancellation or a lifecycle event. Camera presence and permission
 * are set through the shadow package manager and the shadow application. Scanner requests travel
 * through the page bridge. Camera commands go straight to the activity's NativeCameraController,
 * fetched by reflection, and their answers are read from the page by requestId.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 17 and 18: QR scanning and the embedded camera. No camera can bind under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class CameraScannerTest {
    /**
     * A session id the controller accepts; the five-character id short is answered
     * invalid_session.
     */
    private static final String SESSION = "session-0123456789ab";

    /**
     * Always reports the camera feature. Granting grants only CAMERA, while denying also denies
     * RECORD_AUDIO.
     */
    private static void withCamera(boolean granted) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Throws, and so fails the test, when the answer has no code.
     */
    private static String code(String answer) throws Exception {
        return new JSONObject(answer).getString("code");
    }

    /**
     * The field is private to SetphoneBridgeActivity, so it is read by reflection through that
     * class.
     */
    private static NativeCameraController camera(MainActivity activity) throws Exception {
        Field field = SetphoneBridgeActivity.class.getDeclaredField("cameraController");
        field.setAccessible(true);
        return (NativeCameraController) field.get(activity);
    }

    /**
     * extra is appended as raw JSON members and must begin with a comma. The answer is awaited
     * under the same requestId.
     */
    private static String command(MainActivity activity, int requestId, String operation, String extra) throws Exception {
        camera(activity).command(new JSONObject("{\"requestId\":" + requestId + ",\"sessionId\":\"" + SESSION + "\",\"operation\":\"" + operation + "\"" + extra + "}"));
        return AppHost.answer(requestId);
    }

    @Test
    public void scannerWithoutCameraOrPermission() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // Without withCamera no camera feature exists, so the scanner refuses before asking for
        // permission.
        assertEquals("camera_unavailable", code(AppHost.request(activity, "{\"type\":\"scanQrCode\",\"requestId\":1}")));

        withCamera(false);
        // With permission denied, request 2 waits on the permission dialog, so a third request in
        // the meantime is answered busy.
        AppHost.post(activity, "{\"type\":\"scanQrCode\",\"requestId\":2}");
        assertEquals("busy", code(AppHost.request(activity, "{\"type\":\"scanQrCode\",\"requestId\":3}")));
        // Delivering the denial for the scanner's request code answers the waiting request 2.
        activity.onRequestPermissionsResult(NativeQrScannerController.CAMERA_PERMISSION_REQUEST_CODE,
            new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("permission_denied", code(AppHost.answer(2)));

    }

    @Test
    public void scannerFindsNoCameraToBindAndItsCloseButtonCancels() throws Exception {
        withCamera(true);
        MainActivity activity = AppHost.launch(null).get();
        // Permission is granted but no camera binds, so the answer is camera_unavailable together
        // with its reason text.
        assertEquals("{\"ok\":false,\"code\":\"camera_unavailable\",\"reason\":\"Auf diesem Gerät ist keine rückseitige Hauptkamera verfügbar.\"}",
            AppHost.request(activity, "{\"type\":\"scanQrCode\",\"requestId\":1}"));

        // runOneTask runs a single main-looper task instead of idling, so the scanner overlay
        // stays open for the search.
        AppHost.send(activity, "{\"type\":\"scanQrCode\",\"requestId\":2}");
        shadowOf(Looper.getMainLooper()).runOneTask();
        ArrayList<View> close = new ArrayList<>();
        // The close button is found by its content description, and exactly one must be showing.
        activity.getWindow().getDecorView().findViewsWithText(close, "Scanner schließen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, close.size());
        close.get(0).performClick();
        // Clicking it answers the open request as cancelled, and the button is gone afterwards.
        assertEquals("{\"ok\":false,\"code\":\"cancelled\",\"reason\":\"Scanner geschlossen.\"}", AppHost.answer(2));
        close.clear();
        activity.getWindow().getDecorView().findViewsWithText(close, "Scanner schließen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(0, close.size());

        // Back closes an open scanner and nothing else.
        AppHost.send(activity, "{\"type\":\"scanQrCode\",\"requestId\":3}");
        shadowOf(Looper.getMainLooper()).runOneTask();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("cancelled", code(AppHost.answer(3)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraCommandsAreAnsweredAndFollowTheLifecycle() throws Exception {
        withCamera(true);
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // The session id short is answered invalid_session, before any session exists.
        camera(activity).command(new JSONObject("{\"requestId\":1,\"sessionId\":\"short\",\"operation\":\"begin\"}"));
        assertEquals("invalid_session", code(AppHost.answer(1)));
        // resume on a session that never began is answered disposed.
        assertEquals("disposed", code(command(activity, 2, "resume", "")));

        // begin still finds no camera. zoom is unsupported, and stopVideo without a recording
        // answers not_recording.
        assertEquals("camera_unavailable", code(command(activity, 3, "begin", "")));
        assertEquals("unsupported", code(command(activity, 4, "zoom", "")));
        assertEquals("not_recording", code(command(activity, 5, "stopVideo", "")));
        // layout is accepted with no bound camera and echoes the session id.
        assertEquals("{\"ok\":true,\"sessionId\":\"" + SESSION + "\",\"code\":\"ok\"}",
            command(activity, 6, "layout", ",\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"viewportWidth\":400"));

        // Stopping the activity dispatches native_background to the page as a
        // setphone:camera-result event; restarting it dispatches native_foreground.
        controller.pause().stop();
        AppHost.await("'setphone:camera-result', {detail:{\"ok\":false,\"sessionId\":\"" + SESSION + "\",\"code\":\"native_background\"}");
        controller.restart().resume();
        AppHost.await("\"code\":\"native_foreground\"");

        // dispose answers ok without a session id, and later commands for the session answer
        // disposed.
        assertEquals("{\"ok\":true,\"code\":\"ok\"}", command(activity, 7, "dispose", ""));
        assertEquals("disposed", code(command(activity, 8, "suspend", "")));
    }

    @Test
    public void deniedCameraIsAnsweredAfterTheDialog() throws Exception {
        withCamera(false);
        MainActivity activity = AppHost.launch(null).get();
        // begin waits on the permission dialog, so startVideo in the meantime is answered busy.
        camera(activity).command(new JSONObject("{\"requestId\":1,\"sessionId\":\"" + SESSION + "\",\"operation\":\"begin\"}"));
        AppHost.idle();
        assertEquals("busy", code(command(activity, 2, "startVideo", "")));
        // The denial arrives under the camera's own request code and answers request 1 with
        // camera_denied.
        activity.onRequestPermissionsResult(NativeCameraController.PERMISSION,
            new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("camera_denied", code(AppHost.answer(1)));
    }

    @Test
    public void unknownCameraMediaIsNotFound() {
        MainActivity activity = AppHost.launch(null).get();
        // A request for an unknown file under /_camera/ must be intercepted with a 404 rather than
        // left to the WebView.
        WebResourceResponse response = shadowOf(AppHost.webView(activity)).getWebViewClient()
            .shouldInterceptRequest(AppHost.webView(activity), new Request("https://localhost/_camera/unknown.jpg"));
        assertNotNull(response);
        assertEquals(404, response.getStatusCode());
    }

    /** A request the page's WebView makes. */
    private static final class Request implements WebResourceRequest {
        /**
         * Only the URL varies between requests. Every request is a GET from outside the main
         * frame, with a Range header asking from byte 0 on.
         */
        private final Uri url;

        Request(String url) { this.url = Uri.parse(url); }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of("Range", "bytes=0-"); }
    }
}
