/*
 * Drives call vibration and proximity the way the page does, by posting bridge messages through
 * AppHost. The effects are read back from Robolectric's shadow vibrator and shadow sensor manager.
 * The vibration tests play plans, cancel them by request and by pausing, and check which plans the
 * bridge refuses. The proximity test feeds distance readings and follows both the page events and
 * the native overlay, which shows only while a call is active and the device is near.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.VibratorManager;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

/** Jobs 19 and 20: proximity and call vibration. */
@RunWith(RobolectricTestRunner.class)
public class CallSignalsTest {
    /**
     * segments is raw text placed between the array brackets, so the caller supplies the segment
     * objects already joined by commas.
     */
    private static String plan(String segments, boolean repeat) {
        return "{\"usage\":\"incoming_call\",\"repeat\":" + repeat + ",\"segments\":[" + segments + "]}";
    }

    /**
     * Returns the shadow of the VibratorManager's default vibrator, where the played effect can be
     * read.
     */
    private static ShadowVibrator vibrator(MainActivity activity) {
        return Shadow.extract(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    /**
     * vibrationEffectSegments is a static field of ShadowVibrator, hence get(null); the test
     * compares it with the steps the plan should become.
     */
    private static List<?> waveform() throws Exception {
        Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        segments.setAccessible(true);
        return (List<?>) segments.get(null);
    }

    @Test
    public void vibrationPlanIsPlayedRepeatedAndCancelledOnStopAndPause() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // With amplitude control the plan plays as waveform_amplitude. invalidPlansAreRefused
        // launches without it and gets waveform_default.
        vibrator(activity).setHasAmplitudeControl(true);
        String start = "{\"type\":\"startCallVibration\",\"requestId\":1,\"plan\":"
            + plan("{\"durationMs\":400,\"intensity\":0.5},{\"durationMs\":300,\"intensity\":0}", true) + "}";
        assertEquals("{\"ok\":true,\"mode\":\"waveform_amplitude\"}", AppHost.request(activity, start));
        assertTrue(vibrator(activity).isVibrating());
        // A repeat index of 0 loops the waveform from its first step.
        assertEquals(0, vibrator(activity).getRepeat());
        // Intensity 0.5 is amplitude 128 of 255.
        assertEquals("[Step{amplitude=" + (128 / 255f) + ", frequencyHz=0.0, duration=400}, Step{amplitude=0.0, frequencyHz=0.0, duration=300}]",
            waveform().toString());

        // Stop answers with ok alone and cancels the running vibration.
        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"stopCallVibration\",\"requestId\":2}"));
        assertFalse(vibrator(activity).isVibrating());

