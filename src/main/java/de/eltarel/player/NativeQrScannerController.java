/*
 * Shows a full-screen camera overlay over the activity, reads QR codes from back-camera frames
 * with ML Kit, and reports at most one result per scan request through ResultCallback. start
 * checks for a camera and for permission, showScanner builds the views, bindCamera binds CameraX
 * once the provider future completes on the main thread, and analyzeFrame runs on a single-thread
 * executor. A nonzero requestId marks an open scan. The generation counter is bumped on each
 * start, finish and destroy, so async callbacks captured in an earlier session see a mismatch and
 * do nothing. finish is the normal exit: it clears state, releases the camera, removes the overlay
 * and then calls the callback.
 */
package de.eltarel.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class NativeQrScannerController {
  private static final String LOG_TAG = "SetphoneQrScanner";
  /**
   * The activity must forward permission results; onRequestPermissionsResult ignores any other
   * request code.
   */
  static final int CAMERA_PERMISSION_REQUEST_CODE = 7401;
  /**
   * Number of consecutive ML Kit failures tolerated before the scan ends with scanner_error; any
   * successful pass resets the count to zero.
   */
  private static final int MAX_ANALYSIS_FAILURES = 3;

  /**
   * ok is true with raw set on success; otherwise errorCode and a German message are set.
   * requestId echoes the id given to start.
   */
  interface ResultCallback {
    void onResult(int requestId, boolean ok, String raw, String errorCode, String error);
  }

  private final SetphoneBridgeActivity activity;
  private final ResultCallback resultCallback;
  /**
   * This is the only executor for frame analysis; it is shut down in destroy and never recreated.
   */
  private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
  /**
   * Set while an ML Kit pass is in flight, so frames that arrive meanwhile are dropped rather than
   * queued.
   */
  private final AtomicBoolean analyzing = new AtomicBoolean(false);

  private ProcessCameraProvider cameraProvider;
  private BarcodeScanner barcodeScanner;
  private FrameLayout overlay;
  private Camera camera;
  private Runnable exposureCycle;
  private final Handler exposureHandler = new Handler(Looper.getMainLooper());
  /**
   * Zero means idle, which is why start ignores an id of zero.
   */
  private volatile int requestId = 0;
  /**
   * Async work captures this value; a later mismatch means the work belongs to a session that has
   * ended or been replaced.
   */
  private volatile int generation = 0;
  private boolean awaitingPermission = false;
  /**
   * Blocks re-entry into finish and makes in-flight callbacks return early.
   */
  private volatile boolean finishing = false;
  private int analysisFailures = 0;

  NativeQrScannerController(SetphoneBridgeActivity activity, ResultCallback resultCallback) {
    this.activity = activity;
    this.resultCallback = resultCallback;
  }

  boolean isActive() {
    return requestId != 0;
  }

  /**
   * A second start while a scan is open is rejected with busy and leaves the open scan untouched.
   */
  void start(int requestId) {
    if (requestId == 0) return;
    if (isActive()) {
      resultCallback.onResult(requestId, false, null, "busy", "Der QR-Scanner ist bereits geöffnet.");
      return;
    }

    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      resultCallback.onResult(requestId, false, null, "camera_unavailable", "Auf diesem Gerät ist keine Kamera verfügbar.");
      return;
    }

    // Bumped before any async work begins, so listeners left over from a previous session are
    // invalidated.
    this.generation++;
    this.requestId = requestId;
    this.finishing = false;
    this.analysisFailures = 0;
    // Without permission, the scan continues only when the activity forwards the dialog result to
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      awaitingPermission = true;
      ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
      return;
    }

    showScanner();
  }

  void onRequestPermissionsResult(int requestCode, int[] grantResults) {
    if (requestCode != CAMERA_PERMISSION_REQUEST_CODE || !awaitingPermission) return;
    if (!isActive()) return;
    awaitingPermission = false;
    // An empty grantResults array, as when the dialog is interrupted, counts as a denial.
    if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      showScanner();
    } else {
      finish(false, null, "permission_denied", "Kamerazugriff wurde nicht erlaubt. Bitte in den Android-Einstellungen freigeben.");
    }
  }

  void cancelByUser() {
    if (isActive()) finish(false, null, "cancelled", "Scanner geschlossen.");
  }

  void stopForLifecycle() {
    // Does nothing while only the permission dialog is pending, because no overlay exists yet;
    // that scan resumes when the result arrives.
    if (overlay == null || !isActive()) return;
    finish(false, null, "interrupted", "Der Scanner wurde unterbrochen. Bitte erneut öffnen.");
  }

  /**
   * Ends any session without calling the callback and shuts down the analysis executor, so this is
   * meant as the final call on the controller.
   */
  void destroy() {
    generation++;
    requestId = 0;
    awaitingPermission = false;
    finishing = true;
    FrameLayout root = overlay;
    overlay = null;
    if (root != null && root.getParent() instanceof ViewGroup) {
      ((ViewGroup) root.getParent()).removeView(root);
    }
    releaseCamera();
    analysisExecutor.shutdown();
  }

  private void showScanner() {
    // Guards against a permission result that arrives after the scan has already ended.
    if (!isActive() || finishing) return;

    PreviewView previewView = new PreviewView(activity);
    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);

    FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(0xff000000);
    root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    root.setContentDescription("Projekt-QR scannen");
    root.addView(previewView, matchParentParams());
    root.addView(new ScannerReticleView(activity), matchParentParams());

    TextView title = textView("Projekt-QR scannen", 15, 0xffffffff);
    title.setTypeface(title.getTypeface(), Typeface.BOLD);
    FrameLayout.LayoutParams titleParams = wrapContentParams(Gravity.TOP | Gravity.START);
    titleParams.leftMargin = dp(20);
    titleParams.topMargin = dp(22);
    root.addView(title, titleParams);

    TextView close = textView("×", 30, 0xffffffff);
    close.setGravity(Gravity.CENTER);
    close.setContentDescription("Scanner schließen");
    close.setBackgroundColor(0x33000000);
    close.setOnClickListener(v -> cancelByUser());
    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
    closeParams.rightMargin = dp(12);
    closeParams.topMargin = dp(10);
    root.addView(close, closeParams);

    TextView hint = textView("Projekt-QR in den Rahmen halten.", 14, 0xd9ffffff);
    hint.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    hintParams.leftMargin = dp(24);
    hintParams.rightMargin = dp(24);
    hintParams.bottomMargin = dp(28);
    root.addView(hint, hintParams);

    // Keeps the text clear of status bar, cutout and navigation bar; for example, a 24dp top inset
    // gives the title max(22, 24 + 12) = 36dp of top margin.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      titleParams.topMargin = Math.max(dp(22), bars.top + dp(12));
      closeParams.topMargin = Math.max(dp(10), bars.top + dp(4));
      hintParams.bottomMargin = Math.max(dp(28), bars.bottom + dp(20));
      title.setLayoutParams(titleParams);
      close.setLayoutParams(closeParams);
      hint.setLayoutParams(hintParams);
      return insets;
    });

    overlay = root;
    // addContentView layers the overlay on top of the activity's existing content instead of
    // replacing it.
    activity.addContentView(root, matchParentParams());
    // Requests a fresh insets pass so the margins are set even if insets were already dispatched
    // before the overlay was attached.
    ViewCompat.requestApplyInsets(root);
    bindCamera(previewView);
  }

  private void bindCamera(PreviewView previewView) {
    // Captured so that a provider arriving after cancel or restart does not bind the camera for a
    // dead session.
    final int boundGeneration = generation;
    final ListenableFuture<ProcessCameraProvider> providerFuture =
      ProcessCameraProvider.getInstance(activity);
    providerFuture.addListener(() -> {
      if (generation != boundGeneration || !isActive() || overlay == null || finishing) return;
      try {
        ProcessCameraProvider provider = providerFuture.get();
        CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
        if (!provider.hasCamera(selector)) {
          finish(false, null, "camera_unavailable", "Auf diesem Gerät ist keine rückseitige Hauptkamera verfügbar.");
          return;
        }

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST lets CameraX replace undelivered frames while the analyzer is busy, so
        // analysis never falls behind the preview.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
          .setTargetResolution(new Size(1280, 720))
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build();
        barcodeScanner = BarcodeScanning.getClient(
          new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        );
        analysis.setAnalyzer(analysisExecutor, this::analyzeFrame);

        // Clears any use cases previously bound to this provider before binding new ones.
        provider.unbindAll();
        // Binding to the activity lifecycle lets CameraX stop and restart the camera along with
        // the activity.
        camera = provider.bindToLifecycle(activity, selector, preview, analysis);
        cameraProvider = provider;
        startScreenExposure(camera);
        Log.i(LOG_TAG, "scanner-started selector=DEFAULT_BACK_CAMERA");
      } catch (Exception error) {
        Log.e(LOG_TAG, "CameraX initialization failed", error);
        finish(false, null, "camera_unavailable", "Die Kamera konnte nicht gestartet werden. Bitte andere Kamera-Apps schließen und erneut versuchen.");
      }
    }, ContextCompat.getMainExecutor(activity));
  }

  /**
   * Runs on analysisExecutor; every path must close imageProxy, or CameraX stops delivering
   * further frames.
   */
  private void analyzeFrame(ImageProxy imageProxy) {
    // Generation and scanner are read once, so the callbacks compare against the session this
    // frame was taken in.
    final int boundGeneration = generation;
    final BarcodeScanner scanner = barcodeScanner;
    final Image image = imageProxy.getImage();
    if (!isActive() || finishing || scanner == null || image == null) {
      imageProxy.close();
      return;
    }
    // Only one ML Kit pass runs at a time; the analyzing flag is released in the complete listener
    // or by releaseCamera.
    if (!analyzing.compareAndSet(false, true)) {
      imageProxy.close();
      return;
    }

    InputImage inputImage = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
    scanner
      .process(inputImage)
      .addOnSuccessListener(barcodes -> {
        if (generation != boundGeneration || finishing || !isActive()) return;
        analysisFailures = 0;
        // The first barcode with a nonblank raw value wins, and the rest are ignored.
        for (Barcode barcode : barcodes) {
          String raw = barcode.getRawValue();
          if (raw == null || raw.isBlank()) continue;
          activity.runOnUiThread(() -> {
            // Rechecked because finish may have run between posting this task and its execution.
            if (generation != boundGeneration) return;
            finish(true, raw, null, null);
          });
          break;
        }
      })
      .addOnFailureListener(error -> {
        if (generation != boundGeneration || finishing || !isActive()) return;
        // Three failures in a row with no success between them give counts 1, 2 and 3, and the
        // third ends the scan.
        analysisFailures += 1;
        Log.w(LOG_TAG, "Bundled QR recognition failed (" + analysisFailures + ")", error);
        if (analysisFailures >= MAX_ANALYSIS_FAILURES) {
          activity.runOnUiThread(() -> {
            if (generation != boundGeneration) return;
            finish(false, null, "scanner_error", "Die QR-Erkennung ist fehlgeschlagen. Bitte den Scanner erneut öffnen.");
          });
        }
      })
      .addOnCompleteListener(task -> {
        // Runs after success or failure, so the frame is closed exactly once; a stale session
        // leaves the flag to releaseCamera.
        imageProxy.close();
        if (generation == boundGeneration) analyzing.set(false);
      });
  }

  private void finish(boolean ok, String raw, String errorCode, String error) {
    // State is cleared before the camera and views are released, so callbacks racing with this
    // method already see the scan as ended.
    if (!isActive() || finishing) return;
    finishing = true;
    int id = requestId;
    requestId = 0;
    generation++;
    awaitingPermission = false;
    releaseCamera();
    FrameLayout root = overlay;
    overlay = null;
    if (root != null) {
      ViewGroup parent = (ViewGroup) root.getParent();
      if (parent != null) parent.removeView(root);
    }
    // Cleared before the callback, so a start called from inside onResult finds an idle
    // controller.
    finishing = false;
    resultCallback.onResult(id, ok, raw, errorCode, error);
  }

  /**
   * Meters auto-exposure at the frame center and turns the torch off; then, if exposure
   * compensation is supported, it repeatedly cycles through a few exposure biases.
   */
  private void startScreenExposure(Camera activeCamera) {
    try {
      SurfaceOrientedMeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(1f, 1f);
      FocusMeteringAction action = new FocusMeteringAction.Builder(
        factory.createPoint(.5f, .5f),
        FocusMeteringAction.FLAG_AE
      ).disableAutoCancel().build();
      activeCamera.getCameraControl().startFocusAndMetering(action);
      activeCamera.getCameraControl().enableTorch(false);
    } catch (RuntimeException ignored) {
      // Metering or torch control may be unsupported; the scanner works without it.
    }

    ExposureState exposure = activeCamera.getCameraInfo().getExposureState();
    if (!exposure.isExposureCompensationSupported()
      || exposure.getExposureCompensationStep().floatValue() <= 0f) return;

    // Ties the cycle to this request; the runnable stops rescheduling itself once the request ends
    // or the camera changes.
    final int token = requestId;
    // Exposure biases in EV, cycled every 1.5 s while the scanner is open.
    final float[] bias = { -0.7f, -1.7f, 0f };
    exposureCycle = new Runnable() {
      private int step = 0;
      @Override
      public void run() {
        if (camera != activeCamera || requestId != token || !isActive() || finishing) return;
        // With a step of 1/3 EV, the biases -0.7, -1.7 and 0 become indices round(-2.1) = -2,
        // round(-5.1) = -5 and 0, and each is then clamped to the device range.
        int target = Math.round(bias[step++ % bias.length] / exposure.getExposureCompensationStep().floatValue());
        target = Math.max(exposure.getExposureCompensationRange().getLower(),
          Math.min(exposure.getExposureCompensationRange().getUpper(), target));
        try {
          ListenableFuture<Integer> result = activeCamera.getCameraControl().setExposureCompensationIndex(target);
          result.addListener(() -> {
            // Reading the future consumes its outcome, so failures such as a change being
            // superseded by the next one are swallowed.
            try { result.get(); } catch (Exception ignored) {}
          }, ContextCompat.getMainExecutor(activity));
        } catch (RuntimeException ignored) {}
        // Reposts itself every 1500 ms; releaseCamera removes the pending post.
        exposureHandler.postDelayed(this, 1500);
      }
    };
    exposureCycle.run();
  }

  /**
   * Each resource is skipped when already null, so repeated calls have no further effect; the flag
   * reset allows analysis in the next session.
   */
  private void releaseCamera() {
    if (exposureCycle != null) exposureHandler.removeCallbacks(exposureCycle);
    exposureCycle = null;
    camera = null;
    if (cameraProvider != null) {
      cameraProvider.unbindAll();
      cameraProvider = null;
    }
    if (barcodeScanner != null) {
      barcodeScanner.close();
      barcodeScanner = null;
    }
    analyzing.set(false);
  }

  private TextView textView(String text, float sizeSp, int color) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    return view;
  }

  private FrameLayout.LayoutParams matchParentParams() {
    return new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
  }

  private FrameLayout.LayoutParams wrapContentParams(int gravity) {
    return new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      gravity
    );
  }

  private int dp(int value) {
    // Rounds to whole pixels; for example, 48dp at density 2.75 gives 132 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Dims everything outside a centered rounded square and outlines that square with a white
   * border.
   */
  private static final class ScannerReticleView extends View {
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shadePath = new Path();
    private final float density;

    ScannerReticleView(SetphoneBridgeActivity context) {
      super(context);
      density = context.getResources().getDisplayMetrics().density;
      shadePaint.setColor(0x73000000);
      shadePaint.setStyle(Paint.Style.FILL);
      borderPaint.setColor(0xffffffff);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(2f * density);
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Example: a 1080 px wide view at density 3 gives at most 1080 - 120 = 960, which is then
      // capped at 720, so the square is 720 px with a left edge of 180.
      float size = Math.min(getWidth(), getHeight()) - 40f * density;
      size = Math.min(size, 240f * density);
      float left = (getWidth() - size) / 2f;
      float top = (getHeight() - size) / 2f;
      RectF reticle = new RectF(left, top, left + size, top + size);
      float radius = 16f * density;

      shadePath.reset();
      // With the EVEN_ODD fill rule, the inner rounded rectangle becomes a hole, so only the area
      // outside the reticle is shaded.
      shadePath.setFillType(Path.FillType.EVEN_ODD);
      shadePath.addRect(0f, 0f, getWidth(), getHeight(), Path.Direction.CW);
      shadePath.addRoundRect(reticle, radius, radius, Path.Direction.CW);
      canvas.drawPath(shadePath, shadePaint);
      canvas.drawRoundRect(reticle, radius, radius, borderPaint);
    }
  }
}
