/*
 * Checks how the activity decides what its WebView loads for incoming VIEW links, the saved
 * display URL, remote-control mode and the start page. Links arrive at launch or through
 * ActivityController.newIntent, followed by AppHost.idle so queued work runs before
 * AppHost.lastLoad is read. Whenever a link is refused, the start page loaded at launch stays the
 * last load. Shared preferences are read directly to check which keys a job wrote or removed.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2-4: incoming links, the saved display URL, remote-control and start navigation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * A final display URL ends at /display/ plus a project id; this one names p1, which the
     * offline display URLs below carry.
     */
    private static final String DISPLAY_URL = "https://player-host.example/display/p1";

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void projectLinksOpenTheQrPageAndLeaveRemoteMode() {
        // Remote mode is set beforehand so the test can see a project link clear it.
        AppHost.preferences().edit().putString("remoteProjectId", "p2").commit();
        ActivityController<MainActivity> controller =
            AppHost.launch(link("filmapp://project?url=https%3A%2F%2Fplayer-host.example%2Fq%2Fabc"));
        // The url parameter is decoded, its /q/ link is loaded with ?native=1 appended, and
        // remoteProjectId is removed.
        assertEquals("https://player-host.example/q/abc?native=1", AppHost.lastLoad());
        assertNull(AppHost.preferences().getString("remoteProjectId", null));

        // The host matches regardless of case and is lowercased in the load.
        controller.newIntent(link("https://PLAYER-HOST.example/q/xyz"));
        AppHost.idle();
        assertEquals("https://player-host.example/q/xyz?native=1", AppHost.lastLoad());
        // A scheme link may carry another scheme link.
        controller.newIntent(link("filmapp://project?url=filmapp%3A%2F%2Fproject%3Furl%3Dhttps%253A%252F%252Fplayer-host.example%252Fq%252Fnested"));
        AppHost.idle();
        // The inner link's url is encoded twice, and after both decodings the https link loads as
        // before.
        assertEquals("https://player-host.example/q/nested?native=1", AppHost.lastLoad());
    }

    @Test
    public void otherLinksAreIgnored() {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        // Each is refused: another host, an explicit port, an extra path segment, plain http, an
        // empty code, a scheme link without url, and another scheme host.
        for (String url : new String[] {
            "https://elsewhere.example/q/abc",
            "https://player-host.example:8443/q/abc",
            "https://player-host.example/q/abc/more",
            "http://player-host.example/q/abc",
            "https://player-host.example/q/",
            "filmapp://project",
            "filmapp://other?url=https%3A%2F%2Fplayer-host.example%2Fq%2Fabc",
        }) {
            controller.newIntent(link(url));
            AppHost.idle();
            // The URL is the failure message; the last load stays the start page from launch.
            assertEquals(url, "https://localhost", AppHost.lastLoad());
        }
    }

    @Test
    public void onlyFinalDisplayUrlsAreSavedAndOpened() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // A segment after the project makes the URL not final, so nothing is saved and opening
        // reports no saved URL.
        AppHost.post(activity, "{\"type\":\"saveDisplayUrl\",\"url\":\"https://player-host.example/display/p1/extra\"}");
        assertTrue(AppHost.request(activity, "{\"type\":\"getSavedDisplayUrl\",\"requestId\":1}").contains("\"ok\":false"));
        assertTrue(AppHost.request(activity, "{\"type\":\"openSavedDisplayUrl\",\"requestId\":2}").contains("No saved display URL."));

        AppHost.post(activity, "{\"type\":\"saveDisplayUrl\",\"url\":\"" + DISPLAY_URL + "\"}");
        // org.json escapes each slash in the reply.
        assertEquals("{\"ok\":true,\"url\":\"https:\\/\\/player-host.example\\/display\\/p1\"}",
            AppHost.request(activity, "{\"type\":\"getSavedDisplayUrl\",\"requestId\":3}"));

        // Online: the saved URL itself, even with a cached document.
        AppHost.cacheDocument("p1");
        // Without preferCached the cached document is ignored, and inlineNavigation false reports
        // a fresh load.
        assertEquals("{\"inlineNavigation\":false,\"ok\":true}", AppHost.request(activity, "{\"type\":\"openSavedDisplayUrl\",\"requestId\":4}"));
        assertEquals(DISPLAY_URL, AppHost.lastLoad());
        // preferCached goes the startup way: the cached document opens the offline display.
        AppHost.request(activity, "{\"type\":\"openSavedDisplayUrl\",\"requestId\":5,\"preferCached\":true}");
        assertEquals("https://localhost/offline-display/index.html?projectId=p1", AppHost.lastLoad());
        // On that offline display, preserveDocument keeps the page and loads nothing.
        int loads = RecordingWebView.log.size();
        assertEquals("{\"inlineNavigation\":true,\"ok\":true}",
            AppHost.request(activity, "{\"type\":\"openSavedDisplayUrl\",\"requestId\":6,\"preferCached\":true,\"preserveDocument\":true}"));
        // Only entries written after the mark are scanned, and any load line among them would mean
        // the page was replaced.
        assertFalse(RecordingWebView.log.subList(loads, RecordingWebView.log.size()).stream().anyMatch(entry -> entry.startsWith("load ")));

        // Posted because clearing sends no reply.
        AppHost.post(activity, "{\"type\":\"clearDisplayUrl\"}");
        assertTrue(AppHost.request(activity, "{\"type\":\"getSavedDisplayUrl\",\"requestId\":7}").contains("\"ok\":false"));
    }

    @Test
    public void remoteControlIsPersistedAndInlineOnlyForTheSameOfflineDisplay() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // preserveDocument alone gives no inline navigation while no offline display is open, so
        // the remote URL is loaded with the theme as a parameter.
        assertEquals("{\"ok\":true,\"inlineNavigation\":false}", AppHost.request(activity,
            "{\"type\":\"openRemoteControl\",\"requestId\":1,\"projectId\":\"p1\",\"themeMode\":\"dark\",\"preserveDocument\":true}"));
        assertEquals("https://localhost/offline-display/index.html?projectId=p1&mode=remote&theme=dark", AppHost.lastLoad());
        // Both the remote project and its theme are stored, the theme under a key per project.
        assertEquals("p1", AppHost.preferences().getString("remoteProjectId", null));
        assertEquals("dark", AppHost.preferences().getString("uiThemeMode.p1", null));

        AppHost.post(activity, "{\"type\":\"saveDisplayUrl\",\"url\":\"" + DISPLAY_URL + "\"}");
        AppHost.cacheDocument("p1");
        // Opens p1's offline display so the next call has a page it could keep.
        AppHost.request(activity, "{\"type\":\"openSavedDisplayUrl\",\"requestId\":2,\"preferCached\":true}");
        // Another project cannot reuse that page, so it loads, with no theme parameter because p2
        // has no saved theme.
        assertEquals("{\"ok\":true,\"inlineNavigation\":false}", AppHost.request(activity,
            "{\"type\":\"openRemoteControl\",\"requestId\":3,\"projectId\":\"p2\",\"preserveDocument\":true}"));
        assertEquals("https://localhost/offline-display/index.html?projectId=p2&mode=remote", AppHost.lastLoad());
        AppHost.request(activity, "{\"type\":\"openSavedDisplayUrl\",\"requestId\":4,\"preferCached\":true}");
        // Back on p1's offline display, remote control for p1 is inline, so the last load is still
        // that display.
        assertEquals("{\"ok\":true,\"inlineNavigation\":true}", AppHost.request(activity,
            "{\"type\":\"openRemoteControl\",\"requestId\":5,\"projectId\":\"p1\",\"preserveDocument\":true}"));
        assertEquals("https://localhost/offline-display/index.html?projectId=p1", AppHost.lastLoad());
    }

    @Test
    public void logoutClearsEveryGroupButKeepsDeviceIdAndThemes() {
        MainActivity activity = AppHost.launch(null).get();
        for (String project : new String[] {"p1", "p2"}) {
            // The requestId is the digit in the project name, 1 or 2.
            AppHost.request(activity, "{\"type\":\"saveRemoteGroupCredentials\",\"requestId\":" + project.charAt(1) + ",\"projectId\":\"" + project
                + "\",\"groupId\":\"group-0123456789abcdef\",\"groupToken\":\"token-0123456789abcdef\",\"deviceId\":\"device-0123456789abcdef\",\"deviceName\":\"Bühne\"}");
        }
        AppHost.preferences().edit().putString("uiThemeMode.p1", "light").commit();
        AppHost.post(activity, "{\"type\":\"openStartPage\"}");
        // Without logout only the start page loads, and the credentials stay.
        assertEquals("https://localhost", AppHost.lastLoad());
        assertEquals("group-0123456789abcdef", AppHost.preferences().getString("remoteGroupId.p2", null));

        AppHost.post(activity, "{\"type\":\"openStartPage\",\"logout\":true}");
        // logout=1 is appended, and every key goes except the device id and the theme, so both
        // projects' group keys are removed.
        assertEquals("https://localhost?logout=1", AppHost.lastLoad());
        assertEquals(
            java.util.Set.of("remoteDeviceId", "uiThemeMode.p1"),
            AppHost.preferences().getAll().keySet());
    }
}
