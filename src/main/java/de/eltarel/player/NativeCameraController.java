/*
 * Runs a native camera preview beneath a WebView and answers JSON commands from the page through
 * the Reply callback, keyed by requestId. Each command first checks its session id. bind() then
 * attaches a CameraX preview plus either a photo or a video use case. capturePhoto() and
 * startVideo() write into a per-session run directory, and publish() adds a thumbnail and hands
 * out random localhost URLs that media() streams back to the WebView with Range support.
 * Generation and activation counters let late callbacks and permission results see that they are
 * stale, and suspend() and dispose() answer any pending requests and release the camera.
 */
package de.eltarel.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

final class NativeCameraController {
    /**
     * Request code passed to requestPermissions and matched again in permissionResult before a
     * parked command is replayed.
     */
    static final int PERMISSION = 7402;
    /**
     * Storage budget for one run, 250 MiB = 262,144,000 bytes, counting each published file plus
     * its thumbnail; photo and video starts keep extra headroom below it.
     */
    static final long MAX_BYTES = 250L * 1024L * 1024L;

    /**
     * Receives every answer; requestId 0 marks unsolicited notices such as native_background and
     * native_foreground.
     */
    interface Reply { void send(int requestId, JSONObject result); }

    private final SetphoneBridgeActivity host;
    private final WebView web;
    private final Reply reply;
    private final Executor main;
    private final File root;
    /**
     * Random URL handle to file; media() serves only files listed here, so clearing it in
     * dispose() makes every handed-out URL return 404.
     */
    private final Map<String, File> handles = new ConcurrentHashMap<>();
    /**
     * Streams currently held by the WebView, kept so dispose() can close them while they are still
     * being read.
     */
    private final Set<InputStream> streams = ConcurrentHashMap.newKeySet();
    /**
     * Session id supplied by the page; null means no session, which is what isActive() reports.
     */
    private String session;
    /**
     * Random subfolder of root holding this session's captures; erased as a whole by dispose().
     */
    private File directory;
    private ProcessCameraProvider provider;
    private ImageCapture photo;
    private VideoCapture<Recorder> video;
    private Camera camera;
    /**
     * Registered only while a bind waits for the preview to start streaming; non-null together
     * with busy marks a bind still in flight.
     */
    private Observer<PreviewView.StreamState> streamObserver;
    private PreviewView preview;
    /**
     * Saved when the preview is first inserted so dispose() can put the parent's background back.
     */
    private Drawable originalParentBackground;
    private Recording recording;
    /**
     * Pending requestIds, where 0 means none; each is answered exactly once, by its callback, a
     * watchdog, suspend() or dispose().
     */
    private int bindRequest;
    private int photoRequest;
    private int startRequest;
    private int stopRequest;
    /**
     * The command parked while a permission dialog is open; only one can wait at a time.
     */
    private JSONObject permissionCommand;
    private int permissionActivation;
    /**
     * Starts true, so photo, video, mode and switch commands are refused until begin or resume
     * binds the camera.
     */
    private boolean suspended = true;
    private boolean backgrounded;
    private boolean busy;
    private boolean front;
    private boolean videoMode;
    private boolean hasFlash;
    /**
     * Bumped on each bind, on suspend with a bind pending, on a photo timeout and on dispose;
     * async callbacks capture it and drop out when it has changed.
     */
    private int generation;
    /**
     * Bumped by suspend() and dispose(); a permission result that comes back under a different
     * value is refused as suspended.
     */
    private int activation;
    /**
     * Bytes of published files and thumbnails in the current run, compared against MAX_BYTES.
     */
    private long bytes;

    NativeCameraController(SetphoneBridgeActivity host, WebView web, Reply reply) {
        this.host = host;
        this.web = web;
        this.reply = reply;
        this.main = ContextCompat.getMainExecutor(host);
        this.root = new File(host.getCacheDir(), "CameraRuns");
        // Deletes anything a previous process left under CameraRuns, then recreates the folder
        // empty.
        erase(root);
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
    }

