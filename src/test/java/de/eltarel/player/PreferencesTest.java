/*
 * Checks the per-project UI theme and the remote group credentials, both kept in shared
 * preferences and reached through job messages. overlayColor reads the background of the content
 * view's last child, which shows the theme a launch applied. The theme test shows that a launch
 * picks the theme of the project saved as remoteProjectId. The credentials test traces how names
 * are cleaned and how one device id is generated and then kept or replaced.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: the per-project theme and the remote group credentials. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private static int overlayColor(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The topmost child of the content view is taken as the overlay, and its background must
        // be a ColorDrawable for the cast.
        return ((ColorDrawable) content.getChildAt(content.getChildCount() - 1).getBackground()).getColor();
    }

    @Test
    public void themeIsStoredPerProjectAndTheOverlayFollowsIt() {
        MainActivity activity = AppHost.launch(null).get();
        // Light overlay while no remote project is set.
        assertEquals(Color.rgb(249, 248, 246), overlayColor(activity));
        // A missing theme is ok false with no reason, unlike an invalid request.
        assertEquals("{\"ok\":false}", AppHost.request(activity, "{\"type\":\"getUiThemeMode\",\"requestId\":1,\"projectId\":\"p1\"}"));
        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"setUiThemeMode\",\"requestId\":2,\"projectId\":\"p1\",\"mode\":\"dark\"}"));
        assertEquals("{\"ok\":true,\"mode\":\"dark\"}", AppHost.request(activity, "{\"type\":\"getUiThemeMode\",\"requestId\":3,\"projectId\":\"p1\"}"));
        // Themes are per project, so p1's dark does not reach p2.
        assertEquals("{\"ok\":false}", AppHost.request(activity, "{\"type\":\"getUiThemeMode\",\"requestId\":4,\"projectId\":\"p2\"}"));

        AppHost.preferences().edit().putString("remoteProjectId", "p1").commit();
        // A new launch with remote project p1 applies p1's dark theme to the overlay.
        assertEquals(Color.rgb(31, 31, 31), overlayColor(AppHost.launch(null).get()));

        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"clearUiThemeMode\",\"requestId\":5,\"projectId\":\"p1\"}"));
        assertEquals("{\"ok\":false}", AppHost.request(activity, "{\"type\":\"getUiThemeMode\",\"requestId\":6,\"projectId\":\"p1\"}"));
    }

    @Test
    public void invalidThemeRequestsAreRefused() {
        MainActivity activity = AppHost.launch(null).get();
        String invalidMode = "{\"ok\":false,\"reason\":\"UI theme mode is invalid.\"}";
        assertEquals(invalidMode, AppHost.request(activity, "{\"type\":\"setUiThemeMode\",\"requestId\":1,\"projectId\":\"p1\",\"mode\":\"sepia\"}"));
        // A bad project id on set gets the mode reason, not the project reason.
        assertEquals(invalidMode, AppHost.request(activity, "{\"type\":\"setUiThemeMode\",\"requestId\":2,\"projectId\":\"../p1\",\"mode\":\"dark\"}"));
        String invalidProject = "{\"ok\":false,\"reason\":\"Project id is invalid.\"}";
        // Empty ids and ids containing a space are refused with the project reason.
        assertEquals(invalidProject, AppHost.request(activity, "{\"type\":\"getUiThemeMode\",\"requestId\":3,\"projectId\":\"\"}"));
        assertEquals(invalidProject, AppHost.request(activity, "{\"type\":\"clearUiThemeMode\",\"requestId\":4,\"projectId\":\"p 1\"}"));
        // None of the refused calls wrote a theme.
        assertFalse(AppHost.preferences().contains("uiThemeMode.p1"));
    }

    @Test
    public void credentialsAreSavedWithNormalisedNamesAndOneDeviceId() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // With nothing saved the reply is not ok yet still carries a device id, 32 lowercase hex
        // digits.
        JSONObject empty = new JSONObject(AppHost.request(activity, "{\"type\":\"getRemoteGroupCredentials\",\"requestId\":1,\"projectId\":\"p1\"}"));
        assertFalse(empty.getBoolean("ok"));
        String generated = empty.getString("deviceId");
        assertTrue(generated.matches("[0-9a-f]{32}"));

        // A token this short makes the whole save fail.
        assertEquals("{\"ok\":false,\"reason\":\"Remote group credentials are invalid.\"}", AppHost.request(activity,
            "{\"type\":\"saveRemoteGroupCredentials\",\"requestId\":2,\"projectId\":\"p1\",\"groupId\":\"group-0123456789abcdef\",\"groupToken\":\"too-short\"}"));
        // An invalid device id and a one-character name are ignored, not refused.
        assertEquals("{\"ok\":true}", AppHost.request(activity,
            "{\"type\":\"saveRemoteGroupCredentials\",\"requestId\":3,\"projectId\":\"p1\",\"groupId\":\"group-0123456789abcdef\",\"groupToken\":\"token-0123456789abcdef\",\"deviceId\":\"short\",\"deviceName\":\" x \"}"));
        JSONObject saved = new JSONObject(AppHost.request(activity, "{\"type\":\"getRemoteGroupCredentials\",\"requestId\":4,\"projectId\":\"p1\"}"));
        assertTrue(saved.getBoolean("ok"));
        // The generated id stays because the given one was invalid.
        assertEquals(generated, saved.getString("deviceId"));
        assertEquals("token-0123456789abcdef", saved.getString("groupToken"));
        assertFalse(saved.has("deviceName"));

        // Trimmed, each run of whitespace (tab and newline included) folded into one space, then
        // cut to 48 characters: "Kamera links " is 13, leaving 35 of the 60 x.
        String longName = "  Kamera\t\n links " + "x".repeat(60);
        AppHost.request(activity, "{\"type\":\"saveRemoteGroupCredentials\",\"requestId\":5,\"projectId\":\"p1\",\"groupId\":\"group-0123456789abcdef\",\"groupToken\":\"token-0123456789abcdef\",\"deviceId\":\"device-0123456789abcdef\",\"deviceName\":" + JSONObject.quote(longName) + "}");
        JSONObject renamed = new JSONObject(AppHost.request(activity, "{\"type\":\"getRemoteGroupCredentials\",\"requestId\":6,\"projectId\":\"p1\"}"));
        // A valid device id replaces the generated one.
        assertEquals("device-0123456789abcdef", renamed.getString("deviceId"));
        assertEquals("Kamera links " + "x".repeat(35), renamed.getString("deviceName"));

        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"clearRemoteGroupCredentials\",\"requestId\":7,\"projectId\":\"p1\"}"));
        JSONObject cleared = new JSONObject(AppHost.request(activity, "{\"type\":\"getRemoteGroupCredentials\",\"requestId\":8,\"projectId\":\"p1\"}"));
        assertFalse(cleared.getBoolean("ok"));
        // Clearing removes the group but keeps the device id.
        assertEquals("device-0123456789abcdef", cleared.getString("deviceId"));
    }
}
