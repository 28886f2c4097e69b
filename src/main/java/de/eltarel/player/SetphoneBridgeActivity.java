/*
 * Hosts a web app in the Capacitor WebView as a fullscreen activity and gives the page a native
 * command channel. postMessage on the setphoneNativeAndroid interface hands JSON to handleMessage
 * on the UI thread, and resolve answers by calling window.__setphoneNativeResolveRequest with the
 * request id. Only URLs whose origin is in trustedOrigins reach handleMessage, the camera listener
 * or media permissions, so each navigation path registers its origin first. Cache and HTTP
 * commands share one single-thread executor, and large files go back to the page in chunks. A
 * generation counter ties the loading overlay and its visual probe to the current page load.
 */
package de.eltarel.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the Capacitor activity lifecycle, the activity is itself the proximity
 * SensorEventListener, so onSensorChanged feeds both the page's proximity events and the black
 * call overlay from one registration.
 */
public class SetphoneBridgeActivity extends BridgeActivity implements SensorEventListener {
    /**
     * JavaScript name under which AndroidBridge is added, so page code reaches postMessage and the
     * supports* flags as window.setphoneNativeAndroid.
     */
    private static final String BRIDGE_INTERFACE = "setphoneNativeAndroid";
    private static final String LIFECYCLE_LOG_TAG = "SetphoneLifecycle";
    private static final String MATERIAL_CACHE_LOG_TAG = "SetphoneMaterialCache";
    private static final String NAVIGATION_LOG_TAG = "SetphoneNavigation";
    private static final String INSETS_LOG_TAG = "SetphoneInsets";
    /**
     * One SharedPreferences file holds the saved display URL, the remote-mode project id, the
     * device id and every per-project theme, group and device-name key built from the prefixes
     * below.
     */
    private static final String DISPLAY_URL_PREFS = "setphone.nativePlayer";
    private static final String DISPLAY_URL_KEY = "displayUrl";
    private static final String REMOTE_PROJECT_ID_KEY = "remoteProjectId";
    private static final String REMOTE_DEVICE_ID_KEY = "remoteDeviceId";
    private static final String MATERIAL_CACHE_DIRECTORY = "SetphoneMaterialCache";
    private static final String PRODUCTION_HOST = "player-host.example";
    /**
     * Start URL on the production host; onCreate registers its origin before any display URL has
     * been saved, so the first customer page can already use the bridge.
     */
    private static final String CUSTOMER_START_URL = "https://" + PRODUCTION_HOST + "/join";
    /**
     * Characters per chunk when a cached file is streamed into the page: 128 × 1024 = 131,072, so
     * a 300,000-character file is sent as 131,072 + 131,072 + 37,856 characters followed by the
     * finish script.
     */
    private static final int MATERIAL_LOAD_CHUNK_CHARS = 128 * 1024;
    /**
     * Wait after a remote display page has loaded before scheduleDisplayBootRecovery checks
     * whether that page is still stuck on its loading screen.
     */
    private static final long DISPLAY_BOOT_RECOVERY_DELAY_MS = 8_000L;
    /**
     * Limit for the visual probe in awaitVisibleWebViewFrame and also the delay of
     * nativeLoadingOverlayFallback, so the overlay comes down after 15 s even if no visible
     * element is ever detected.
     */
    private static final long WEBVIEW_VISUAL_PROBE_TIMEOUT_MS = 15_000L;
    /**
     * Pause between probe attempts; together with the 15 s limit this allows roughly 300 script
     * evaluations per page load.
     */
    private static final long WEBVIEW_VISUAL_PROBE_INTERVAL_MS = 50L;
    /**
     * Project and scene ids: 1 to 128 letters, digits, underscores or hyphens. Because '/' and '.'
     * are excluded, an id that matches can be used as a single file-name component under the cache
     * directory.
     */
    static final Pattern SAFE_PROJECT_ID = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");
    /**
     * Group ids, group tokens and device ids: 16 to 128 characters of the same alphabet. A UUID
     * with its hyphens removed is 32 hex digits and therefore matches.
     */
    static final Pattern SAFE_REMOTE_CREDENTIAL = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");
    private static final String REMOTE_GROUP_ID_KEY_PREFIX = "remoteGroupId.";
    private static final String REMOTE_GROUP_TOKEN_KEY_PREFIX = "remoteGroupToken.";
    private static final String REMOTE_DEVICE_NAME_KEY_PREFIX = "remoteDeviceName.";
    private static final String UI_THEME_MODE_KEY_PREFIX = "uiThemeMode.";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private final Set<String> trustedOrigins = new HashSet<>();
    /**
     * Text of the bridge script from assets; it stays empty when the asset can't be read, which
     * turns installBridge and injectFallbackBridge into no-ops.
     */
    private String bridgeSource;
    /**
     * Set after the one installBridge run even when no document-start script could be registered;
     * getCallProximityDebugState reports this flag to the page.
     */
    private boolean bridgeInstalled;
    /**
     * Both "last synced" values start at -1 so the first inset, even 0, always differs and is sent
     * to the page.
     */
    private int lastSyncedKeyboardInset = -1;
    private int lastSyncedSafeAreaTopInset = -1;
    /**
     * Most recent top cutout inset in CSS pixels, refreshed on every insets pass and again on each
     * page load.
     */
    private int lastKnownSafeAreaTopInset;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL as seen by dispatchTouchEvent; it
     * decides whether a status-bar hide must wait for the finger to lift.
     */
    private boolean touchInProgress;
    /**
     * Armed while a status-bar hide waits for the current touch to end; cleared by the release,
     * the fallback, onPause and onDestroy.
     */
    private boolean topEdgeStatusBarRecoveryArmed;
    /**
     * Mirrors onResume and onPause; delayed status-bar hides and proximity registration check it
     * so nothing is applied while paused.
     */
    private boolean activityResumed;
    private NativeCameraController cameraController;
    private NativeQrScannerController qrScannerController;
    private SetphoneRemoteServer remoteServer;
    /**
     * Runs material cache, document, media and HTTP fetch commands one at a time in submission
     * order. Chunked loads re-enqueue each chunk, so other commands can run between two chunks of
     * the same load.
     */
    private final ExecutorService materialCacheExecutor = Executors.newSingleThreadExecutor();
    /**
     * Only remoteServerSend is handed to this executor, which keeps that send off the UI thread
     * and out of the material queue.
     */
    private final ExecutorService remoteServerIoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Used only for the cookie flush in onPause.
     */
    private final ExecutorService lifecycleIoExecutor = Executors.newSingleThreadExecutor();
    private FrameLayout nativeLoadingOverlay;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Vibrator callVibrator;
    /**
     * The page's request and call arming together decide whether the listener should be
     * registered; proximitySensorRegistered holds what registerListener actually returned.
     */
    private boolean proximityMonitoringRequested;
    private boolean proximitySensorRegistered;
    private boolean lastProximityNear;
    /**
     * callProximityActive lets sensor readings drive the black overlay; callProximityArmed only
     * keeps the sensor registered without showing anything.
     */
    private boolean callProximityActive;
    private boolean callProximityArmed;
    private boolean callProximityOverlayVisible;
    /**
     * Read by the WebView long-click listener to decide whether a long press is swallowed;
     * editable is only ever true while active is true.
     */
    private volatile boolean prototypeSelectionContextActive;
    private volatile boolean prototypeSelectionContextEditable;
    /**
     * Wall-clock seconds with a fraction from nowSeconds; null means never set and is reported to
     * the page as JSON null.
     */
    private Double lastProximityNearAt;
    private Double lastCallProximityActiveAt;
    private Double lastNativeOverlayShownAt;
    /**
     * Created lazily the first time the overlay has to be shown, then kept and reused.
     */
    private View callProximityOverlay;
    /**
     * Incremented on every page start; probe callbacks carry the value they started with and stop
     * as soon as it differs.
     */
    private long webViewNavigationGeneration;
    /**
     * Fallback for when no finger-up arrives after a status-bar hide was armed, and the short
     * delay after release before that hide runs.
     */
    private static final long TOP_EDGE_STATUS_BAR_RECOVERY_FALLBACK_MS = 2400L;
    private static final long TOP_EDGE_STATUS_BAR_RECOVERY_AFTER_RELEASE_MS = 32L;
    /**
     * Posted by showNativeLoadingOverlay and removed whenever the overlay is shown again or
     * hidden, so only the latest show can time out.
     */
    private final Runnable nativeLoadingOverlayFallback = () -> {
        Log.w(LIFECYCLE_LOG_TAG, "loading-overlay-timeout");
        hideNativeLoadingOverlay();
    };
    /**
     * Hides only if still armed and resumed, so a release or onPause that got there first turns
     * this run into a no-op.
     */
    private final Runnable topEdgeStatusBarRecoveryFallback = () -> {
        if (topEdgeStatusBarRecoveryArmed) {
            topEdgeStatusBarRecoveryArmed = false;
            if (activityResumed) hideStatusBarOnly();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay is added before the bridge check so the spinner covers the window from the
        // first frame; without a bridge the method returns and nothing else is wired.
        super.onCreate(savedInstanceState);
        installNativeLoadingOverlay();
        if (getBridge() == null) return;

        // Controllers are built before the WebView is configured because installCameraBridge, the
        // WebViewClient and the page-start listener below all call into them.
        qrScannerController = new NativeQrScannerController(this, this::resolveQrScannerResult);
        remoteServer = new SetphoneRemoteServer(this, this::emitRemoteServerEvent);
        cameraController = new NativeCameraController(this, getBridge().getWebView(), (requestId, result) -> {
            // Results with a request id go through resolve; results with id 0 are pushed
            // unrequested as a setphone:camera-result DOM event whose detail is the raw result
            // JSON.
            if (requestId != 0) resolve(requestId, result);
            else getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('setphone:camera-result', {detail:" + result + "}))",
                null
            );
        });
        // Order matters: the bridge source and the origins must be in place before
        // installCameraBridge and installBridge, because installBridge registers a script per
        // origin present at that moment and the camera listener receives the set as its
        // allowed-origin rules. Origins added later reach the bridge only through
        // injectFallbackBridge on page start.
        loadBridgeSource();
        configureWebView(getBridge().getWebView());
        configureFullscreenLock();
        configureProximitySensor();
        configureNativeInsetSync();
        configureSystemBack();
        registerTrustedOrigin(getBridge().getAppUrl());
        registerTrustedOrigin(CUSTOMER_START_URL);
        registerTrustedOrigin(savedDisplayUrl());
        installCameraBridge();
        // Replaces the chrome client so media permission requests are filtered by origin before
        // Capacitor's handling runs.
        getBridge().getWebView().setWebChromeClient(new TrustedBridgeWebChromeClient(getBridge()));
        installBridge(getBridge().getWebView());
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // Bumping the generation makes any probe still running for the previous page stop
                // at its next check.
                webViewNavigationGeneration += 1;
                // A new document starts without camera session, selection context or orientation
                // lock, so all three are reset before it renders.
                if (cameraController != null) cameraController.dispose();
                setPrototypeSelectionContext(false, false);
                applyPrototypeOrientation("responsive");
                showNativeLoadingOverlay();
                Log.i(NAVIGATION_LOG_TAG, "page-start " + safeUrlForLog(webView.getUrl()));
                // Runs the bridge script directly on allowed URLs, which covers WebViews without
                // document-start script support and origins registered after installBridge ran.
                if (isTrustedUrl(webView.getUrl())) injectFallbackBridge(webView);
            }

            @Override
            public void onPageLoaded(WebView webView) {
                Log.i(NAVIGATION_LOG_TAG, "page-loaded " + safeUrlForLog(webView.getUrl()));
                // Logs readyState, the body's child count and its text length joined by '|', e.g.
                // "complete|3|512", with -1 for both counts when there is no body.
                webView.evaluateJavascript(
                    "(function(){var b=document.body;return " +
                    "[document.readyState,b?b.childElementCount:-1,b?b.innerText.length:-1].join('|')})()",
                    value -> Log.i(NAVIGATION_LOG_TAG, "document-state " + value)
                );
                // Null insets make resolveSafeAreaTopInset use only the root window insets;
                // forceResolve re-sends the value even when unchanged because the new document has
                // not received the CSS variable yet.
                lastKnownSafeAreaTopInset = resolveSafeAreaTopInset(null);
                syncSafeAreaTopInsetToWeb(lastKnownSafeAreaTopInset, true);
                // Requests a fresh insets pass so the listener from configureNativeInsetSync runs
                // against the new page.
                webView.requestApplyInsets();
                scheduleDisplayBootRecovery(webView);
                // The probe gets the current generation and start time; later attempts reuse both
                // so the 15 s limit counts from page load, not from each retry.
                awaitVisibleWebViewFrame(
                    webView,
                    webViewNavigationGeneration,
                    SystemClock.elapsedRealtime()
                );
            }
        });
        // A build under the camera test package name opens the camera spike page; other builds
        // prefer an incoming VIEW link and otherwise fall back to the persisted startup target.
        if (getPackageName().equals("de.eltarel.cameraqa")) {
            openCameraSpike();
        } else if (!openIncomingProjectLink(getIntent())) {
            openPersistedDisplayUrlIfPresent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent; the result is ignored because an
        // unusable link simply leaves the current page in place.
        setIntent(intent);
        openIncomingProjectLink(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resumed flag is set before the sensor sync because syncProximitySensorRegistration
        // only registers while resumed; the bars are hidden again on every resume.
        activityResumed = true;
        if (cameraController != null) cameraController.foreground();
        applyFullscreenLock();
        syncProximitySensorRegistration();
    }

    @Override
    public void onPause() {
        // activityResumed goes false first so delayed hides and sensor syncs triggered during
        // teardown see the paused state; the cookie flush is queued only after super.onPause.
        activityResumed = false;
        cancelTopEdgeStatusBarRecovery();
        if (qrScannerController != null) qrScannerController.stopForLifecycle();
        if (cameraController != null) cameraController.pause();
        // Any running call vibration stops on pause and is not restarted on resume; the page has
        // to send startCallVibration again.
        stopCallVibrationInternal();
        unregisterProximitySensor();
        super.onPause();
        flushCookiesOffMainThread();
    }

    @Override
    public void onStop() {
        // The camera controller is told separately about pause and stop, so it can treat a partly
        // hidden activity differently from a fully hidden one.
        if (cameraController != null) cameraController.background();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Everything that can still post to the WebView is stopped before the executors shut down.
        // Queued tasks still run, but later execute calls throw RejectedExecutionException, which
        // the catch in handleMessage and continueMaterialRead absorb.
        cancelTopEdgeStatusBarRecovery();
        if (qrScannerController != null) qrScannerController.destroy();
        if (cameraController != null) cameraController.dispose();
        if (remoteServer != null) remoteServer.destroy();
        stopCallVibrationInternal();
        remoteServerIoExecutor.shutdown();
        materialCacheExecutor.shutdown();
        lifecycleIoExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a system dialog, hides the system bars again.
        if (hasFocus) applyFullscreenLock();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // The flag is raised before dispatch and cleared after it, so code running during the
        // gesture sees the finger as down and the release can complete a pending status-bar hide.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchInProgress = true;
        boolean handled = super.dispatchTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchInProgress = false;
                finishTopEdgeStatusBarRecovery();
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed to both controllers together with its request code.
        if (cameraController != null) cameraController.permissionResult(requestCode, grantResults);
        if (qrScannerController != null) {
            qrScannerController.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Media may start without a user gesture, so call audio and video in the page can play on
        // their own.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Returning true consumes the long press, suppressing the WebView's own long-press
        // handling while a non-editable selection context is active; editable contexts and the
        // normal state keep it.
        webView.setOnLongClickListener(ignored ->
            prototypeSelectionContextActive && !prototypeSelectionContextEditable
        );
        CookieManager.getInstance().setAcceptCookie(true);
        webView.addJavascriptInterface(new AndroidBridge(), BRIDGE_INTERFACE);
        // Remote debugging follows the application's debuggable flag: on for debuggable builds,
        // off otherwise.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private void installNativeLoadingOverlay() {
        // Builds a full-window layer on top of android.R.id.content; being clickable and
        // focusable, it stops touches and focus from reaching the WebView while it is visible.
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;
        boolean dark = usesDarkLoadingSurface();
        // Dark surface: background rgb(31,31,31) with a white spinner; light surface: background
        // rgb(249,248,246) with an rgb(31,31,31) spinner.
        int indicatorColor = dark ? Color.WHITE : Color.rgb(31, 31, 31);
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(dark ? Color.rgb(31, 31, 31) : Color.rgb(249, 248, 246));
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setContentDescription("FilmApp wird geladen");
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ProgressBar spinner = new ProgressBar(this);
        if (spinner.getIndeterminateDrawable() != null) {
            spinner.getIndeterminateDrawable().setTint(indicatorColor);
        }
        // 48 dp converted to pixels, e.g. 48 × 2.75 = 132 px on a density-2.75 screen.
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(size, size);
        spinnerParams.gravity = Gravity.CENTER;
        overlay.addView(spinner, spinnerParams);
        content.addView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        nativeLoadingOverlay = overlay;
        // Showing it right away also arms the 15 s fallback in case no page ever loads.
        showNativeLoadingOverlay();
    }

    private boolean usesDarkLoadingSurface() {
        // Picks the surface before any page exists: the theme stored for the remote-mode project,
        // else for the saved display URL's project, else system night mode. Example: no remote id,
        // display URL /display/p1 and uiThemeMode.p1 = light give false even when the system is
        // dark.
        String projectId = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .getString(REMOTE_PROJECT_ID_KEY, null);
        if (!isValidProjectId(projectId)) projectId = projectIdFromDisplayUrl(savedDisplayUrl());
        String storedMode = isValidProjectId(projectId)
            ? getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE).getString(uiThemeModeKey(projectId), null)
            : null;
        if ("dark".equals(storedMode)) return true;
        if ("light".equals(storedMode)) return false;
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    private void showNativeLoadingOverlay() {
        if (nativeLoadingOverlay == null) return;
        // The pending fallback is removed before reposting so repeated shows don't leave several
        // timers running; bringToFront keeps the overlay above views added later.
        nativeLoadingOverlay.removeCallbacks(nativeLoadingOverlayFallback);
        nativeLoadingOverlay.setVisibility(View.VISIBLE);
        nativeLoadingOverlay.bringToFront();
        nativeLoadingOverlay.postDelayed(
            nativeLoadingOverlayFallback,
            WEBVIEW_VISUAL_PROBE_TIMEOUT_MS
        );
    }

    private void awaitVisibleWebViewFrame(WebView webView, long generation, long startedAtMs) {
        // Polls until some content element is really visible, then waits for that frame to be
        // drawn before hiding the overlay. Each attempt and each callback checks that the
        // generation is still current and the activity alive, so probes from an earlier page end
        // by themselves.
        if (generation != webViewNavigationGeneration || isFinishing() || isDestroyed()) return;
        // Searches under #root, #__next or the body for main landmarks, controls, media, svg or
        // labeled elements, and counts one as visible when it is not display:none, not
        // visibility:hidden, not opacity 0 and larger than 1 × 1 px.
        String script = "(function(){"
            + "var root=document.getElementById('root')||document.getElementById('__next')||document.body;"
            + "if(!root)return false;"
            + "var nodes=root.querySelectorAll('main,[role=\"main\"],button,input,textarea,canvas,img,video,svg,[aria-label]');"
            + "for(var i=0;i<nodes.length;i++){var node=nodes[i],style=getComputedStyle(node),rect=node.getBoundingClientRect();"
            + "if(style.display!=='none'&&style.visibility!=='hidden'&&style.opacity!=='0'&&rect.width>1&&rect.height>1)return true}"
            + "return false"
            + "})()";
        webView.evaluateJavascript(script, renderedValue -> {
            if (generation != webViewNavigationGeneration || isFinishing() || isDestroyed()) return;
            // evaluateJavascript returns the JSON form of the result, so a boolean true arrives as
            // the string "true".
            if ("true".equals(renderedValue)) {
                // postVisualStateCallback fires once the WebView has drawn content at least as new
                // as this point, so the overlay only disappears after the element is on screen;
                // the generation check guards against a navigation in between.
                webView.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long completedGeneration) {
                        if (generation == webViewNavigationGeneration) hideNativeLoadingOverlay();
                    }
                });
                return;
            }
            // After 15 s of unsuccessful probes the retries stop; the fallback posted when the
            // overlay was shown hides it at about the same time.
            if (SystemClock.elapsedRealtime() - startedAtMs < WEBVIEW_VISUAL_PROBE_TIMEOUT_MS) {
                webView.postDelayed(
                    () -> awaitVisibleWebViewFrame(webView, generation, startedAtMs),
                    WEBVIEW_VISUAL_PROBE_INTERVAL_MS
                );
            }
        });
    }

    private void hideNativeLoadingOverlay() {
        if (nativeLoadingOverlay == null) return;
        // Removing the fallback here keeps a timeout from a previous show from firing after the
        // overlay was legitimately hidden.
        nativeLoadingOverlay.removeCallbacks(nativeLoadingOverlayFallback);
        nativeLoadingOverlay.setVisibility(View.GONE);
    }

    private void flushCookiesOffMainThread() {
        // CookieManager.flush writes cookies to storage and can block, so it runs on
        // lifecycleIoExecutor and only logs how long it took.
        lifecycleIoExecutor.execute(() -> {
            long startedAtMs = SystemClock.elapsedRealtime();
            CookieManager.getInstance().flush();
            Log.d(LIFECYCLE_LOG_TAG, "cookie-flush-ms=" + (SystemClock.elapsedRealtime() - startedAtMs));
        });
    }

    private void configureFullscreenLock() {
        // Keeps the screen on for the whole activity and lets content draw behind the system bars,
        // which is why cutout insets are passed to the page as CSS variables.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        applyFullscreenLock();
    }

    private void applyFullscreenLock() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        // Both status and navigation bars are hidden; a swipe shows them only transiently before
        // they hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void hideStatusBarOnly() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        // Hides only the status bar, leaving the navigation bar in whatever state it has.
        controller.hide(WindowInsetsCompat.Type.statusBars());
    }

    private void applyFullscreenLockAfterTopEdgeGesture() {
        // Handles the page's requestFullscreenLock: all bars are hidden at once and the status bar
        // gets a second hide. With no finger down that second hide runs now; otherwise it is armed
        // for finishTopEdgeStatusBarRecovery on release, with a 2400 ms fallback if no release
        // arrives.
        applyFullscreenLock();
        View decor = getWindow().getDecorView();
        if (!touchInProgress) {
            topEdgeStatusBarRecoveryArmed = false;
            decor.removeCallbacks(topEdgeStatusBarRecoveryFallback);
            hideStatusBarOnly();
            return;
        }
        topEdgeStatusBarRecoveryArmed = true;
        decor.removeCallbacks(topEdgeStatusBarRecoveryFallback);
        decor.postDelayed(
            topEdgeStatusBarRecoveryFallback,
            TOP_EDGE_STATUS_BAR_RECOVERY_FALLBACK_MS
        );
    }

    private void finishTopEdgeStatusBarRecovery() {
        // Runs on every ACTION_UP or ACTION_CANCEL; when armed it disarms, drops the fallback and
        // hides the status bar 32 ms later if the activity is still resumed.
        if (!topEdgeStatusBarRecoveryArmed) return;
        View decor = getWindow().getDecorView();
        topEdgeStatusBarRecoveryArmed = false;
        decor.removeCallbacks(topEdgeStatusBarRecoveryFallback);
        if (activityResumed) {
            decor.postDelayed(this::hideStatusBarOnly, TOP_EDGE_STATUS_BAR_RECOVERY_AFTER_RELEASE_MS);
        }
    }

    private void cancelTopEdgeStatusBarRecovery() {
        // Called from onPause and onDestroy so no armed hide survives into a paused or destroyed
        // activity.
        topEdgeStatusBarRecoveryArmed = false;
        getWindow().getDecorView().removeCallbacks(topEdgeStatusBarRecoveryFallback);
    }

    private void configureProximitySensor() {
        // proximitySensor stays null on devices without the sensor, and
        // syncProximitySensorRegistration then never registers.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    private void setProximityMonitoringEnabled(boolean enabled) {
        // The page's wish is stored separately so it survives pauses and is re-applied by the sync
        // in onResume.
        proximityMonitoringRequested = enabled;
        syncProximitySensorRegistration();
    }

    private void syncProximitySensorRegistration() {
        // Registers only while resumed, requested by the page or armed for a call, and with
        // hardware present; when any condition fails it unregisters. A call while already
        // registered does nothing.
        boolean shouldMonitor = activityResumed &&
            (proximityMonitoringRequested || callProximityArmed) &&
            sensorManager != null &&
            proximitySensor != null;
        if (shouldMonitor && !proximitySensorRegistered) {
            proximitySensorRegistered = sensorManager.registerListener(
                this,
                proximitySensor,
                SensorManager.SENSOR_DELAY_UI
            );
        } else if (!shouldMonitor) {
            unregisterProximitySensor();
        }
    }

    private void unregisterProximitySensor() {
        // Unregistering also forgets the last near reading and hides the call overlay, so a stale
        // near state cannot keep the screen black after resume.
        if (!proximitySensorRegistered || sensorManager == null) return;
        sensorManager.unregisterListener(this, proximitySensor);
        proximitySensorRegistered = false;
        lastProximityNear = false;
        setNativeProximityOverlayVisible(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any reading below the sensor's maximum range counts as near, e.g. 0 cm against a 5 cm
        // range is near and 5 cm is far. While a call is active the reading also drives the
        // overlay, and every valid reading is sent to the page.
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY || event.values.length == 0) return;
        float distance = event.values[0];
        boolean near = distance < event.sensor.getMaximumRange();
        lastProximityNear = near;
        if (near) lastProximityNearAt = nowSeconds();
        if (callProximityActive) {
            setNativeProximityOverlayVisible(near);
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("near", near);
            // org.json rejects NaN and infinite numbers, so a non-finite distance is sent as null
            // instead of making the put throw.
            payload.put("distance", Float.isFinite(distance) ? distance : JSONObject.NULL);
        } catch (Exception error) {
            return;
        }
        emitProximity(payload);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are irrelevant for a binary proximity gate.
    }

    private void setCallProximityActive(JSONObject command) {
        // "armed" defaults to "active" when absent and active forces armed, so {active:true} arms
        // too and {active:false, armed:true} only keeps the sensor running. The activation time is
        // kept from the first activation until a deactivation clears it.
        boolean active = command.optBoolean("active", false);
        boolean armed = command.has("armed") ? command.optBoolean("armed", active) : active;
        callProximityArmed = active || armed;
        callProximityActive = active;
        if (active) {
            if (lastCallProximityActiveAt == null) lastCallProximityActiveAt = nowSeconds();
        } else {
            lastCallProximityActiveAt = null;
            setNativeProximityOverlayVisible(false);
        }
        // The sensor is registered or dropped first; if a near reading is already known, the
        // overlay goes up at once instead of waiting for the next sensor event.
        syncProximitySensorRegistration();
        if (callProximityActive && lastProximityNear) setNativeProximityOverlayVisible(true);
        // The reply reports the state after the change, including whether registration actually
        // succeeded; requestId 0 gets no reply.
        int requestId = command.optInt("requestId", 0);
        if (requestId != 0) {
            JSONObject result = new JSONObject();
            try {
                result.put("ok", true);
                result.put("active", callProximityActive);
                result.put("armed", callProximityArmed);
                result.put("monitoring", proximitySensorRegistered);
                result.put("near", lastProximityNear);
            } catch (Exception error) {
                return;
            }
            resolve(requestId, result);
        }
    }

    private void getCallProximityDebugState(JSONObject command) {
        // Snapshot of proximity and overlay state for the page's diagnostics;
        // callAudioSessionActive is always false here.
        int requestId = command.optInt("requestId", 0);
        if (requestId == 0) return;
        JSONObject result = new JSONObject();
        try {
            result.put("active", callProximityActive);
            result.put("armed", callProximityArmed);
            result.put("webMonitoringRequested", proximityMonitoringRequested);
            result.put("monitoring", proximitySensorRegistered);
            result.put("near", lastProximityNear);
            result.put("nativeOverlayVisible", callProximityOverlayVisible);
            result.put("callAudioSessionActive", false);
            result.put("lastCallProximityActiveAt", lastCallProximityActiveAt != null
                ? lastCallProximityActiveAt
                : JSONObject.NULL);
            result.put("lastProximityNearAt", lastProximityNearAt != null ? lastProximityNearAt : JSONObject.NULL);
            result.put("lastNativeOverlayShownAt", lastNativeOverlayShownAt != null
                ? lastNativeOverlayShownAt
                : JSONObject.NULL);
            result.put("nativeBridgeInstalled", bridgeInstalled);
        } catch (Exception error) {
            return;
        }
        resolve(requestId, result);
    }

    private ValidatedVibrationPlan validateCallVibrationPlan(JSONObject command) {
        // Accepts only usage incoming_call with 2 to 10 segments, each 20 to 2000 ms with
        // intensity and sharpness in 0..1, totalling at most 5000 ms and containing at least one
        // silent and one non-silent segment; anything else yields null.
        JSONObject plan = command.optJSONObject("plan");
        if (plan == null || !"incoming_call".equals(plan.optString("usage", ""))) return null;
        JSONArray segments = plan.optJSONArray("segments");
        if (segments == null || segments.length() < 2 || segments.length() > 10) return null;
        long[] androidTimings = new long[segments.length()];
        int[] androidAmplitudes = new int[segments.length()];
        long[] legacyTimings = new long[segments.length() + 1];
        boolean hasStrong = false;
        boolean hasSilent = false;
        long totalMs = 0;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment == null || !segment.has("durationMs") || !segment.has("intensity")) return null;
            double duration = segment.optDouble("durationMs", Double.NaN);
            double intensity = segment.optDouble("intensity", Double.NaN);
            double sharpness = segment.optDouble("sharpness", 0.5);
            if (
                !Double.isFinite(duration) || duration < 20 || duration > 2000 ||
                !Double.isFinite(intensity) || intensity < 0 || intensity > 1 ||
                !Double.isFinite(sharpness) || sharpness < 0 || sharpness > 1
            ) return null;
            // Durations are rounded and the running total is checked after each segment, e.g. 2000
            // + 2000 + 1500 ms fails at the third segment.
            long durationMs = Math.round(duration);
            totalMs += durationMs;
            if (totalMs > 5000) return null;
            androidTimings[i] = durationMs;
            // Intensity 0 stays silent; others scale to 1..255, e.g. 0.5 gives round(127.5) = 128,
            // and 0.001 rounds to 0 but is clamped up to 1 so a non-zero intensity never becomes
            // silence.
            if (intensity == 0) {
                androidAmplitudes[i] = 0;
                hasSilent = true;
            } else {
                androidAmplitudes[i] = Math.max(1, Math.min(255, (int) Math.round(intensity * 255)));
                hasStrong = true;
            }
            // legacyTimings is shifted by one so index 0 stays 0: the old long[] pattern starts
            // with an off delay and then alternates on and off, so there the segments play as
            // alternating on and off whatever their intensities.
            legacyTimings[i + 1] = durationMs;
        }
        if (!hasStrong || !hasSilent) return null;
        return new ValidatedVibrationPlan(
            androidTimings,
            legacyTimings,
            androidAmplitudes,
            plan.optBoolean("repeat", false)
        );
    }

    private Vibrator resolveCallVibrator() {
        // The vibrator is looked up once and cached; from API 31 it comes from VibratorManager,
        // before that from the old vibrator service.
        if (callVibrator != null) return callVibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            callVibrator = manager != null ? manager.getDefaultVibrator() : null;
        } else {
            callVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        return callVibrator;
    }

    @SuppressWarnings("deprecation")
    private void startCallVibration(JSONObject command) {
        // The plan is validated before the id check, but with requestId 0 nothing vibrates and no
        // reply is sent.
        int requestId = command.optInt("requestId", 0);
        ValidatedVibrationPlan plan = validateCallVibrationPlan(command);
        if (requestId == 0) return;
        if (plan == null) {
            resolveFailure(requestId, "Call vibration plan is invalid.");
            return;
        }
        Vibrator vibrator = resolveCallVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            resolveFailure(requestId, "Vibration hardware is unavailable.");
            return;
        }
        // Any running pattern is cancelled first. repeatIndex 0 loops the whole waveform from its
        // first segment; -1 plays it once.
        stopCallVibrationInternal();
        int repeatIndex = plan.repeat ? 0 : -1;
        // Ringtone usage attributes let the system treat the pattern like an incoming-call
        // vibration under its own vibration settings.
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        String mode;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Three paths: real amplitudes when the hardware supports them, default amplitude
                // per non-silent segment on API 26+ without amplitude control, and the long[]
                // pattern below API 26; the reply names the path taken.
                if (vibrator.hasAmplitudeControl()) {
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(plan.timings, plan.amplitudes, repeatIndex),
                        attributes
                    );
                    mode = "waveform_amplitude";
                } else {
                    // Without amplitude control every non-silent segment uses DEFAULT_AMPLITUDE,
                    // so only the on/off rhythm of the plan survives.
                    int[] defaultEffect = new int[plan.amplitudes.length];
                    for (int i = 0; i < defaultEffect.length; i++) {
                        defaultEffect[i] = plan.amplitudes[i] == 0
                            ? 0
                            : VibrationEffect.DEFAULT_AMPLITUDE;
                    }
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(plan.timings, defaultEffect, repeatIndex),
                        attributes
                    );
                    mode = "waveform_default";
                }
            } else {
                vibrator.vibrate(plan.legacyTimings, repeatIndex, attributes);
                mode = "legacy_waveform";
            }
        } catch (Exception error) {
            resolveFailure(requestId, "Call vibration could not be started.");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("mode", mode);
        } catch (Exception error) {
            return;
        }
        resolve(requestId, result);
    }

    private void stopCallVibration(JSONObject command) {
        // Vibration stops even when no reply is requested.
        stopCallVibrationInternal();
        int requestId = command.optInt("requestId", 0);
        if (requestId == 0) return;
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
        } catch (Exception error) {
            return;
        }
        resolve(requestId, result);
    }

    private void stopCallVibrationInternal() {
        // Safe to call before any vibration started: with no cached vibrator it does nothing.
        if (callVibrator != null) callVibrator.cancel();
    }

    /**
     * Validated plan: timings and amplitudes have one entry per segment, legacyTimings one more
     * for the leading off delay.
     */
    private static final class ValidatedVibrationPlan {
        final long[] timings;
        final long[] legacyTimings;
        final int[] amplitudes;
        final boolean repeat;

        ValidatedVibrationPlan(long[] timings, long[] legacyTimings, int[] amplitudes, boolean repeat) {
            this.timings = timings;
            this.legacyTimings = legacyTimings;
            this.amplitudes = amplitudes;
            this.repeat = repeat;
        }
    }

    private void setNativeProximityOverlayVisible(boolean visible) {
        // Keeps a black, touch-swallowing view on the decor view above everything. It is created
        // only when first needed to show, re-attached if its parent is not the decor view, and
        // raised to the front on every call.
        boolean changed = callProximityOverlayVisible != visible;
        callProximityOverlayVisible = visible;
        if (callProximityOverlay == null && !visible) return;
        if (!(getWindow().getDecorView() instanceof ViewGroup)) return;
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        if (callProximityOverlay == null) {
            View overlay = new View(this);
            overlay.setBackgroundColor(Color.BLACK);
            overlay.setAlpha(0f);
            overlay.setVisibility(View.GONE);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            callProximityOverlay = overlay;
        }
        View overlay = callProximityOverlay;
        if (overlay.getParent() != decor) {
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            decor.addView(
                overlay,
                new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
        }
        overlay.bringToFront();
        if (visible) {
            lastNativeOverlayShownAt = nowSeconds();
            overlay.setVisibility(View.VISIBLE);
        }
        // A change fades in over 80 ms or out over 120 ms; the end action re-reads the current
        // flag so a fade-out interrupted by a new show does not hide it. Without a change the
        // animation is cancelled and alpha set directly.
        if (changed) {
            overlay.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(visible ? 80L : 120L)
                .withEndAction(() -> {
                    if (!callProximityOverlayVisible) overlay.setVisibility(View.GONE);
                })
                .start();
        } else {
            overlay.animate().cancel();
            overlay.setAlpha(visible ? 1f : 0f);
            if (!visible) overlay.setVisibility(View.GONE);
        }
    }

    private double nowSeconds() {
        // Epoch time in seconds with a fraction, e.g. 1500 ms becomes 1.5.
        return System.currentTimeMillis() / 1000.0d;
    }

    private void configureNativeInsetSync() {
        float density = getResources().getDisplayMetrics().density;
        // Converts the keyboard height from pixels to CSS pixels, e.g. 840 px at density 2.625
        // gives 320, and refreshes the top inset on every insets pass. The insets are returned
        // unchanged so the WebView still receives them.
        ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), (view, insets) -> {
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            syncKeyboardInsetToWeb(Math.max(0, Math.round(imeBottom / density)));
            lastKnownSafeAreaTopInset = resolveSafeAreaTopInset(insets);
            syncSafeAreaTopInsetToWeb(lastKnownSafeAreaTopInset, false);
            return insets;
        });
        getBridge().getWebView().requestApplyInsets();
    }

    private int resolveSafeAreaTopInset(WindowInsetsCompat localInsets) {
        // Takes the larger of the given insets' cutout top and the decor view's root insets, then
        // converts to CSS pixels, e.g. 126 px at density 3 gives 42. With null only root insets
        // count; with neither, the result is 0.
        int windowCutoutTop = localInsets != null
            ? localInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).top
            : 0;
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        int effectiveCutoutTop = rootInsets != null
            ? Math.max(windowCutoutTop, rootInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).top)
            : windowCutoutTop;
        return Math.max(
            0,
            Math.round(effectiveCutoutTop / getResources().getDisplayMetrics().density)
        );
    }

    private void syncSafeAreaTopInsetToWeb(int insetCssPixels, boolean forceResolve) {
        // Without forceResolve an unchanged value is skipped; with it the script is sent anyway,
        // but the log line still appears only on a real change.
        boolean changed = insetCssPixels != lastSyncedSafeAreaTopInset;
        if (!forceResolve && !changed) return;
        lastSyncedSafeAreaTopInset = insetCssPixels;
        if (changed) Log.d(INSETS_LOG_TAG, "safeAreaTopCss=" + insetCssPixels);
        String script =
            "(function syncSetphoneNativeSafeAreaTop(){" +
            "var root=document.documentElement;" +
            "if(!root)return;" +
            "root.style.setProperty('--setphone-native-safe-area-top','" + insetCssPixels + "px');" +
            "})();";
        // The script is posted to the WebView so it runs on the UI thread after the current insets
        // pass.
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(script, null));
    }

    private void syncKeyboardInsetToWeb(int insetCssPixels) {
        // Only changes are sent. The script also resets every scroll offset to 0 and fires a
        // setphone-native-keyboard-inset event with the inset, so page code can react without
        // polling the CSS variable.
        if (insetCssPixels == lastSyncedKeyboardInset) return;
        lastSyncedKeyboardInset = insetCssPixels;
        String script =
            "(function syncSetphoneNativeKeyboardInset(){" +
            "var inset=" + insetCssPixels + ";" +
            "document.documentElement.style.setProperty('--setphone-native-keyboard-inset', inset + 'px');" +
            // Reset any document scroll offset left behind by focus changes.
            "var scrollingElement=document.scrollingElement;" +
            "if(scrollingElement)scrollingElement.scrollTop=0;" +
            "if(document.documentElement)document.documentElement.scrollTop=0;" +
            "if(document.body)document.body.scrollTop=0;" +
            "if(window.scrollX!==0||window.scrollY!==0)window.scrollTo(0,0);" +
            "window.dispatchEvent(new CustomEvent('setphone-native-keyboard-inset',{detail:{inset:inset}}));" +
            "})();";
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(script, null));
    }

    private void emitProximity(JSONObject payload) {
        WebView webView = getBridge().getWebView();
        // The && guard skips the call when the page has not defined its proximity handler yet, so
        // early readings are dropped instead of throwing.
        String script =
            "window.__setphoneNativeEmitProximity && window.__setphoneNativeEmitProximity(" +
            payload +
            ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void configureSystemBack() {
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // A back press first cancels an active QR scan. On remote or offline display
                    // pages it is handed to the page as a setphone:native-back event; elsewhere it
                    // falls through to normal back handling.
                    if (qrScannerController != null && qrScannerController.isActive()) {
                        qrScannerController.cancelByUser();
                        return;
                    }
                    WebView webView = getBridge().getWebView();
                    String currentUrl = webView.getUrl();
                    if (isRemoteDisplayUrl(currentUrl) || isOfflineDisplayUrl(currentUrl)) {
                        webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('setphone:native-back'))",
                            null
                        );
                    } else {
                        // Disabling this callback while re-dispatching passes the press to the
                        // next enabled callback or the default handling; re-enabling right after
                        // brings later presses back here.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                }
            }
        );
    }

    private boolean isRemoteDisplayUrl(String url) {
        // Requires an allowed origin, http(s), a host and a path starting /display/ with a
        // non-empty second segment; deeper paths also pass, unlike isFinalDisplayUrl.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return isTrustedUrl(url) &&
            ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) &&
            uri.getHost() != null &&
            uri.getPathSegments().size() >= 2 &&
            "display".equals(uri.getPathSegments().get(0)) &&
            !uri.getPathSegments().get(1).isEmpty();
    }

    private boolean isOfflineDisplayUrl(String url) {
        // Matches the bundled offline page by host localhost and path suffix, without any origin
        // check.
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "localhost".equalsIgnoreCase(uri.getHost()) &&
            uri.getPath() != null &&
            uri.getPath().endsWith("/offline-display/index.html");
    }

    private void loadBridgeSource() {
        // Read once at startup; a missing or unreadable asset leaves an empty string and no bridge
        // script is ever injected.
        try (InputStream input = getAssets().open(
            "public/setphone-native-bridge.js"
        )) {
            bridgeSource = new String(readStreamFully(input), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            bridgeSource = "";
        }
    }

    private void installBridge(WebView webView) {
        // Registers the script to run at document start for each origin in trustedOrigins, one
        // rule per call, so a rule rejected with IllegalArgumentException doesn't drop the others.
        // Without DOCUMENT_START_SCRIPT support the loop exits at once. It runs once per activity,
        // and bridgeInstalled is set either way.
        if (bridgeInstalled || bridgeSource.isEmpty()) return;
        for (String origin : trustedOrigins) {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                break;
            try {
                WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    bridgeSource,
                    Collections.singleton(origin)
                );
            } catch (IllegalArgumentException ignored) {
            }
        }
        bridgeInstalled = true;
    }

    private void injectFallbackBridge(WebView webView) {
        if (bridgeSource.isEmpty()) return;
        // Wrapping the script in a function keeps its top-level declarations out of the page's
        // global scope.
        webView.evaluateJavascript("(function(){" + bridgeSource + "})();", null);
    }

    private void scheduleDisplayBootRecovery(WebView webView) {
        // Eight seconds after a remote display page loads, and only if the WebView still shows
        // that same URL, checks for the page's loading screen and, if found, tries one cache reset
        // per tab session.
        String loadedUrl = webView.getUrl();
        if (!isRemoteDisplayUrl(loadedUrl)) return;
        webView.postDelayed(() -> {
            if (!loadedUrl.equals(webView.getUrl()) || !isRemoteDisplayUrl(webView.getUrl())) return;
            // Returns 'ready' when the loading screen is gone (clearing the gate) and
            // 'already-tried' when the sessionStorage gate is set. Otherwise it sets the gate,
            // probes /api/connectivity with a timestamp parameter, and on an OK response deletes
            // two named Cache Storage entries and unregisters all service workers before
            // reloading. A failed probe clears the gate so a later load can retry.
            String script =
                "(function(){" +
                "var gate='setphone-native-display-boot-recovery';" +
                "var loading=document.querySelector('main[aria-label=\"Szenen\u00fcbersicht wird geladen\"]');" +
                "if(!loading){try{sessionStorage.removeItem(gate)}catch(error){}return 'ready'}" +
                "try{if(sessionStorage.getItem(gate)==='true')return 'already-tried';sessionStorage.setItem(gate,'true')}catch(error){}" +
                "var probe=new URL('/api/connectivity',window.location.href);" +
                "probe.searchParams.set('_setphone_native_recovery',String(Date.now()));" +
                "fetch(probe.href,{cache:'no-store',credentials:'omit'})" +
                ".then(function(response){if(!response.ok)throw new Error('unreachable');" +
                "var tasks=[];" +
                "if('caches' in window){tasks.push(caches.delete('filmapp-doc-v1'));tasks.push(caches.delete('filmapp-v2'))}" +
                "if('serviceWorker' in navigator){tasks.push(navigator.serviceWorker.getRegistrations().then(function(registrations){" +
                "return Promise.all(registrations.map(function(registration){return registration.unregister()}))" +
                "}))}" +
                "return Promise.all(tasks)" +
                "}).then(function(){window.location.reload()})" +
                ".catch(function(){try{sessionStorage.removeItem(gate)}catch(error){}});" +
                "return 'recovering'" +
                "})()";
            webView.evaluateJavascript(
                script,
                value -> Log.i(NAVIGATION_LOG_TAG, "boot-recovery " + value)
            );
        }, DISPLAY_BOOT_RECOVERY_DELAY_MS);
    }

    private void registerTrustedOrigin(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        // Values without scheme or host, including null, are ignored, so a missing saved display
        // URL adds nothing.
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return;
        trustedOrigins.add(originOf(uri));
    }

    private String originOf(Uri uri) {
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    private boolean isTrustedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // Exact string match of the URL's origin against the set; any difference in port spelling
        // or host text makes the check fail.
        return uri.getScheme() != null &&
            uri.getHost() != null &&
            trustedOrigins.contains(originOf(uri));
    }

    private String safeUrlForLog(String url) {
        if (url == null || url.isBlank()) return "<none>";
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) return "<invalid>";
        String path = uri.getEncodedPath();
        return originOf(uri) + ((path == null || path.isEmpty()) ? "/" : path);
    }

    private String savedDisplayUrl() {
        return getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE).getString(
            DISPLAY_URL_KEY,
            null
        );
    }

    private void openPersistedDisplayUrlIfPresent() {
        // Startup priority: a stored remote project id opens the local remote page; otherwise a
        // saved display URL opens the offline page when that project has a cached document, else
        // the live URL; with neither, the app URL already loaded by the bridge stays.
        String remoteProjectId = savedRemoteProjectId();
        if (remoteProjectId != null) {
            Log.i(NAVIGATION_LOG_TAG, "startup-target local-remote");
            getBridge().getWebView().loadUrl(remoteControlUrl(remoteProjectId));
            return;
        }
        String url = savedDisplayUrl();
        if (url != null && isFinalDisplayUrl(url)) {
            String projectId = projectIdFromDisplayUrl(url);
            // A cached document switches startup to the bundled offline page on the app URL, e.g.
            // appUrl + /offline-display/index.html?projectId=p1.
            File cachedDocument = projectId == null ? null : materialCacheDocumentFile(projectId);
            if (cachedDocument != null && cachedDocument.isFile()) {
                Log.i(NAVIGATION_LOG_TAG, "startup-target offline-display");
                getBridge().getWebView().loadUrl(
                    getBridge().getAppUrl() +
                    "/offline-display/index.html?projectId=" +
                    Uri.encode(projectId)
                );
                return;
            }
            Log.i(NAVIGATION_LOG_TAG, "startup-target " + safeUrlForLog(url));
            getBridge().getWebView().loadUrl(url);
        } else {
            Log.i(NAVIGATION_LOG_TAG, "startup-target local-start");
        }
    }

    private boolean openIncomingProjectLink(Intent intent) {
        // Only ACTION_VIEW intents with a usable link navigate. Stopping the remote server and
        // clearing remote mode first means a later cold start no longer goes to the remote page.
        if (
            intent == null ||
            !Intent.ACTION_VIEW.equals(intent.getAction()) ||
            getBridge() == null
        ) return false;
        String displayUrl = resolveIncomingProjectUrl(intent.getData());
        if (displayUrl == null) return false;
        prepareForDisplayNavigation();
        registerTrustedOrigin(displayUrl);
        Log.i(NAVIGATION_LOG_TAG, "incoming-project-link " + safeUrlForLog(displayUrl));
        getBridge().getWebView().loadUrl(displayUrl);
        return true;
    }

    private String resolveIncomingProjectUrl(Uri uri) {
        if (uri == null) return null;
        if (
            "filmapp".equalsIgnoreCase(uri.getScheme()) &&
            "project".equalsIgnoreCase(uri.getHost())
        ) {
            String embedded = uri.getQueryParameter("url");
            if (embedded == null) return null;
            return resolveIncomingProjectUrl(Uri.parse(embedded));
        }
        if (
            !"https".equalsIgnoreCase(uri.getScheme()) ||
            !PRODUCTION_HOST.equalsIgnoreCase(uri.getHost()) ||
            uri.getPort() != -1
        ) return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"q".equals(segments.get(0)) || segments.get(1).isEmpty()) {
            return null;
        }
        return new Uri.Builder()
            .scheme("https")
            .authority(PRODUCTION_HOST)
            .appendPath("q")
            .appendPath(segments.get(1))
            .appendQueryParameter("native", "1")
            .build()
            .toString();
    }

    private String projectIdFromDisplayUrl(String url) {
        // Returns the second path segment of a final display URL when it is a valid project id,
        // e.g. /display/p1 gives p1 and /display/a.b gives null.
        if (!isFinalDisplayUrl(url)) return null;
        String projectId = Uri.parse(url).getPathSegments().get(1);
        return isValidProjectId(projectId) ? projectId : null;
    }

    private boolean isFinalDisplayUrl(String url) {
        // Accepts http(s) with a host and a path of exactly two segments, the first being display;
        // no origin check is made here.
        if (url == null || url.isBlank()) return false;
        Uri uri = Uri.parse(url);
        if (
            (!"https".equalsIgnoreCase(uri.getScheme()) &&
                !"http".equalsIgnoreCase(uri.getScheme())) ||
            uri.getHost() == null
        ) return false;
        String[] segments = uri.getPathSegments().toArray(new String[0]);
        return segments.length == 2 &&
            "display".equals(segments[0]) &&
            !segments[1].isEmpty();
    }

    private void openStartPage(boolean clearRemote) {
        // With logout the start page gets ?logout=1 and every stored group credential is removed;
        // theme modes and the device id remain.
        prepareForDisplayNavigation();
        if (clearRemote) clearAllRemoteGroupCredentials();
        getBridge().getWebView().loadUrl(getBridge().getAppUrl() + (clearRemote ? "?logout=1" : ""));
    }

    private boolean openRemoteControl(String projectId, String themeMode, boolean preserveDocument) {
        // Invalid ids return false without side effects. Otherwise remote mode is persisted, a
        // light or dark theme is stored for the project, and the remote server is stopped. When
        // preserveDocument is set and the current page is already the offline page for this
        // project, no URL is loaded and true is returned.
        if (projectId == null || !SAFE_PROJECT_ID.matcher(projectId).matches()) return false;
        String normalizedTheme = "light".equals(themeMode) || "dark".equals(themeMode) ? themeMode : "unset";
        Log.i(NAVIGATION_LOG_TAG, "open-remote theme=" + normalizedTheme);
        SharedPreferences.Editor preferences = getSharedPreferences(
            DISPLAY_URL_PREFS,
            MODE_PRIVATE
        ).edit().putString(REMOTE_PROJECT_ID_KEY, projectId);
        if ("light".equals(themeMode) || "dark".equals(themeMode)) {
            preferences.putString(uiThemeModeKey(projectId), themeMode);
        }
        preferences.apply();
        if (remoteServer != null) remoteServer.stop();
        boolean inlineNavigation = preserveDocument && canPreserveRoleDocument(projectId);
        if (!inlineNavigation) {
            getBridge().getWebView().loadUrl(remoteControlUrl(projectId, themeMode));
        }
        return inlineNavigation;
    }

    private boolean canPreserveRoleDocument(String projectId) {
        // Requires the exact offline page path on localhost with the same projectId query value;
        // unlike isOfflineDisplayUrl, the path must match completely.
        String currentUrl = getBridge().getWebView().getUrl();
        if (currentUrl == null || projectId == null) return false;
        Uri current = Uri.parse(currentUrl);
        return "localhost".equals(current.getHost()) &&
            "/offline-display/index.html".equals(current.getPath()) &&
            projectId.equals(current.getQueryParameter("projectId"));
    }

    private String savedRemoteProjectId() {
        // An invalid stored value is removed as a side effect, so it is never tried again on later
        // starts.
        SharedPreferences prefs = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE);
        String projectId = prefs.getString(REMOTE_PROJECT_ID_KEY, null);
        if (projectId == null || !SAFE_PROJECT_ID.matcher(projectId).matches()) {
            clearPersistedRemoteMode();
            return null;
        }
        return projectId;
    }

    private String remoteControlUrl(String projectId) {
        String themeMode = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .getString(uiThemeModeKey(projectId), null);
        return remoteControlUrl(projectId, themeMode);
    }

    private String remoteControlUrl(String projectId, String themeMode) {
        // Example: project p1 with dark gives appUrl +
        // /offline-display/index.html?projectId=p1&mode=remote&theme=dark; any other theme leaves
        // the theme parameter out.
        String base = getBridge().getAppUrl() +
            "/offline-display/index.html?projectId=" +
            Uri.encode(projectId) +
            "&mode=remote";
        return "light".equals(themeMode) || "dark".equals(themeMode)
            ? base + "&theme=" + Uri.encode(themeMode)
            : base;
    }

    private void prepareForDisplayNavigation() {
        // Any navigation to a display leaves remote mode: the server stops and the stored remote
        // project id is removed.
        if (remoteServer != null) remoteServer.stop();
        clearPersistedRemoteMode();
    }

    private void clearPersistedRemoteMode() {
        getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .edit()
            .remove(REMOTE_PROJECT_ID_KEY)
            .apply();
    }

    private void resolve(int requestId, JSONObject result) {
        // Posting is needed because callers include executor threads and evaluateJavascript must
        // run on the UI thread. The result's JSON text is inserted as a JavaScript object literal,
        // and the && guard skips the call when the page has no resolver.
        WebView webView = getBridge().getWebView();
        String script =
            "window.__setphoneNativeResolveRequest && window.__setphoneNativeResolveRequest(" +
            requestId +
            "," +
            result +
            ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void emitRemoteServerEvent(JSONObject event) {
        // Events from the remote server are dropped when no bridge or WebView exists.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView webView = getBridge().getWebView();
        String script =
            "window.__setphoneNativeEmitRemoteServerEvent && window.__setphoneNativeEmitRemoteServerEvent(" +
            event +
            ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    private void openCameraSpike() {
        // Camera test page served from the local app host; only the camera test build opens it.
        getBridge().getWebView().loadUrl("https://localhost/camera-spike/index.html");
    }

    private void installCameraBridge() {
        WebView webView = getBridge().getWebView();
        // Without WEB_MESSAGE_LISTENER support no listener is added, so camera commands from the
        // page have no path to the controller. The handler also rechecks main frame, source origin
        // and current URL, cancels an active QR scan, and drops malformed JSON silently.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(
                webView,
                "setphoneCameraAndroid",
                trustedOrigins,
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    if (
                        isMainFrame &&
                        isTrustedUrl(sourceOrigin.toString()) &&
                        isTrustedUrl(view.getUrl())
                    ) try {
                        JSONObject command = new JSONObject(message.getData());
                        if (qrScannerController != null && qrScannerController.isActive()) {
                            qrScannerController.cancelByUser();
                        }
                        cameraController.command(command);
                    } catch (Exception ignored) {
                    }
                }
            );

        // Replaces the WebViewClient with a Capacitor one that lets the camera controller answer
        // requests first; a null from media falls through to Capacitor's asset handling.
        webView.setWebViewClient(
            new BridgeWebViewClient(getBridge()) {
                @Override
                public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
                ) {
                    // Native camera media is served first; everything else goes to Capacitor.
                    WebResourceResponse media = cameraController.media(request);
                    if (media != null) return media;
                    return super.shouldInterceptRequest(view, request);
                }
            }
        );
    }

    private void applyPrototypeOrientation(String value) {
        // Unknown values, including responsive, map to USER orientation; setRequestedOrientation
        // is skipped when nothing would change.
        int requestedOrientation = "portrait".equals(value)
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : "landscape".equals(value)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_USER;
        if (getRequestedOrientation() != requestedOrientation) {
            setRequestedOrientation(requestedOrientation);
        }
    }

    private void handleMessage(String rawMessage) {
        // Runs on the UI thread because AndroidBridge posts here, and drops every command unless
        // the WebView's current URL has a registered origin. View and preference commands run
        // inline, remoteServerSend moves to remoteServerIoExecutor, and cache and HTTP commands to
        // materialCacheExecutor.
        if (!isTrustedUrl(getBridge().getWebView().getUrl())) return;
        try {
            JSONObject command = new JSONObject(rawMessage);
            String type = command.optString("type", "");
            switch (type) {
                // getCapabilities is accepted but does nothing and sends no reply.
                case "getCapabilities":
                    break;
                case "requestFullscreenLock":
                    applyFullscreenLockAfterTopEdgeGesture();
                    break;
                case "setPrototypeOrientation": {
                    // Invalid values are answered with ok false and leave the orientation as it
                    // is; the reply is sent even when requestId is 0.
                    String orientation = command.optString("orientation", "responsive");
                    boolean valid = "responsive".equals(orientation) ||
                        "portrait".equals(orientation) ||
                        "landscape".equals(orientation);
                    if (valid) applyPrototypeOrientation(orientation);
                    JSONObject result = new JSONObject();
                    result.put("ok", valid);
                    resolve(command.optInt("requestId", 0), result);
                    break;
                }
                case "setCallProximityActive":
                    setCallProximityActive(command);
                    break;
                case "setPrototypeSelectionContext":
                    setPrototypeSelectionContext(command);
                    break;
                case "getCallProximityDebugState":
                    getCallProximityDebugState(command);
                    break;
                case "setProximityMonitoring":
                    setProximityMonitoringEnabled(command.optBoolean("enabled", false));
                    break;
                case "startCallVibration":
                    startCallVibration(command);
                    break;
                case "stopCallVibration":
                    stopCallVibration(command);
                    break;
                case "scanQrCode":
                    // The camera is suspended before the scanner starts, and the scanner answers
                    // through resolveQrScannerResult.
                    if (cameraController != null) cameraController.suspend();
                    if (qrScannerController != null)
                        qrScannerController.start(command.optInt("requestId", 0));
                    break;
                case "saveDisplayUrl":
                    // Only final display URLs are stored, and their origin is registered at once
                    // so the page keeps bridge access after navigating there; nothing is replied.
                    String url = command.optString("url", "");
                    if (isFinalDisplayUrl(url)) {
                        getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
                            .edit()
                            .putString(DISPLAY_URL_KEY, url)
                            .apply();
                        registerTrustedOrigin(url);
                    }
                    break;
                case "clearDisplayUrl":
                    getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
                        .edit()
                        .remove(DISPLAY_URL_KEY)
                        .apply();
                    break;
                case "getSavedDisplayUrl":
                    getSavedDisplayUrl(command);
                    break;
                case "openSavedDisplayUrl":
                    openSavedDisplayUrl(command);
                    break;
                case "openRemoteControl": {
                    // The reply says ok even when the id was rejected; inlineNavigation true means
                    // no URL was loaded.
                    boolean inlineNavigation = openRemoteControl(
                        command.optString("projectId", ""),
                        command.optString("themeMode", ""),
                        command.optBoolean("preserveDocument", false)
                    );
                    int requestId = command.optInt("requestId", 0);
                    if (requestId != 0) {
                        resolve(requestId, new JSONObject()
                            .put("ok", true)
                            .put("inlineNavigation", inlineNavigation));
                    }
                    break;
                }
                case "openStartPage":
                    openStartPage(command.optBoolean("logout", false));
                    break;
                case "getUiThemeMode":
                    getUiThemeMode(command);
                    break;
                case "setUiThemeMode":
                    setUiThemeMode(command);
                    break;
                case "clearUiThemeMode":
                    clearUiThemeMode(command);
                    break;
                case "getRemoteGroupCredentials":
                    getRemoteGroupCredentials(command);
                    break;
                case "saveRemoteGroupCredentials":
                    saveRemoteGroupCredentials(command);
                    break;
                case "clearRemoteGroupCredentials":
                    clearRemoteGroupCredentials(command);
                    break;
                case "remoteServerStart":
                    // The remote server builds the reply objects; these cases only forward the
                    // fields, with empty strings and port 0 as defaults.
                    if (remoteServer != null) {
                        int requestId = command.optInt("requestId", 0);
                        resolve(
                            requestId,
                            remoteServer.start(
                                command.optString("projectId", ""),
                                command.optString("groupId", ""),
                                command.optString("groupToken", ""),
                                command.optString("deviceId", ""),
                                command.optString("deviceName", ""),
                                command.optInt("port", 0)
                            )
                        );
                    }
                    break;
                case "remoteServerAnnounce":
                    if (remoteServer != null) {
                        int requestId = command.optInt("requestId", 0);
                        resolve(
                            requestId,
                            remoteServer.announce(
                                command.optString("projectId", ""),
                                command.optString("groupId", ""),
                                command.optString("deviceId", ""),
                                command.optString("deviceName", ""),
                                command.optInt("port", 0)
                            )
                        );
                    }
                    break;
                case "remoteServerGetConnectionInfo":
                    if (remoteServer != null) {
                        resolve(command.optInt("requestId", 0), remoteServer.connectionInfo());
                    }
                    break;
                case "remoteServerSend":
                    if (remoteServer != null) {
                        int requestId = command.optInt("requestId", 0);
                        // A missing message is passed as null; send runs on remoteServerIoExecutor
                        // and its reply returns through resolve.
                        String outboundMessage = command.optString("message", null);
                        remoteServerIoExecutor.execute(
                            () -> resolve(requestId, remoteServer.send(outboundMessage))
                        );
                    }
                    break;
                case "remoteServerDiscover":
                    if (remoteServer != null) {
                        int requestId = command.optInt("requestId", 0);
                        remoteServer.discover(
                            command.optString("projectId", ""),
                            command.optInt("timeoutMs", 1600),
                            result -> resolve(requestId, result)
                        );
                    }
                    break;
                case "remoteServerStop":
                    if (remoteServer != null) {
                        resolve(command.optInt("requestId", 0), remoteServer.stop());
                    }
                    break;
                case "remoteSocketOpen":
                    if (remoteServer != null) {
                        resolve(
                            command.optInt("requestId", 0),
                            remoteServer.openSocket(
                                command.optString("socketId"),
                                command.optString("address"),
                                command.optString("projectId"),
                                command.optString("deviceId")
                            )
                        );
                    }
                    break;
                case "remoteSocketSend":
                    if (remoteServer != null) {
                        resolve(
                            command.optInt("requestId", 0),
                            remoteServer.sendSocket(
                                command.optString("socketId"),
                                command.optString("message")
                            )
                        );
                    }
                    break;
                case "remoteSocketClose":
                    if (remoteServer != null) {
                        resolve(
                            command.optInt("requestId", 0),
                            remoteServer.closeSocket(command.optString("socketId"))
                        );
                    }
                    break;
                case "fetchProjectAccessQr":
                    // Each of these runs on the single material executor, so they execute strictly
                    // one after another in the order received.
                    materialCacheExecutor.execute(() -> fetchProjectAccessQr(command));
                    break;
                case "updateDisplayScene":
                    materialCacheExecutor.execute(() -> updateDisplayScene(command));
                    break;
                case "loadMaterialCache":
                    materialCacheExecutor.execute(() -> loadMaterialCache(command));
                    break;
                case "saveMaterialCache":
                    materialCacheExecutor.execute(() -> saveMaterialCache(command));
                    break;
                case "clearMaterialCache":
                    materialCacheExecutor.execute(() -> clearMaterialCache(command));
                    break;
                case "saveMaterialDocument":
                    materialCacheExecutor.execute(() -> saveMaterialDocument(command));
                    break;
                case "loadMaterialDocument":
                    materialCacheExecutor.execute(() -> loadMaterialDocument(command));
                    break;
                case "saveMediaFile":
                    materialCacheExecutor.execute(() -> saveMediaFile(command));
                    break;
                case "loadMediaFiles":
                    materialCacheExecutor.execute(() -> loadMediaFiles(command));
                    break;
                case "loadMediaFile":
                    materialCacheExecutor.execute(() -> loadMediaFile(command));
                    break;
                case "listMediaReferences":
                    materialCacheExecutor.execute(() -> listMediaReferences(command));
                    break;
                case "deleteMediaFiles":
                    materialCacheExecutor.execute(() -> deleteMediaFiles(command));
                    break;
                case "fetchMaterialSync":
                    materialCacheExecutor.execute(() -> fetchMaterialSync(command));
                    break;
                case "fetchMaterialFile":
                    materialCacheExecutor.execute(() -> fetchMaterialFile(command));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            // Malformed commands are ignored.
        }
    }

    private void setPrototypeSelectionContext(JSONObject command) {
        setPrototypeSelectionContext(
            command.optBoolean("active", false),
            command.optBoolean("editable", false)
        );
    }

    private void setPrototypeSelectionContext(boolean active, boolean editable) {
        prototypeSelectionContextActive = active;
        // editable is stored only together with active, so a stray editable flag can't change
        // long-press handling while inactive.
        prototypeSelectionContextEditable = active && editable;
    }

    private void resolveQrScannerResult(
        int requestId,
        boolean ok,
        String value,
        String errorCode,
        String error
    ) {
        // Null fields are left out of the reply; if encoding fails the page gets a generic failure
        // instead.
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok);
            if (value != null) result.put("value", value);
            if (errorCode != null) result.put("code", errorCode);
            if (error != null) result.put("reason", error);
        } catch (Exception jsonError) {
            resolveFailure(requestId, "QR scanner result could not be encoded.");
            return;
        }
        resolve(requestId, result);
    }

    private void openSavedDisplayUrl(JSONObject command) {
        // With preferCached and preserveDocument on the matching offline page, nothing loads and
        // inlineNavigation is true. With preferCached alone, remote mode has just been cleared, so
        // openPersistedDisplayUrlIfPresent picks the cached offline page or the live URL;
        // otherwise the live URL loads. requestId 0 navigates without reply.
        int requestId = command.optInt("requestId", 0);
        String displayUrl = savedDisplayUrl();
        JSONObject result = new JSONObject();
        try {
            if (displayUrl == null || !isFinalDisplayUrl(displayUrl)) {
                result.put("ok", false);
                result.put("reason", "No saved display URL.");
            } else {
                prepareForDisplayNavigation();
                registerTrustedOrigin(displayUrl);
                boolean inlineNavigation = command.optBoolean("preferCached", false) &&
                    command.optBoolean("preserveDocument", false) &&
                    canPreserveRoleDocument(projectIdFromDisplayUrl(displayUrl));
                result.put("inlineNavigation", inlineNavigation);
                if (!inlineNavigation) {
                    if (command.optBoolean("preferCached", false)) {
                        openPersistedDisplayUrlIfPresent();
                    } else {
                        getBridge().getWebView().loadUrl(displayUrl);
                    }
                }
                result.put("ok", true);
            }
        } catch (Exception ignored) {
            return;
        }
        if (requestId != 0) resolve(requestId, result);
    }

    private void getSavedDisplayUrl(JSONObject command) {
        // Returns the stored URL only when it is still a final display URL; otherwise ok is false
        // with a reason.
        int requestId = command.optInt("requestId", 0);
        if (requestId == 0) return;
        String displayUrl = savedDisplayUrl();
        JSONObject result = new JSONObject();
        try {
            if (displayUrl == null || !isFinalDisplayUrl(displayUrl)) {
                result.put("ok", false);
                result.put("reason", "No saved display URL.");
            } else {
                result.put("ok", true);
                result.put("url", displayUrl);
            }
        } catch (Exception ignored) {
            return;
        }
        resolve(requestId, result);
    }

    private String uiThemeModeKey(String projectId) {
        // Example: project p1 uses the key uiThemeMode.p1.
        return UI_THEME_MODE_KEY_PREFIX + projectId;
    }

    private void getUiThemeMode(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        if (requestId == 0 || !isValidProjectId(projectId)) {
            if (requestId != 0) resolveFailure(requestId, "Project id is invalid.");
            return;
        }
        String mode = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .getString(uiThemeModeKey(projectId), null);
        JSONObject result = new JSONObject();
        try {
            // ok is true only for a stored light or dark value; any other stored value is reported
            // as absent.
            boolean ok = "light".equals(mode) || "dark".equals(mode);
            result.put("ok", ok);
            if (ok) result.put("mode", mode);
            resolve(requestId, result);
        } catch (Exception error) {
            resolveFailure(requestId, "UI theme mode could not be loaded.");
        }
    }

    private void setUiThemeMode(JSONObject command) {
        // Only light or dark are stored; the value takes effect on the next loading surface and
        // remote page URL.
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        String mode = command.optString("mode", "");
        if (
            requestId == 0 ||
            !isValidProjectId(projectId) ||
            (!"light".equals(mode) && !"dark".equals(mode))
        ) {
            if (requestId != 0) resolveFailure(requestId, "UI theme mode is invalid.");
            return;
        }
        getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .edit()
            .putString(uiThemeModeKey(projectId), mode)
            .apply();
        resolveSuccess(requestId);
    }

    private void clearUiThemeMode(JSONObject command) {
        // Removing the key sends the next startup back to the system night mode for this project.
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        if (requestId == 0 || !isValidProjectId(projectId)) {
            if (requestId != 0) resolveFailure(requestId, "Project id is invalid.");
            return;
        }
        getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .edit()
            .remove(uiThemeModeKey(projectId))
            .apply();
        resolveSuccess(requestId);
    }

    private String remoteGroupIdKey(String projectId) {
        return REMOTE_GROUP_ID_KEY_PREFIX + projectId;
    }

    private String remoteGroupTokenKey(String projectId) {
        return REMOTE_GROUP_TOKEN_KEY_PREFIX + projectId;
    }

    private String remoteDeviceNameKey(String projectId) {
        return REMOTE_DEVICE_NAME_KEY_PREFIX + projectId;
    }

    static String normalizedRemoteDeviceName(String value) {
        // Collapses runs of control characters and whitespace to one space, trims, cuts to 48
        // characters and trims again, e.g. "  Tab\tle\nt  " becomes "Tab le t".
        if (value == null) return "";
        String cleaned = value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return cleaned.substring(0, Math.min(48, cleaned.length())).trim();
    }

    private String remoteDeviceId(SharedPreferences preferences) {
        // Returns the stored device id when it matches the credential pattern, otherwise generates
        // a 32-hex-digit id from a random UUID and stores it.
        String existing = preferences.getString(REMOTE_DEVICE_ID_KEY, null);
        if (existing != null && SAFE_REMOTE_CREDENTIAL.matcher(existing).matches()) {
            return existing;
        }
        String generated = UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString(REMOTE_DEVICE_ID_KEY, generated).apply();
        return generated;
    }

    private void getRemoteGroupCredentials(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        if (requestId == 0 || !isValidProjectId(projectId)) {
            if (requestId != 0) resolveFailure(requestId, "Project id is invalid.");
            return;
        }
        SharedPreferences preferences = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE);
        String groupId = preferences.getString(remoteGroupIdKey(projectId), null);
        String groupToken = preferences.getString(remoteGroupTokenKey(projectId), null);
        JSONObject result = new JSONObject();
        try {
            // ok needs both group values present and valid. deviceId is always included and may be
            // generated and stored by this read; deviceName appears only with at least 2
            // characters.
            boolean ok = groupId != null && groupToken != null &&
                SAFE_REMOTE_CREDENTIAL.matcher(groupId).matches() &&
                SAFE_REMOTE_CREDENTIAL.matcher(groupToken).matches();
            result.put("ok", ok);
            result.put("deviceId", remoteDeviceId(preferences));
            String deviceName = normalizedRemoteDeviceName(preferences.getString(remoteDeviceNameKey(projectId), ""));
            if (deviceName.length() >= 2) result.put("deviceName", deviceName);
            if (ok) {
                result.put("groupId", groupId);
                result.put("groupToken", groupToken);
            }
            resolve(requestId, result);
        } catch (Exception error) {
            resolveFailure(requestId, "Remote group credentials could not be loaded.");
        }
    }

    private void saveRemoteGroupCredentials(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        String groupId = command.optString("groupId", "");
        String groupToken = command.optString("groupToken", "");
        String deviceId = command.optString("deviceId", "");
        String deviceName = normalizedRemoteDeviceName(command.optString("deviceName", ""));
        // Group id and token must both match the credential pattern; an invalid device id or a
        // name under 2 characters is skipped silently instead of failing the save.
        if (
            requestId == 0 ||
            !isValidProjectId(projectId) ||
            !SAFE_REMOTE_CREDENTIAL.matcher(groupId).matches() ||
            !SAFE_REMOTE_CREDENTIAL.matcher(groupToken).matches()
        ) {
            if (requestId != 0) resolveFailure(requestId, "Remote group credentials are invalid.");
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .edit()
            .putString(remoteGroupIdKey(projectId), groupId)
            .putString(remoteGroupTokenKey(projectId), groupToken);
        if (SAFE_REMOTE_CREDENTIAL.matcher(deviceId).matches()) {
            editor.putString(REMOTE_DEVICE_ID_KEY, deviceId);
        }
        if (deviceName.length() >= 2) editor.putString(remoteDeviceNameKey(projectId), deviceName);
        editor.apply();
        resolveSuccess(requestId);
    }

    private void clearRemoteGroupCredentials(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        if (requestId == 0 || !isValidProjectId(projectId)) {
            if (requestId != 0) resolveFailure(requestId, "Project id is invalid.");
            return;
        }
        // Removes group id, token and device name for the project, keeping the shared device id
        // and the theme mode.
        getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE)
            .edit()
            .remove(remoteGroupIdKey(projectId))
            .remove(remoteGroupTokenKey(projectId))
            .remove(remoteDeviceNameKey(projectId))
            .apply();
        resolveSuccess(requestId);
    }

    private void clearAllRemoteGroupCredentials() {
        SharedPreferences preferences = getSharedPreferences(DISPLAY_URL_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Scans all stored keys and removes every per-project group and device-name entry; the
        // device id, display URL and theme modes stay.
        for (String key : preferences.getAll().keySet()) {
            if (
                key.startsWith(REMOTE_GROUP_ID_KEY_PREFIX) ||
                key.startsWith(REMOTE_GROUP_TOKEN_KEY_PREFIX) ||
                key.startsWith(REMOTE_DEVICE_NAME_KEY_PREFIX)
            ) editor.remove(key);
        }
        editor.apply();
    }

    private void fetchMaterialSync(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        String query = command.optString("query", "");
        String displayUrl = savedDisplayUrl();
        // The query must be at most 512 characters of letters, digits, _, =, & and -, and the
        // project must be the one in the saved display URL; requests go to that URL's scheme and
        // authority.
        if (
            requestId == 0 ||
            !isValidProjectId(projectId) ||
            query.length() > 512 ||
            !query.matches("^[A-Za-z0-9_=&-]*$") ||
            displayUrl == null ||
            !projectId.equals(projectIdFromDisplayUrl(displayUrl))
        ) {
            if (requestId != 0) resolveFailure(requestId, "Material sync request is invalid.");
            return;
        }

        Uri source = Uri.parse(displayUrl);
        Uri.Builder endpoint = new Uri.Builder()
            .scheme(source.getScheme())
            .encodedAuthority(source.getEncodedAuthority())
            .appendPath("api")
            .appendPath("display")
            .appendPath("projects")
            .appendPath(projectId)
            .appendPath("material-sync");
        // The capability parameters are always appended, e.g. query since=5 becomes
        // since=5&capability=mobile_browser_v1&... .
        endpoint.encodedQuery(
            query.isEmpty()
                ? "capability=mobile_browser_v1" +
                    "&capability=maps_v1" +
                    "&capability=camera_v1" +
                    "&capability=phone_bottom_bar_tap_v1" +
                    "&capability=prototype_orientation_v1" +
                    "&capability=prototype_status_bar_v1" +
                    "&capability=scene_publication_v1" +
                    "&capability=call_dialer_v2"
                : query +
                    "&capability=mobile_browser_v1" +
                    "&capability=maps_v1" +
                    "&capability=camera_v1" +
                    "&capability=phone_bottom_bar_tap_v1" +
                    "&capability=prototype_orientation_v1" +
                    "&capability=prototype_status_bar_v1" +
                    "&capability=scene_publication_v1" +
                    "&capability=call_dialer_v2"
        );
        String endpointUrl = endpoint.build().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpointUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // HttpURLConnection does not use the WebView's cookies, so the WebView cookie header
            // for this URL is copied in by hand.
            String cookies = CookieManager.getInstance().getCookie(endpointUrl);
            if (cookies != null && !cookies.isBlank()) {
                connection.setRequestProperty("Cookie", cookies);
            }

            int status = connection.getResponseCode();
            // Statuses 200 to 399 read the normal stream, others the error stream; a body that is
            // not JSON throws and ends in the generic failure reply.
            InputStream rawInput = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            byte[] bytes = rawInput == null ? new byte[0] : readStreamFully(rawInput);
            if (rawInput != null) rawInput.close();
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // ok needs a 2xx status and ok:true in the envelope; totalBytes is added only when the
            // server sent a positive Content-Length.
            boolean httpOk = status >= 200 && status < 300;
            boolean apiOk = envelope.optBoolean("ok", false);
            JSONObject result = new JSONObject();
            result.put("ok", httpOk && apiOk);
            result.put("status", status);
            result.put("receivedBytes", bytes.length);
            int contentLength = connection.getContentLength();
            if (contentLength > 0) result.put("totalBytes", contentLength);
            result.put("envelope", envelope);
            if (!httpOk || !apiOk) {
                result.put("reason", "Material sync request failed.");
            }
            resolve(requestId, result);
        } catch (Throwable error) {
            Log.w(MATERIAL_CACHE_LOG_TAG, "Material sync request failed", error);
            resolveFailure(requestId, "Material sync request failed.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fetchMaterialFile(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String path = command.optString("path", "");
        String displayUrl = savedDisplayUrl();
        // The path needs at least three segments after /api/proto, e.g. /api/proto/a/b/c.png
        // passes and /api/proto/a/b fails; it is sent as given against the saved display URL's
        // origin, with no project check.
        if (
            requestId == 0 ||
            path.length() > 2048 ||
            !path.matches(
                "^/api/proto/[A-Za-z0-9%._~-]+/[A-Za-z0-9%._~-]+/(?:[A-Za-z0-9%._~-]+/)*[A-Za-z0-9%._~-]+$"
            ) ||
            displayUrl == null
        ) {
            if (requestId != 0) resolveFailure(requestId, "Material file request is invalid.");
            return;
        }

        Uri source = Uri.parse(displayUrl);
        String endpointUrl = new Uri.Builder()
            .scheme(source.getScheme())
            .encodedAuthority(source.getEncodedAuthority())
            .encodedPath(path)
            .build()
            .toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpointUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            String cookies = CookieManager.getInstance().getCookie(endpointUrl);
            if (cookies != null && !cookies.isBlank()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            int status = connection.getResponseCode();
            InputStream rawInput = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            byte[] bytes = rawInput == null ? new byte[0] : readStreamFully(rawInput);
            if (rawInput != null) rawInput.close();

            JSONObject result = new JSONObject();
            result.put("ok", status >= 200 && status < 300);
            result.put("status", status);
            // Success bodies become a base64 data URL with the response content type, defaulting
            // to application/octet-stream when the header is missing.
            if (status >= 200 && status < 300) {
                String contentType = connection.getContentType();
                if (contentType == null || contentType.isBlank()) {
                    contentType = "application/octet-stream";
                }
                result.put(
                    "dataUrl",
                    "data:" + contentType + ";base64," +
                        Base64.encodeToString(bytes, Base64.NO_WRAP)
                );
            } else {
                result.put("reason", "Material file request failed.");
            }
            resolve(requestId, result);
        } catch (Exception error) {
            Log.e(MATERIAL_CACHE_LOG_TAG, "Material file request failed", error);
            resolveFailure(requestId, "Material file request failed.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fetchProjectAccessQr(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        String displayUrl = savedDisplayUrl();
        // Only the project of the saved display URL may be asked for; the id is sent as a
        // projectId query parameter.
        if (
            requestId == 0 ||
            !isValidProjectId(projectId) ||
            displayUrl == null ||
            !projectId.equals(projectIdFromDisplayUrl(displayUrl))
        ) {
            if (requestId != 0) resolveFailure(requestId, "Project QR request is invalid.");
            return;
        }

        Uri source = Uri.parse(displayUrl);
        String endpointUrl = new Uri.Builder()
            .scheme(source.getScheme())
            .encodedAuthority(source.getEncodedAuthority())
            .appendPath("api")
            .appendPath("display")
            .appendPath("access")
            .appendPath("qr")
            .appendQueryParameter("projectId", projectId)
            .build()
            .toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpointUrl)
                .openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            String cookies = CookieManager.getInstance().getCookie(endpointUrl);
            if (cookies != null && !cookies.isBlank()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            int status = connection.getResponseCode();
            InputStream rawInput = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            byte[] bytes = rawInput == null ? new byte[0] : readStreamFully(rawInput);
            if (rawInput != null) rawInput.close();
            String contentType = connection.getContentType();
            // The content type must contain application/json whatever the status, otherwise the
            // reply is a failure without parsing the body.
            if (
                contentType == null ||
                !contentType.toLowerCase(Locale.ROOT).contains("application/json")
            ) {
                resolveFailure(requestId, "Project QR response is invalid.");
                return;
            }
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONObject result = new JSONObject();
            result.put("ok", status >= 200 && status < 300);
            result.put("status", status);
            result.put("data", envelope);
            resolve(requestId, result);
        } catch (Throwable error) {
            Log.w(MATERIAL_CACHE_LOG_TAG, "Project QR request failed", error);
            resolveFailure(requestId, "Project QR request failed.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void updateDisplayScene(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        String sceneId = command.optString("sceneId", "");
        String target = command.optString("target", "");
        JSONObject payload = command.optJSONObject("payload");
        String displayUrl = savedDisplayUrl();
        // sceneId uses the project id pattern; target scene posts to scenes, desktop_scene to
        // desktop-scenes, and any other target is rejected.
        if (
            requestId == 0 ||
            !isValidProjectId(projectId) ||
            !isValidProjectId(sceneId) ||
            (!"scene".equals(target) && !"desktop_scene".equals(target)) ||
            payload == null ||
            displayUrl == null ||
            !projectId.equals(projectIdFromDisplayUrl(displayUrl))
        ) {
            if (requestId != 0) resolveFailure(requestId, "Display edit request is invalid.");
            return;
        }
        Uri source = Uri.parse(displayUrl);
        String collection = "desktop_scene".equals(target) ? "desktop-scenes" : "scenes";
        String endpointUrl = new Uri.Builder()
            .scheme(source.getScheme())
            .encodedAuthority(source.getEncodedAuthority())
            .appendPath("api")
            .appendPath("display")
            .appendPath("projects")
            .appendPath(projectId)
            .appendPath(collection)
            .appendPath(sceneId)
            .appendQueryParameter("capability", "phone_bottom_bar_tap_v1")
            .appendQueryParameter("capability", "prototype_orientation_v1")
            .appendQueryParameter("capability", "prototype_status_bar_v1")
            .appendQueryParameter("capability", "call_dialer_v2")
            .appendQueryParameter("capability", "scene_publication_v1")
            .build()
            .toString();
        HttpURLConnection connection = null;
        try {
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(endpointUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // The JSON body is sent with a fixed length, so the connection streams it without
            // buffering the whole request first.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            String cookies = CookieManager.getInstance().getCookie(endpointUrl);
            if (cookies != null && !cookies.isBlank()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            InputStream rawInput = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            byte[] bytes = rawInput == null ? new byte[0] : readStreamFully(rawInput);
            if (rawInput != null) rawInput.close();
            // An empty response body becomes an empty envelope, giving ok false with the default
            // reason unless the server sent a message.
            JSONObject envelope = bytes.length > 0
                ? new JSONObject(new String(bytes, StandardCharsets.UTF_8))
                : new JSONObject();
            JSONObject result = new JSONObject();
            result.put(
                "ok",
                status >= 200 && status < 300 && envelope.optBoolean("ok", false)
            );
            result.put("status", status);
            if (!result.optBoolean("ok", false)) {
                result.put("reason", envelope.optString("message", "Display edit request failed."));
            }
            resolve(requestId, result);
        } catch (Throwable error) {
            Log.w(MATERIAL_CACHE_LOG_TAG, "Display edit request failed", error);
            resolveFailure(requestId, "Display edit request failed.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void saveMaterialCache(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        JSONObject payload = command.optJSONObject("payload");
        // Single-file cache layout, files/SetphoneMaterialCache/<projectId>.json;
        // saveMaterialDocument deletes this file once a document is written.
        File target = materialCacheFile(projectId);
        if (requestId == 0) return;
        if (payload == null || target == null) {
            resolveFailure(requestId, "Material cache payload is invalid.");
            return;
        }
        long startedNanos = System.nanoTime();
        File temporary = null;
        try {
            File directory = target.getParentFile();
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
                throw new IOException("Material cache directory could not be created.");
            }
            // The payload is changed in place: projectId is always overwritten and cachedAt is
            // added as epoch milliseconds only when missing.
            payload.put("projectId", projectId);
            if (!payload.has("cachedAt")) {
                payload.put("cachedAt", System.currentTimeMillis());
            }

            // createTempFile needs a prefix of at least three characters, which "--" gives a
            // one-character project ID.
            temporary = File.createTempFile(projectId + "--", ".tmp", directory);
            // Writing to a temporary file, syncing it and then replacing the target means readers
            // see either the old file or the complete new one.
            try (FileOutputStream output = new FileOutputStream(temporary);
                Writer writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
                // Serialize directly to the temporary file instead of building the
                // whole cache as one String first.
                writeJsonValue(payload, writer);
                writer.flush();
                output.getFD().sync();
            }
            replaceFile(temporary, target);
            Log.i(MATERIAL_CACHE_LOG_TAG, "Saved " + target.length() + " bytes in " + elapsedMilliseconds(startedNanos) + " ms");
            resolveSuccess(requestId);
        } catch (Throwable error) {
            Log.e(MATERIAL_CACHE_LOG_TAG, "Material cache save failed", error);
            resolveFailure(requestId, "Material cache could not be saved.");
        } finally {
            // After a successful replace the temporary file no longer exists, so this only cleans
            // up after a failed write.
            if (temporary != null && temporary.exists() && !temporary.delete()) {
                Log.w(MATERIAL_CACHE_LOG_TAG, "Temporary material cache file could not be removed.");
            }
        }
    }

    private void continueMaterialRead(BufferedReader reader, Runnable task) {
        // Hands the next chunk back to the executor; when it has been shut down the reader is
        // closed and the load ends without any reply.
        try {
            materialCacheExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
            try {
                reader.close();
            } catch (IOException error) {
                Log.w(MATERIAL_CACHE_LOG_TAG, "Could not close abandoned material reader", error);
            }
        }
    }

    private void loadMaterialCache(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        File source = materialCacheFile(command.optString("projectId", ""));
        if (requestId == 0) return;
        // A missing cache file is not an error: the reply is ok with payload null.
        if (source == null) {
            resolveFailure(requestId, "Project id is invalid.");
            return;
        }
        if (!source.isFile()) {
            JSONObject result = new JSONObject();
            try {
                result.put("ok", true);
                result.put("payload", JSONObject.NULL);
                resolve(requestId, result);
            } catch (Exception error) {
                resolveFailure(requestId, "Material cache could not be loaded.");
            }
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)
            );
            long startedNanos = System.nanoTime();
            // Chunk protocol: an array keyed by requestId is created in the page, each chunk is
            // pushed only after the previous script's callback, and the finish script joins and
            // parses the text in the page.
            String initializeScript =
                "window.__setphoneNativeMaterialChunks=window.__setphoneNativeMaterialChunks||{};" +
                "window.__setphoneNativeMaterialChunks[" + requestId + "]=[];";
            WebView webView = getBridge().getWebView();
            webView.post(() -> webView.evaluateJavascript(
                initializeScript,
                ignored -> continueMaterialRead(
                    reader,
                    () -> sendNextMaterialCacheChunk(
                        requestId,
                        source,
                        reader,
                        startedNanos
                    )
                )
            ));
        } catch (Exception error) {
            Log.e(MATERIAL_CACHE_LOG_TAG, "Material cache load failed", error);
            resolveFailure(requestId, "Material cache could not be loaded.");
        }
    }

    private void sendNextMaterialCacheChunk(
        int requestId,
        File source,
        BufferedReader reader,
        long startedNanos
    ) {
        try {
            // Each step reads up to 131,072 characters; a surrogate pair split across chunks is
            // rejoined by the join in the page.
            char[] buffer = new char[MATERIAL_LOAD_CHUNK_CHARS];
            int read = reader.read(buffer);
            if (read < 0) {
                reader.close();
                // The payload is parsed in the page, so a corrupt file produces ok false there
                // rather than here; the chunk store for this request is deleted either way.
                String finishScript =
                    "(function(){" +
                    "var store=window.__setphoneNativeMaterialChunks||{};" +
                    "var chunks=store[" + requestId + "];" +
                    "delete store[" + requestId + "];" +
                    "try{" +
                    "window.__setphoneNativeResolveRequest(" + requestId + "," +
                    "{ok:true,payload:JSON.parse(chunks.join(''))});" +
                    "}catch(error){" +
                    "window.__setphoneNativeResolveRequest(" + requestId + "," +
                    "{ok:false,reason:'Material cache could not be loaded.'});" +
                    "}" +
                    "})();";
                Log.i(MATERIAL_CACHE_LOG_TAG, "Loaded " + source.length() + " bytes in " +
                    elapsedMilliseconds(startedNanos) + " ms");
                WebView webView = getBridge().getWebView();
                webView.post(() -> webView.evaluateJavascript(finishScript, null));
                return;
            }

            // JSONObject.quote turns the chunk into a valid JavaScript string literal, escaping
            // quotes, backslashes and line breaks.
            String appendScript =
                "window.__setphoneNativeMaterialChunks[" + requestId + "].push(" +
                JSONObject.quote(new String(buffer, 0, read)) +
                ");";
            WebView webView = getBridge().getWebView();
            webView.post(() -> webView.evaluateJavascript(
                appendScript,
                ignored -> continueMaterialRead(
                    reader,
                    () -> sendNextMaterialCacheChunk(
                        requestId,
                        source,
                        reader,
                        startedNanos
                    )
                )
            ));
        } catch (Throwable error) {
            // Any failure closes the reader and sends a failure reply; chunks already pushed stay
            // in the page's store.
            try { reader.close(); } catch (IOException ignored) {}
            Log.e(MATERIAL_CACHE_LOG_TAG, "Material cache load failed", error);
            resolveFailure(requestId, "Material cache could not be loaded.");
        }
    }

    private void clearMaterialCache(JSONObject command) {
        int requestId = command.optInt("requestId", 0);
        File target = materialCacheFile(command.optString("projectId", ""));
        if (requestId == 0) return;
        if (target == null) {
            resolveFailure(requestId, "Project id is invalid.");
            return;
        }
        // Removes the single-file cache and then the whole project directory with its document and
        // media; the first failure stops and replies with failure.
        if (target.exists() && !target.delete()) {
            resolveFailure(requestId, "Material cache could not be cleared.");
            return;
        }
        File projectDirectory = materialCacheProjectDirectory(
            command.optString("projectId", "")
        );
        if (projectDirectory != null && projectDirectory.exists() &&
            !deleteRecursively(projectDirectory)) {
            resolveFailure(requestId, "Material cache could not be cleared.");
            return;
        }
        resolveSuccess(requestId);
    }

    private void saveMaterialDocument(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        JSONObject document = command.optJSONObject("document");
        File target = materialCacheDocumentFile(projectId);
        // Invalid ids, missing documents or requestId 0 return without any reply.
        if (requestId == 0 || document == null || target == null) return;

        File temporary = null;
        try {
            File directory = target.getParentFile();
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
                throw new IOException("mkdir");
            }
            document.put("projectId", projectId);
            temporary = File.createTempFile("document-", ".tmp", directory);
            try (
                FileOutputStream output = new FileOutputStream(temporary);
                Writer writer = new BufferedWriter(
                    new OutputStreamWriter(output, StandardCharsets.UTF_8)
                )
            ) {
                writeJsonValue(document, writer);
                writer.flush();
                output.getFD().sync();
            }
            replaceFile(temporary, target);
            // Once the document is written, the older single-file cache for the project is removed
            // so loaders find only one layout.
            File legacyCache = materialCacheFile(projectId);
            if (legacyCache != null && legacyCache.exists()) legacyCache.delete();
            resolveMaterialIoSuccess(
                requestId,
                startedNanos,
                target.length(),
                1
            );
        } catch (Throwable error) {
            resolveMaterialIoFailure(
                requestId,
                "Material document could not be saved.",
                startedNanos
            );
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    private void loadMaterialDocument(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        File source = materialCacheDocumentFile(command.optString("projectId", ""));
        // The whole file is read into memory and parsed here; a missing file gives ok with
        // document null, and byteCount counts UTF-8 bytes of the text.
        if (requestId == 0 || source == null) return;
        Log.i(MATERIAL_CACHE_LOG_TAG, "Loading material document present=" + source.isFile());
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            String text = source.isFile() ? readUtf8(source) : null;
            result.put(
                "document",
                text != null ? new JSONObject(text) : JSONObject.NULL
            );
            appendMaterialIoMetrics(
                result,
                startedNanos,
                text != null ? text.getBytes(StandardCharsets.UTF_8).length : 0L,
                text != null ? 1 : 0
            );
            Log.i(MATERIAL_CACHE_LOG_TAG, "Loaded material document bytes=" + (text != null ? text.length() : 0));
            resolve(requestId, result);
        } catch (Throwable error) {
            Log.e(MATERIAL_CACHE_LOG_TAG, "Material document load failed", error);
            resolveMaterialIoFailure(
                requestId,
                "Material document could not be loaded.",
                startedNanos
            );
        }
    }

    private void saveMediaFile(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        File target = materialCacheMediaFile(
            command.optString("projectId", ""),
            command.optString("reference", "")
        );
        String dataUrl = command.optString("dataUrl", "");
        // The data URL text is stored exactly as received in <token>.dataurl; invalid references
        // or an empty data URL return without reply.
        if (requestId == 0 || target == null || dataUrl.isEmpty()) return;
        File temporary = null;
        try {
            File directory = target.getParentFile();
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
                throw new IOException("mkdir");
            }
            temporary = File.createTempFile("media-", ".tmp", directory);
            try (
                FileOutputStream output = new FileOutputStream(temporary);
                Writer writer = new BufferedWriter(
                    new OutputStreamWriter(output, StandardCharsets.UTF_8)
                )
            ) {
                writer.write(dataUrl);
                writer.flush();
                output.getFD().sync();
            }
            replaceFile(temporary, target);
            resolveMaterialIoSuccess(
                requestId,
                startedNanos,
                dataUrl.getBytes(StandardCharsets.UTF_8).length,
                1
            );
        } catch (Throwable error) {
            resolveMaterialIoFailure(
                requestId,
                "Media file could not be saved.",
                startedNanos
            );
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    private void loadMediaFiles(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        JSONArray references = command.optJSONArray("references");
        // References that are invalid or have no file are skipped silently; media is keyed by the
        // original reference string.
        if (requestId == 0 || references == null) return;
        JSONObject media = new JSONObject();
        JSONObject result = new JSONObject();
        long byteCount = 0;
        int itemCount = 0;
        try {
            for (int index = 0; index < references.length(); index++) {
                String reference = references.optString(index, "");
                File source = materialCacheMediaFile(projectId, reference);
                if (source == null || !source.isFile()) continue;
                String value = readUtf8(source);
                media.put(reference, value);
                byteCount += value.getBytes(StandardCharsets.UTF_8).length;
                itemCount += 1;
            }
            result.put("ok", true);
            result.put("media", media);
            appendMaterialIoMetrics(result, startedNanos, byteCount, itemCount);
            resolve(requestId, result);
        } catch (Throwable error) {
            resolveMaterialIoFailure(
                requestId,
                "Media files could not be loaded.",
                startedNanos
            );
        }
    }

    private void loadMediaFile(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        String reference = command.optString("reference", "");
        File source = materialCacheMediaFile(projectId, reference);
        // A missing file answers ok with an empty media object; an existing one is streamed with
        // the same chunk protocol as the material cache, in a separate store.
        if (requestId == 0 || source == null) return;
        Log.i(MATERIAL_CACHE_LOG_TAG, "Loading material media present=" + source.isFile() + " bytes=" + (source.isFile() ? source.length() : 0));
        if (!source.isFile()) {
            JSONObject result = new JSONObject();
            try {
                result.put("ok", true);
                result.put("media", new JSONObject());
                appendMaterialIoMetrics(result, startedNanos, 0, 0);
                resolve(requestId, result);
            } catch (Exception error) {
                resolveMaterialIoFailure(requestId, "Media file could not be loaded.", startedNanos);
            }
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)
            );
            String initializeScript =
                "window.__setphoneNativeMediaChunks=window.__setphoneNativeMediaChunks||{};" +
                "window.__setphoneNativeMediaChunks[" + requestId + "]=[];";
            WebView webView = getBridge().getWebView();
            webView.post(() -> webView.evaluateJavascript(
                initializeScript,
                ignored -> continueMaterialRead(
                    reader,
                    () -> sendNextMediaFileChunk(
                        requestId,
                        reference,
                        source,
                        reader,
                        startedNanos
                    )
                )
            ));
        } catch (Throwable error) {
            resolveMaterialIoFailure(
                requestId,
                "Media file could not be loaded.",
                startedNanos
            );
        }
    }

    private void sendNextMediaFileChunk(
        int requestId,
        String reference,
        File source,
        BufferedReader reader,
        long startedNanos
    ) {
        try {
            char[] buffer = new char[MATERIAL_LOAD_CHUNK_CHARS];
            int read = reader.read(buffer);
            if (read < 0) {
                reader.close();
                long durationMs = elapsedMilliseconds(startedNanos);
                Log.i(
                    MATERIAL_CACHE_LOG_TAG,
                    "Loaded material media bytes=" + source.length() +
                        " durationMs=" + durationMs
                );
                // The finish script builds a one-entry media object keyed by the reference; the ||
                // [] fallback gives an empty string when no chunk store exists.
                String finishScript =
                    "(function(){" +
                    "var store=window.__setphoneNativeMediaChunks||{};" +
                    "var chunks=store[" + requestId + "]||[];" +
                    "delete store[" + requestId + "];" +
                    "var media={};" +
                    "media[" + JSONObject.quote(reference) + "]=chunks.join('');" +
                    "window.__setphoneNativeResolveRequest(" + requestId + "," +
                    "{ok:true,media:media,nativeDurationMs:" + durationMs +
                    ",byteCount:" + source.length() + ",itemCount:1});" +
                    "})();";
                WebView webView = getBridge().getWebView();
                webView.post(() -> webView.evaluateJavascript(finishScript, null));
                return;
            }
            String appendScript =
                "window.__setphoneNativeMediaChunks[" + requestId + "].push(" +
                JSONObject.quote(new String(buffer, 0, read)) +
                ");";
            WebView webView = getBridge().getWebView();
            webView.post(() -> webView.evaluateJavascript(
                appendScript,
                ignored -> continueMaterialRead(
                    reader,
                    () -> sendNextMediaFileChunk(
                        requestId,
                        reference,
                        source,
                        reader,
                        startedNanos
                    )
                )
            ));
        } catch (Throwable error) {
            try { reader.close(); } catch (IOException ignored) {}
            Log.e(MATERIAL_CACHE_LOG_TAG, "Material media load failed", error);
            resolveMaterialIoFailure(
                requestId,
                "Media file could not be loaded.",
                startedNanos
            );
        }
    }

    private void listMediaReferences(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        File directory = materialCacheMediaDirectory(projectId);
        // Listing is sorted by file name so the order is stable, and only .dataurl files count,
        // which skips media-*.tmp files left in the same directory.
        if (requestId == 0 || directory == null) return;
        JSONArray references = new JSONArray();
        File[] entries = directory.listFiles();
        if (entries != null) {
            Arrays.sort(entries, Comparator.comparing(File::getName));
            for (File entry : entries) {
                String name = entry.getName();
                if (entry.isFile() && name.endsWith(".dataurl")) {
                    references.put("setphone-media://" + name.substring(
                        0,
                        name.length() - ".dataurl".length()
                    ));
                }
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("references", references);
            appendMaterialIoMetrics(result, startedNanos, 0, references.length());
            resolve(requestId, result);
        } catch (Exception ignored) {}
    }

    private void deleteMediaFiles(JSONObject command) {
        long startedNanos = System.nanoTime();
        int requestId = command.optInt("requestId", 0);
        String projectId = command.optString("projectId", "");
        JSONArray references = command.optJSONArray("references");
        if (requestId == 0 || references == null) return;
        // Invalid references and missing files are skipped; the first failed delete ends the loop
        // with a failure. itemCount is the number of references requested, not files deleted.
        for (int index = 0; index < references.length(); index++) {
            File file = materialCacheMediaFile(
                projectId,
                references.optString(index, "")
            );
            if (file != null && file.exists() && !file.delete()) {
                resolveMaterialIoFailure(
                    requestId,
                    "Media files could not be deleted.",
                    startedNanos
                );
                return;
            }
        }
        resolveMaterialIoSuccess(requestId, startedNanos, 0, references.length());
    }

    private File materialCacheFile(String projectId) {
        // Layout under the app files directory: SetphoneMaterialCache/<id>.json for the
        // single-file cache and SetphoneMaterialCache/<id>/ for document.json and media.
        if (!isValidProjectId(projectId)) return null;
        File directory = new File(getFilesDir(), MATERIAL_CACHE_DIRECTORY);
        return new File(directory, projectId + ".json");
    }

    private File materialCacheProjectDirectory(String projectId) {
        if (!isValidProjectId(projectId)) return null;
        return new File(
            new File(getFilesDir(), MATERIAL_CACHE_DIRECTORY),
            projectId
        );
    }

    private File materialCacheDocumentFile(String projectId) {
        File directory = materialCacheProjectDirectory(projectId);
        return directory == null ? null : new File(directory, "document.json");
    }

    private File materialCacheMediaDirectory(String projectId) {
        File directory = materialCacheProjectDirectory(projectId);
        return directory == null ? null : new File(directory, "media");
    }

    private File materialCacheMediaFile(String projectId, String reference) {
        final String prefix = "setphone-media://";
        if (reference == null || !reference.startsWith(prefix)) return null;
        String token = reference.substring(prefix.length());
        if (!token.matches("^[0-9a-f]{64}$")) return null;
        File directory = materialCacheMediaDirectory(projectId);
        return directory == null ? null : new File(directory, token + ".dataurl");
    }

    private boolean deleteRecursively(File entry) {
        // Depth-first delete that stops at the first entry it cannot remove.
        File[] children = entry.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteRecursively(child)) return false;
            }
        }
        return entry.delete();
    }

    private String readUtf8(File source) throws IOException {
        // The buffer capacity is the file's byte length capped at Integer.MAX_VALUE; UTF-8 never
        // decodes to more characters than bytes.
        StringBuilder result = new StringBuilder(
            (int) Math.min(source.length(), Integer.MAX_VALUE)
        );
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)
        )) {
            char[] buffer = new char[64 * 1024];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                result.append(buffer, 0, read);
            }
        }
        return result.toString();
    }

    private boolean isValidProjectId(String value) {
        return value != null && SAFE_PROJECT_ID.matcher(value).matches();
    }

    private void replaceFile(File temporary, File target) throws IOException {
        // From API 26 the file is moved atomically over the target; older versions delete first
        // and then rename, leaving a short window without a target file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
            return;
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Existing material cache could not be replaced.");
        }
        if (!temporary.renameTo(target)) {
            throw new IOException("Temporary material cache could not be moved.");
        }
    }

    // Streams JSON directly into the writer so large payloads are not built as one String.
    private void writeJsonValue(
        Object value,
        Writer output
    ) throws Exception {
        // Both Java null and JSONObject.NULL are written as null.
        if (value == null || value == JSONObject.NULL) {
            output.write("null");
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            output.write('{');
            boolean first = true;
            // Keys are written in the order the JSONObject's iterator yields them.
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) output.write(',');
                first = false;
                writeJsonString(key, output);
                output.write(':');
                writeJsonValue(object.get(key), output);
            }
            output.write('}');
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            output.write('[');
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) output.write(',');
                writeJsonValue(array.get(index), output);
            }
            output.write(']');
            return;
        }
        if (value instanceof Number || value instanceof Boolean) {
            output.write(String.valueOf(value));
            return;
        }
        // Anything else, including strings, is written as a quoted string of its toString value.
        writeJsonString(String.valueOf(value), output);
    }

    private void writeJsonString(String value, Writer output) throws IOException {
        output.write('"');
        int runStart = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            String replacement = null;
            switch (character) {
                case '"': replacement = "\\\""; break;
                case '\\': replacement = "\\\\"; break;
                case '\b': replacement = "\\b"; break;
                case '\f': replacement = "\\f"; break;
                case '\n': replacement = "\\n"; break;
                case '\r': replacement = "\\r"; break;
                case '\t': replacement = "\\t"; break;
                default:
                    if (character < 0x20 || character == '\u2028' || character == '\u2029') {
                        replacement = "\\u" + HEX_DIGITS[(character >> 12) & 0xf] +
                            HEX_DIGITS[(character >> 8) & 0xf] + HEX_DIGITS[(character >> 4) & 0xf] +
                            HEX_DIGITS[character & 0xf];
                    }
                    break;
            }
            if (replacement != null) {
                if (index > runStart) output.write(value, runStart, index - runStart);
                output.write(replacement);
                runStart = index + 1;
            }
        }
        if (runStart < value.length()) output.write(value, runStart, value.length() - runStart);
        output.write('"');
    }

    private long elapsedMilliseconds(long startedNanos) {
        // Integer division truncates, e.g. 2,999,999 ns is reported as 2 ms.
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    private void appendMaterialIoMetrics(
        JSONObject result,
        long startedNanos,
        long byteCount,
        int itemCount
    ) throws Exception {
        // Negative counts are reported as 0.
        result.put("nativeDurationMs", elapsedMilliseconds(startedNanos));
        result.put("byteCount", Math.max(0, byteCount));
        result.put("itemCount", Math.max(0, itemCount));
    }

    private static byte[] readStreamFully(InputStream input) throws IOException {
        // Reads in 16 KiB blocks until end of stream; the caller closes the stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }

    /**
     * Success reply with timing, byte and item metrics; a JSON error drops the reply silently.
     */
    private void resolveMaterialIoSuccess(
        int requestId,
        long startedNanos,
        long byteCount,
        int itemCount
    ) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            appendMaterialIoMetrics(result, startedNanos, byteCount, itemCount);
            resolve(requestId, result);
        } catch (Exception ignored) {}
    }

    private void resolveMaterialIoFailure(
        int requestId,
        String reason,
        long startedNanos
    ) {
        // Failure is logged with its duration and replied with zero counts.
        Log.w(MATERIAL_CACHE_LOG_TAG, reason + " durationMs=" + elapsedMilliseconds(startedNanos));
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false);
            result.put("reason", reason);
            appendMaterialIoMetrics(result, startedNanos, 0, 0);
            resolve(requestId, result);
        } catch (Exception ignored) {}
    }

    private void resolveSuccess(int requestId) {
        // Minimal ok reply; JSON errors are swallowed so callers never see an exception.
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            resolve(requestId, result);
        } catch (Exception ignored) {
        }
    }

    private void resolveFailure(int requestId, String reason) {
        // Failure reply with a reason string for the page.
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false);
            result.put("reason", reason);
            resolve(requestId, result);
        } catch (Exception ignored) {
        }
    }

    /**
     * Denies media requests from unregistered origins and any request asking for more than audio
     * or video capture; only the rest reach Capacitor's handling.
     */
    private final class TrustedBridgeWebChromeClient extends BridgeWebChromeClient {
        TrustedBridgeWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            String origin = request.getOrigin() == null ? null : request.getOrigin().toString();
            if (!isTrustedUrl(origin)) {
                request.deny();
                return;
            }
            for (String resource : request.getResources()) {
                if (
                    !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                    !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                ) {
                    request.deny();
                    return;
                }
            }
            super.onPermissionRequest(request);
        }
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, so postMessage hands the
     * message to the UI thread, where handleMessage touches views and preferences.
     */
    private final class AndroidBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            getBridge().getWebView().post(() -> handleMessage(message));
        }

        /**
         * These flags let page code detect native features before sending commands; each always
         * returns true.
         */
        @JavascriptInterface
        public boolean supportsRoleNavigationV1() {
            return true;
        }

        @JavascriptInterface
        public boolean supportsPrototypeOrientation() {
            return true;
        }

        @JavascriptInterface
        public boolean supportsCallDialerV2() {
            return true;
        }

    }
}