    boolean isActive() { return session != null; }

    /**
     * Builds the common reply shape {ok, sessionId, code}; callers add extra fields such as media
     * or hasFlash with further put calls.
     */
    private JSONObject result(boolean ok, String code) {
        JSONObject value = new JSONObject();
        try { value.put("ok", ok).put("sessionId", session).put("code", code); }
        catch (Exception ignored) {}
        return value;
    }

    private void fail(int requestId, String code) { reply.send(requestId, result(false, code)); }
    private void ok(int requestId) { reply.send(requestId, result(true, "ok")); }

    private boolean permitted(String permission) {
        return ContextCompat.checkSelfPermission(host, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Entry point for page commands. "begin" may open a new session, and every other operation
     * must name the current session.
     */
    void command(JSONObject message) {
        final int requestId = message.optInt("requestId");
        final String requested = message.optString("sessionId");
        final String operation = message.optString("operation");
        // Session ids must be 16 to 100 characters of letters, digits, underscore or hyphen;
        // anything else is refused before any state changes.
        if (!requested.matches("[A-Za-z0-9_-]{16,100}")) { fail(requestId, "invalid_session"); return; }
        if (operation.equals("begin")) {
            // A begin with a different id tears the old session down first; a begin with the same
            // id keeps the existing run directory and byte count.
            if (session != null && !session.equals(requested)) dispose();
            if (session == null) {
                session = requested;
                directory = new File(root, UUID.randomUUID().toString());
                // Without a run directory no capture could be stored, so the half-opened session
                // is disposed again before failing.
                if (!directory.mkdirs()) { dispose(); fail(requestId, "storage_unavailable"); return; }
                bytes = 0; front = false;
            }
        } else if (!requested.equals(session)) { fail(requestId, "disposed"); return; }
        try {
            switch (operation) {
                case "begin":
                case "resume":
                    // The camera is bound only while the activity is resumed; earlier states get
                    // busy.
                    if (!host.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) { fail(requestId, "busy"); return; }
                    // With the permission missing, the message is parked and permissionResult
                    // replays it through command() once the user grants it.
                    if (!permitted(Manifest.permission.CAMERA)) { permission(message, Manifest.permission.CAMERA); return; }
                    if (busy || recording != null) { fail(requestId, "busy"); return; }
                    suspended = false;
                    // Mode defaults to photo when the message has none.
                    videoMode = message.optString("mode", "photo").equals("video");
                    bind(requestId);
                    break;
                case "mode":
                case "switch":
                    // Mode and switch rebind the camera, so they need a bound, idle camera with no
                    // bind, capture or recording in progress.
                    if (busy || recording != null || suspended) { fail(requestId, "busy"); return; }
                    // Switch flips the lens; if the flipped lens does not exist, bind() resets
                    // front to false and fails with camera_unavailable.
                    if (operation.equals("switch")) front = !front;
                    else videoMode = message.optString("mode").equals("video");
                    bind(requestId);
                    break;
                case "layout":
                    layout(message);
                    ok(requestId);
                    break;
                case "photo":
                    capturePhoto(requestId, message.optBoolean("flash", false));
                    break;
                case "startVideo":
                    // Audio defaults to on, and the microphone permission is asked for only when
                    // audio is wanted.
                    if (message.optBoolean("audio", true) && !permitted(Manifest.permission.RECORD_AUDIO)) { permission(message, Manifest.permission.RECORD_AUDIO); return; }
                    startVideo(requestId, message.optBoolean("audio", true), message.optBoolean("flash", false));
                    break;
                case "stopVideo":
                    // A second stop while one is pending is refused; the stop reply itself comes
                    // from the Finalize event, which reads stopRequest.
                    if (recording == null || stopRequest != 0) { fail(requestId, "not_recording"); return; }
                    stopRequest = requestId;
                    recording.stop();
                    break;
                case "suspend":
                    suspend();
                    ok(requestId);
                    break;
                case "dispose":
                    dispose();
                    ok(requestId);
                    break;
                default:
                    fail(requestId, "unsupported");
            }
        } catch (Exception error) {
            busy = false;
            fail(requestId, "camera_unavailable");
        }
    }

    /**
     * A second permission request while a dialog is open gets busy. The current activation is
     * recorded so the result can tell whether a suspend or dispose happened meanwhile.
     */
    private void permission(JSONObject message, String permission) {
        if (permissionCommand != null) { fail(message.optInt("requestId"), "busy"); return; }
        permissionCommand = message;
        permissionActivation = activation;
        ActivityCompat.requestPermissions(host, new String[] { permission }, PERMISSION);
    }

    /**
     * Checks that the session is unchanged, that permission was granted and that no suspend or
     * dispose came in between, then replays the original command, which re-runs all of its own
     * checks.
     */
    void permissionResult(int requestCode, int[] grants) {
        if (requestCode != PERMISSION || permissionCommand == null) return;
        final JSONObject message = permissionCommand;
        permissionCommand = null;
        if (!message.optString("sessionId").equals(session)) { fail(message.optInt("requestId"), "disposed"); return; }
        if (grants.length == 0 || grants[0] != PackageManager.PERMISSION_GRANTED) {
            // A denied startVideo can only have been asking for the microphone, while begin and
            // resume ask for the camera.
            fail(message.optInt("requestId"), message.optString("operation").equals("startVideo") ? "microphone_denied" : "camera_denied");
            return;
        }
        if (permissionActivation != activation
                || (message.optString("operation").equals("startVideo") && suspended)) {
            fail(message.optInt("requestId"), "suspended");
            return;
        }
        command(message);
    }

    /**
     * Binds the camera asynchronously. The request is answered only once the preview reports
     * STREAMING, after 10 seconds of waiting, or on failure, and busy stays true until then.
     */
    private void bind(int requestId) {
        busy = true;
        bindRequest = requestId;
        final int token = ++generation;
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(host);
        future.addListener(() -> {
            // A listener overtaken by suspend, dispose or a later bind does nothing; those paths
            // have already answered or will answer the request.
            if (token != generation || suspended || session == null) return;
            try {
                provider = future.get();
                // Drops the use cases of an earlier binding so the new lens and mode can be bound
                // cleanly.
                provider.unbindAll();
                // The PreviewView is created once per session. It is added at the WebView's
                // current index, which places it beneath the page, and the parent is painted black
                // behind both.
                if (preview == null) {
                    final ViewGroup parent = (ViewGroup) web.getParent();
                    originalParentBackground = parent.getBackground();
                    parent.setBackgroundColor(Color.BLACK);
                    preview = new PreviewView(host);
                    preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                    preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
                    preview.setClickable(false);
                    parent.addView(preview, parent.indexOfChild(web), new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                preview.setVisibility(View.VISIBLE);
                // A transparent WebView background lets the camera image show through the page's
                // empty areas.
                web.setBackgroundColor(Color.TRANSPARENT);
                final CameraSelector selector = front
                        ? CameraSelector.DEFAULT_FRONT_CAMERA
                        : CameraSelector.DEFAULT_BACK_CAMERA;
                // A missing lens resets front and throws, so the catch below answers
                // camera_unavailable.
                if (!provider.hasCamera(selector)) {
                    front = false;
                    throw new IllegalStateException();
                }
                final Preview viewport = new Preview.Builder().build();
                viewport.setSurfaceProvider(preview.getSurfaceProvider());
                // A WebView with no display makes this throw, which the catch below turns into
                // camera_unavailable.
                final int rotation = web.getDisplay().getRotation();
                if (videoMode) {
                    photo = null;
                    // Prefers 1080p, then 720p, then any quality below 720p the camera offers.
                    final QualitySelector qualities = QualitySelector.fromOrderedList(
                            Arrays.asList(Quality.FHD, Quality.HD),
                            FallbackStrategy.lowerQualityThan(Quality.HD));
                    video = VideoCapture.withOutput(new Recorder.Builder().setQualitySelector(qualities).build());
                    video.setTargetRotation(rotation);
                    camera = provider.bindToLifecycle(host, selector, viewport, video);
                } else {
                    video = null;
                    photo = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setTargetRotation(rotation).build();
                    camera = provider.bindToLifecycle(host, selector, viewport, photo);
                }
                hasFlash = camera.getCameraInfo().hasFlashUnit();
                final boolean hasFront = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
                final boolean flash = hasFlash;
                // Answers the bind once the preview streams, reporting hasFrontCamera and
                // hasFlash, and unregisters itself so the reply is sent only once.
                streamObserver = state -> {
                    if (state != PreviewView.StreamState.STREAMING || token != generation || suspended) return;
                    preview.getPreviewStreamState().removeObserver(streamObserver);
                    streamObserver = null;
                    busy = false;
                    bindRequest = 0;
                    try {
                        reply.send(requestId, result(true, "ok")
                                .put("hasFrontCamera", hasFront)
                                .put("hasFlash", flash));
                    } catch (Exception exception) {
                        fail(requestId, "camera_unavailable");
                    }
                };
                preview.getPreviewStreamState().observe(host, streamObserver);
                // Watchdog: a bind still waiting after 10 seconds is treated as failed.
                // bindRequest is cleared before suspend() so suspend does not send a second,
                // suspended reply for the same request.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (token != generation || !busy || streamObserver == null) return;
                    bindRequest = 0;
                    suspend();
                    busy = false;
                    fail(requestId, "camera_unavailable");
                }, 10_000L);
            } catch (Exception error) {
                busy = false;
                // Cleared before suspend() for the same reason: the request gets
                // camera_unavailable and not suspended.
                bindRequest = 0;
                suspend();
                fail(requestId, "camera_unavailable");
            }
        }, main);
    }

    /**
     * Copies the display rotation into the bound use cases; it is left untouched while a recording
     * runs.
     */
    private void orient() {
        if (web.getDisplay() == null || recording != null) return;
        final int rotation = web.getDisplay().getRotation();
        if (photo != null) photo.setTargetRotation(rotation);
        if (video != null) video.setTargetRotation(rotation);
    }

    /**
     * Maps the page's box for the camera, in CSS pixels, onto WebView pixels. Example: web width
     * 1080, viewportWidth 360 gives scale 3; box x 20, y 100, width 320, height 240 gives x 59, y
     * 299, right 1021 and bottom 1021, so a 962 by 722 view.
     */
    private void layout(JSONObject bounds) {
        // Reapply the display's current rotation on each viewport update.
        orient();
        if (preview == null) return;
        if (suspended) return;
        final double sourceWidth = bounds.optDouble("viewportWidth", 0);
        // A missing, zero or non-finite viewport width would make the scale meaningless, so the
        // update is ignored.
        if (!Double.isFinite(sourceWidth) || sourceWidth <= 0) return;
        final double scale = web.getWidth() / sourceWidth;
        final double left = bounds.optDouble("x");
        final double top = bounds.optDouble("y");
        final double boxWidth = bounds.optDouble("width");
        final double boxHeight = bounds.optDouble("height");
        // optDouble returns NaN for missing keys, and one NaN makes the sum non-finite, which
        // rejects incomplete bounds.
        if (!Double.isFinite(left + top + boxWidth + boxHeight)
                || boxWidth < 0 || boxHeight < 0) return;
        final double startX = Math.max(0, Math.min(web.getWidth(), left * scale));
        final double startY = Math.max(0, Math.min(web.getHeight(), top * scale));
        // One pixel of overlap on each side, clamped to the WebView, hides seams left by rounding.
        final int x = Math.max(0, (int) Math.floor(startX) - 1);
        final int y = Math.max(0, (int) Math.floor(startY) - 1);
        final int right = Math.min(web.getWidth(), (int) Math.ceil(startX + boxWidth * scale) + 1);
        final int bottom = Math.min(web.getHeight(), (int) Math.ceil(startY + boxHeight * scale) + 1);
        final ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.width = Math.max(0, right - x);
        params.height = Math.max(0, bottom - y);
        preview.setLayoutParams(params);
        preview.setX(web.getX() + x);
        preview.setY(web.getY() + y);
        // INVISIBLE keeps the view's size and place so it can reappear without another layout.
        preview.setVisibility(bounds.optBoolean("visible", true) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Takes one JPEG into the run directory and publishes it. A 20 second watchdog fails the
     * request if CameraX never calls back.
     */
    private void capturePhoto(int requestId, boolean flash) {
        if (busy || suspended || photo == null || recording != null) { fail(requestId, "busy"); return; }
        // Refuses when less than 10 MiB of the budget is left, leaving room for a full photo and
        // its thumbnail.
        if (bytes >= MAX_BYTES - 10 * 1024 * 1024) { fail(requestId, "storage_limit"); return; }
        busy = true;
        orient();
        // Flash is used only when asked for and the bound camera has a flash unit.
        photo.setFlashMode(flash && hasFlash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
        final int token = generation;
        photoRequest = requestId;
        final File file = new File(directory, UUID.randomUUID() + ".jpg");
        // On timeout, bumping generation makes any late callback delete its file silently, and the
        // camera is suspended before capture_failed is sent.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (token != generation || photoRequest != requestId) return;
            photoRequest = 0;
            generation++;
            busy = false;
            suspend();
            erase(file);
            fail(requestId, "capture_failed");
        }, 20_000L);
        final ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Front-camera photos are marked as mirrored; publish() reads that flag from the EXIF data
        // to flip the thumbnail the same way.
        metadata.setReversedHorizontal(front);
        photo.takePicture(new ImageCapture.OutputFileOptions.Builder(file)
                .setMetadata(metadata).build(), main, new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                // A result arriving after the generation changed or the session ended was already
                // answered elsewhere, so only the file is removed.
                if (token != generation || session == null) { erase(file); return; }
                photoRequest = 0;
                busy = false;
                publish(requestId, file, "image", 0);
            }
            // The partial file is always removed, but only a current request is answered.
            @Override public void onError(@NonNull ImageCaptureException error) {
                erase(file);
                if (token != generation) return;
                photoRequest = 0;
                busy = false;
                fail(requestId, "capture_failed");
            }
        });
    }

    /**
     * Only a bound camera that reports a flash unit is asked, and errors from the torch call are
     * ignored.
     */
    private void torch(boolean enabled) {
        if (camera != null && hasFlash) {
            try { camera.getCameraControl().enableTorch(enabled); } catch (Exception ignored) {}
        }
    }

    /**
     * Starts a recording of up to 120 seconds. The start reply comes from the Start event, and the
     * final media reply comes from Finalize.
     */
    private void startVideo(int requestId, boolean audio, boolean flash) {
        if (busy || suspended || video == null || recording != null) { fail(requestId, "busy"); return; }
        // Refuses when less than 1 MiB of budget remains.
        if (bytes >= MAX_BYTES - 1024L * 1024L) { fail(requestId, "storage_limit"); return; }
        orient();
        // Captured so the event callback can tell whether the session or run changed while
        // recording.
        final String active = session;
        final File run = directory;
        final File file = new File(directory, UUID.randomUUID() + ".mp4");
        // The file size cap leaves 256 KiB for the thumbnail. Example: with 100 MiB used, the
        // limit is 157,286,400 - 262,144 = 157,024,256 bytes.
        final FileOutputOptions output = new FileOutputOptions.Builder(file)
                .setFileSizeLimit(MAX_BYTES - 256L * 1024L - bytes)
                .setDurationLimitMillis(120_000).build();
        PendingRecording pending = video.getOutput().prepareRecording(host, output);
        if (audio) pending = pending.withAudioEnabled();
        busy = true;
        startRequest = requestId;
        recording = pending.start(main, event -> {
            // The start reply goes out only while the session and run that began recording are
            // still current. If a suspend arrived while starting, the recording is stopped at once.
            if (event instanceof VideoRecordEvent.Start && active.equals(session) && run == directory) {
                busy = false;
                startRequest = 0;
                if (flash) torch(true);
                ok(requestId);
                if (suspended && recording != null) recording.stop();
            }
            if (event instanceof VideoRecordEvent.Finalize) {
                final VideoRecordEvent.Finalize finished = (VideoRecordEvent.Finalize) event;
                // When the session changed or began anew during recording, dispose has already
                // replied and cleared state, so only the leftover file and its run directory are
                // removed.
                if (!active.equals(session) || run != directory) { erase(file); erase(file.getParentFile()); return; }
                recording = null;
                busy = false;
                torch(false);
                // Answers the stopVideo request if there is one, otherwise the startVideo request;
                // that one is still set only when recording ended before Start arrived, and
                // otherwise this is 0, an unsolicited reply.
                final int replyRequest = stopRequest != 0 ? stopRequest : startRequest;
                stopRequest = 0;
                startRequest = 0;
                // Hitting the size or duration cap still leaves a usable file, so those endings
                // are published like a normal stop.
                if (!finished.hasError() || finished.getError() == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                        || finished.getError() == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED) {
                    // Recorded duration is converted from nanoseconds to milliseconds for
                    // durationMs.
                    publish(replyRequest, file, "video", finished.getRecordingStats().getRecordedDurationNanos() / 1_000_000L);
                } else { erase(file); fail(replyRequest, "capture_failed"); }
                // suspend() stops a recording and returns early, so the camera is released here
                // once the file is final.
                if (suspended) release();
            }
        });
    }

    /**
     * Makes a JPEG thumbnail for the captured file, charges both files to the budget and replies
     * with two served URLs. Any failure deletes the media file and answers capture_failed.
     */
    private void publish(int requestId, File file, String kind, long duration) {
        try {
            // An empty file or one that would exceed the budget is rejected before any thumbnail
            // work.
            if (file.length() == 0 || bytes + file.length() > MAX_BYTES) throw new IOException();
            final File thumbnail = new File(directory, UUID.randomUUID() + ".jpg");
            Bitmap bitmap;
            if (kind.equals("video")) {
                try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
                    metadata.setDataSource(file.getAbsolutePath());
                    // Video thumbnails use the sync frame nearest the start, scaled to fit within
                    // 320 by 320.
                    bitmap = metadata.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 320);
                }
            } else {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth size; a 4000 by 3000 photo becomes about 500 by 375 before
                // the EXIF flip and rotation are applied.
                options.inSampleSize = 8;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap != null) {
                    final ExifInterface exif = new ExifInterface(file);
                    final Matrix matrix = new Matrix();
                    if (exif.isFlipped()) matrix.postScale(-1, 1);
                    matrix.postRotate(exif.getRotationDegrees());
                    final Bitmap rotated = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // createBitmap can return its input unchanged for an identity matrix, so the
                    // source is recycled only when a new bitmap was made.
                    if (rotated != bitmap) bitmap.recycle();
                    bitmap = rotated;
                }
            }
            if (bitmap == null) throw new IOException();
            try (FileOutputStream stream = new FileOutputStream(thumbnail)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            }
            bitmap.recycle();
            // Checked again with the thumbnail's real size, since the earlier check counted only
            // the media file.
            if (bytes + file.length() + thumbnail.length() > MAX_BYTES) { erase(thumbnail); throw new IOException(); }
            bytes += file.length() + thumbnail.length();
            JSONObject media = new JSONObject()
                    .put("id", UUID.randomUUID().toString()).put("kind", kind)
                    .put("url", expose(file)).put("thumbnail_url", expose(thumbnail))
                    .put("bytes", file.length()).put("durationMs", duration);
            reply.send(requestId, result(true, "ok").put("media", media));
        } catch (Exception error) {
            erase(file);
            fail(requestId, "capture_failed");
        }
    }

    /**
     * Registers the file under a fresh random handle and returns a URL that media() intercepts.
     */
    private String expose(File file) {
        final String handle = UUID.randomUUID().toString();
        handles.put(handle, file);
        return "https://localhost/_camera/" + handle;
    }

    /**
     * Serves files registered by expose() to the WebView. Other URLs return null so the WebView
     * loads them itself, and any failure becomes an empty 404.
     */
    WebResourceResponse media(WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (!"https".equals(uri.getScheme()) || !"localhost".equals(uri.getHost())
                || !uri.getPath().startsWith("/_camera/")) return null;
        try {
            final File source = handles.get(uri.getLastPathSegment());
            if (source == null || !source.isFile()) throw new FileNotFoundException();
            final long length = source.length();
            long first = 0;
            long last = length - 1;
            // Only one range of the form bytes=first- or bytes=first-last is accepted, and last is
            // clamped to the end. Example: 1000 bytes with bytes=200- serves 200 to 999, 800
            // bytes, as 206 Partial Content.
            final String range = request.getRequestHeaders().get("Range");
            if (range != null) {
                if (!range.matches("bytes=[0-9]+-[0-9]*")) throw new IOException();
                final String[] parts = range.substring(6).split("-", -1);
                first = Long.parseLong(parts[0]);
                if (!parts[1].isEmpty()) last = Math.min(last, Long.parseLong(parts[1]));
                // A start past the end, or any range on an empty file (last becomes -1), ends up
                // as 404.
                if (first > last || last >= length) throw new IOException();
            }
            final FileInputStream opened = new FileInputStream(source);
            // Start at the first requested byte of a range request.
            opened.getChannel().position(first);
            final String owner = uri.getLastPathSegment();
            final long limit = last - first + 1;
            // Limits reads to the requested span and re-checks the handle before each operation,
            // so once dispose() clears the handles an open stream closes itself on its next read.
            final InputStream stream = new FilterInputStream(opened) {
                long remaining = limit;

                private void valid() throws IOException {
                    if (handles.get(owner) != source) {
                        close();
                        throw new IOException("Disposed camera run");
                    }
                }
                @Override public void close() throws IOException {
                    streams.remove(this);
                    super.close();
                }
                @Override public int available() throws IOException {
                    valid();
                    return (int) Math.min(super.available(), remaining);
                }
                @Override public long skip(long count) throws IOException {
                    valid();
                    final long skipped = super.skip(Math.min(Math.max(0, count), remaining));
                    remaining -= skipped;
                    return skipped;
                }
                @Override public int read() throws IOException {
                    valid();
                    if (remaining <= 0) return -1;
                    final int value = super.read();
                    if (value >= 0) remaining--;
                    return value;
                }
                @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                    valid();
                    if (remaining <= 0) return -1;
                    final int read = super.read(buffer, offset, (int) Math.min(count, remaining));
                    if (read > 0) remaining -= read;
                    return read;
                }
            };
            // Tracked so dispose() can close it even if the WebView never finishes reading.
            streams.add(stream);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("Accept-Ranges", "bytes");
            headers.put("Content-Length", Long.toString(last - first + 1));
            headers.put("Access-Control-Allow-Origin", "*");
            if (range != null) {
                headers.put("Content-Range", "bytes " + first + "-" + last + "/" + length);
            }
            // The content type follows the file extension: .mp4 is served as video, and everything
            // else as JPEG.
            return new WebResourceResponse(
                    source.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg",
                    null, range == null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_PARTIAL,
                    range == null ? "OK" : "Partial Content", headers, stream);
        } catch (Exception error) {
            return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_NOT_FOUND,
                    "Not Found", Collections.singletonMap("Cache-Control", "no-store"),
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * The permission dialog can pause the activity; backgrounding then would change activation and
     * make the parked command fail as suspended.
     */
    void pause() {
        if (permissionCommand != null) return;
        background();
    }

    /**
     * Suspends the camera and tells the page with an unsolicited native_background reply;
     * foreground() sends its matching notice only after this has run.
     */
    void background() {
        if (session == null) return;
        backgrounded = true;
        suspend();
        reply.send(0, result(false, "native_background"));
    }

    /**
     * Only notifies the page; the camera stays unbound until the page sends resume.
     */
    void foreground() {
        if (!backgrounded) return;
        backgrounded = false;
        if (session != null) reply.send(0, result(true, "native_foreground"));
    }

    /**
     * Invalidates a pending permission result, answers a pending bind with suspended and bumps
     * generation so its listener, observer and watchdog do nothing. A running recording is only
     * stopped here, and its Finalize handler releases the camera.
     */
    void suspend() {
        activation++;
        suspended = true;
        web.setBackgroundColor(Color.BLACK);
        if (bindRequest != 0) {
            final int requestId = bindRequest;
            bindRequest = 0;
            generation++;
            busy = false;
            fail(requestId, "suspended");
        }
        if (preview != null) preview.setVisibility(View.INVISIBLE);
        if (recording != null) { recording.stop(); return; }
        release();
    }

    /**
     * Unbinds every use case and forgets the bound camera, but keeps the provider and the
     * PreviewView for a later rebind.
     */
    private void release() {
        torch(false);
        camera = null;
        hasFlash = false;
        if (preview != null && streamObserver != null) {
            preview.getPreviewStreamState().removeObserver(streamObserver);
            streamObserver = null;
        }
        if (provider != null) provider.unbindAll();
        photo = null;
        video = null;
    }

    /**
     * Ends the session: every pending bind, photo, start, stop and permission request is answered
     * with disposed, open streams are closed, the preview is removed and the run directory with
     * all its files is deleted. A recording still running finishes into the changed-session
     * branch, which deletes its file.
     */
    void dispose() {
        generation++;
        activation++;
        if (bindRequest != 0) { fail(bindRequest, "disposed"); bindRequest = 0; }
        session = null; suspended = true; busy = false;
        // Handles are cleared before the streams close, so a stream still being read fails its
        // handle check instead of serving a file about to be deleted.
        handles.clear();
        for (InputStream stream : streams) try { stream.close(); } catch (IOException ignored) {}
        streams.clear();
        if (photoRequest != 0) { fail(photoRequest, "disposed"); photoRequest = 0; }
        if (startRequest != 0) { fail(startRequest, "disposed"); startRequest = 0; }
        if (permissionCommand != null) {
            fail(permissionCommand.optInt("requestId"), "disposed");
            permissionCommand = null;
        }
        if (recording != null) { recording.stop(); recording = null; }
        if (stopRequest != 0) { fail(stopRequest, "disposed"); stopRequest = 0; }
        release();
        if (preview != null) {
            final ViewGroup parent = (ViewGroup) preview.getParent();
            parent.removeView(preview);
            parent.setBackground(originalParentBackground);
            preview = null;
            originalParentBackground = null;
        }
        web.setBackgroundColor(Color.BLACK);
        erase(directory);
        directory = null; bytes = 0;
    }

    private static void erase(File target) { erase(target, 0); }

    /**
     * Deletes depth-first; each file or folder whose delete fails is retried on the main looper
     * 300 ms later, at most three attempts in all, and a folder retry lists its children again.
     */
    private static void erase(File target, int attempt) {
        if (target == null || !target.exists()) return;
        final File[] children = target.listFiles();
        if (children != null) for (File child : children) erase(child);
        if (!target.delete() && attempt < 2) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> erase(target, attempt + 1), 300L);
        }
    }
}