        // Reuses the plan with requestId 3. Replacing true with false turns repeat off, because
        // repeat holds the only true in the message.
        AppHost.request(activity, start.replace("\"requestId\":1", "\"requestId\":3").replace("true", "false"));
        // A repeat index of -1 plays the waveform once.
        assertEquals(-1, vibrator(activity).getRepeat());
        // Pausing must cancel even a plan that does not repeat.
        controller.pause();
        assertFalse(vibrator(activity).isVibrating());
    }

    @Test
    public void invalidPlansAreRefused() {
        // Launched without amplitude control, so the valid plan at the end plays as
        // waveform_default.
        MainActivity activity = AppHost.launch(null).get();
        String on = "{\"durationMs\":400,\"intensity\":1}";
        String off = "{\"durationMs\":300,\"intensity\":0}";
        // Every plan here must be refused: a single segment, eleven segments, an off segment of 19
        // ms or of 2001 ms, a total of 2000 + 2000 + 1001 = 5001 ms, two on or two off segments in
        // a row, an intensity of 1.5, a missing intensity, and a usage other than incoming_call.
        String[] plans = {
            plan(on, false),
            plan((on + ",").repeat(5) + (off + ",").repeat(5) + off, false),
            plan(on + ",{\"durationMs\":19,\"intensity\":0}", false),
            plan(on + ",{\"durationMs\":2001,\"intensity\":0}", false),
            plan("{\"durationMs\":2000,\"intensity\":1},{\"durationMs\":2000,\"intensity\":0},{\"durationMs\":1001,\"intensity\":1}", false),
            plan(on + "," + on, false),
            plan(off + "," + off, false),
            plan(on + ",{\"durationMs\":300,\"intensity\":1.5}", false),
            plan(on + ",{\"durationMs\":300}", false),
            plan(on + "," + off, false).replace("incoming_call", "alarm"),
        };
        // requestId index + 1 keeps every answer distinct for AppHost.answer, and the plan text
        // serves as the assertion message, so a failure names the plan.
        for (int index = 0; index < plans.length; index++) {
            assertEquals(plans[index], "{\"ok\":false,\"reason\":\"Call vibration plan is invalid.\"}",
                AppHost.request(activity, "{\"type\":\"startCallVibration\",\"requestId\":" + (index + 1) + ",\"plan\":" + plans[index] + "}"));
        }
        // None of the refused plans may have started the vibrator.
        assertFalse(vibrator(activity).isVibrating());
        // The limits themselves are accepted: segments of exactly 2000 ms and a total of exactly
        // 5000 ms.
        assertEquals("{\"ok\":true,\"mode\":\"waveform_default\"}", AppHost.request(activity,
            "{\"type\":\"startCallVibration\",\"requestId\":20,\"plan\":" + plan("{\"durationMs\":2000,\"intensity\":1},{\"durationMs\":2000,\"intensity\":0},{\"durationMs\":1000,\"intensity\":1}", false) + "}"));
    }

    @Test
    public void proximityReachesThePageAndDarkensTheScreenDuringACall() throws Exception {
        // The proximity sensor is registered before launch with a maximum range of 5, so a reading
        // of 5 counts as far while readings of 0 and 1 count as near.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(sensor);
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // Enabling monitoring registers the activity itself as the sensor's listener.
        AppHost.post(activity, "{\"type\":\"setProximityMonitoring\",\"enabled\":true}");
        assertTrue(shadowSensors.hasListener(activity, sensor));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0f}).build());
        // Each reading reaches the page as __setphoneNativeEmitProximity, carrying near and the
        // distance.
        AppHost.await("__setphoneNativeEmitProximity({\"near\":true,\"distance\":0})");

        // Already near: the overlay shows at once when the call becomes active.
        JSONObject active = new JSONObject(AppHost.request(activity, "{\"type\":\"setCallProximityActive\",\"requestId\":1,\"active\":true}"));
        assertTrue(active.getBoolean("monitoring") && active.getBoolean("near"));
        // The debug state reports whether the native overlay is currently shown.
        assertTrue(new JSONObject(AppHost.request(activity, "{\"type\":\"getCallProximityDebugState\",\"requestId\":2}")).getBoolean("nativeOverlayVisible"));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {5f}).build());
        AppHost.await("__setphoneNativeEmitProximity({\"near\":false,\"distance\":5})");
        // A far reading hides the overlay while the call stays active.
        assertFalse(new JSONObject(AppHost.request(activity, "{\"type\":\"getCallProximityDebugState\",\"requestId\":3}")).getBoolean("nativeOverlayVisible"));

        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {1f}).build());
        // No page event is awaited here, so one idle lets the reading be handled before the state
        // is asked for.
        AppHost.idle();
        assertTrue(new JSONObject(AppHost.request(activity, "{\"type\":\"getCallProximityDebugState\",\"requestId\":4}")).getBoolean("nativeOverlayVisible"));
        // Ending the call hides the overlay, although the last reading was near.
        AppHost.request(activity, "{\"type\":\"setCallProximityActive\",\"requestId\":5,\"active\":false}");
        assertFalse(new JSONObject(AppHost.request(activity, "{\"type\":\"getCallProximityDebugState\",\"requestId\":6}")).getBoolean("nativeOverlayVisible"));

        AppHost.request(activity, "{\"type\":\"setCallProximityActive\",\"requestId\":7,\"active\":true}");
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0f}).build());
        // A near reading arrived during an active call; pausing must still unregister the listener
        // and clear both overlay and near.
        controller.pause();
        assertFalse(shadowSensors.hasListener(activity, sensor));
        JSONObject paused = new JSONObject(AppHost.request(activity, "{\"type\":\"getCallProximityDebugState\",\"requestId\":8}"));
        assertFalse(paused.getBoolean("nativeOverlayVisible") || paused.getBoolean("near"));
    }
}
