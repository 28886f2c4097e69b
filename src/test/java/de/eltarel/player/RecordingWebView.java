package de.eltarel.player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's WebView under Robolectric: ShadowWebView that also keeps every load and every
 * evaluated script in order, answers each evaluation's callback, tells the WebViewClient that
 * the page started and finished after each load, and draws each frame at once.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** "load URL" and "eval SCRIPT" lines, oldest first. */
    static final List<String> log = new CopyOnWriteArrayList<>();
    /** What the page answers to a script; "null" unless a test says otherwise. */
    static Function<String, String> answer = script -> "null";

    @RealObject private WebView webView;
    /**
     * Callbacks are posted to the main looper, so they run only when the test lets it idle, never
     * inside the call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private int progress;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        log.add("load " + url);
        // Page start and finish follow each load, on the main looper.
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            // Loads made before a client is set get no callbacks.
            if (client == null) return;
            // getProgress reports 10 between start and finish and 100 afterwards.
            progress = 10;
            client.onPageStarted(webView, url, null);
            progress = 100;
            client.onPageFinished(webView, url);
        });
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    /** The page's frame is drawn at once. */
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        main.post(() -> callback.onComplete(requestId));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super keeps ShadowWebView's own record of the call.
        super.evaluateJavascript(script, callback);
        log.add("eval " + script);
        if (callback != null) {
            // The answer is computed at call time, so changing answer later does not affect a
            // callback already posted.
            String value = answer.apply(script);
            main.post(() -> callback.onReceiveValue(value));
        }
    }
}
