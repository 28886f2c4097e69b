/*
 * Checks which pages MainActivity loads at launch, depending on what is saved in preferences and
 * whether a document is cached. Each test writes its preferences before calling AppHost.launch,
 * then compares the loaded URLs in log order. The start page always loads first, and what follows
 * may be the saved display URL, the offline display or the remote control page.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String DISPLAY_URL = "https://player-host.example/display/p1";

    private static List<String> loads() {
        List<String> loads = new ArrayList<>();
        for (String entry : RecordingWebView.log) if (entry.startsWith("load ")) loads.add(entry.substring(5));
        return loads;
    }

    private static void save(String key, String value) {
        // commit writes synchronously, so the value is stored before the activity launched next
        // reads it.
        AppHost.preferences().edit().putString(key, value).commit();
    }

    @Test
    public void nothingSavedKeepsTheStartPageWithBridgeAndOverlay() {
        MainActivity activity = AppHost.launch(null).get();
        assertEquals(List.of("https://localhost"), loads());
        // The start page is trusted, so the page bridge is injected when it starts.
        AppHost.await("window.__setphoneNativeResolveRequest = function");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is expected as the content view's last child, which puts it above the page.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals("FilmApp wird geladen", overlay.getContentDescription());
    }

    @Test
    public void savedDisplayUrlIsOpened() {
        save("displayUrl", DISPLAY_URL);
        AppHost.launch(null);
        assertEquals(List.of("https://localhost", DISPLAY_URL), loads());
    }

    @Test
    public void savedDisplayUrlWithCachedDocumentOpensTheOfflineDisplay() throws Exception {
        save("displayUrl", DISPLAY_URL);
        AppHost.cacheDocument("p1");
        AppHost.launch(null);
        // The cached id "p1" matches the last path segment of DISPLAY_URL, so the offline display
        // for p1 opens instead of the remote URL.
        assertEquals(List.of("https://localhost", "https://localhost/offline-display/index.html?projectId=p1"), loads());
    }

    @Test
    public void savedRemoteProjectOpensTheRemoteControlPage() {
        save("displayUrl", DISPLAY_URL);
        save("remoteProjectId", "p2");
        save("uiThemeMode.p2", "dark");
        AppHost.launch(null);
        // The saved remote project outweighs the display URL, and the theme comes from the key
        // carrying that project's id, "uiThemeMode.p2".
        assertEquals(List.of("https://localhost", "https://localhost/offline-display/index.html?projectId=p2&mode=remote&theme=dark"), loads());
    }
}
