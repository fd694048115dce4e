/*
 * Drives IndicatorService under Robolectric by faking the sensors it watches. Camera "0" leaving
 * the camera manager stands for the camera being taken, and an active recording configuration
 * stands for the microphone. An accessibility event with a root window names the app in front. The
 * tests then read the overlay the service added to the window manager, the sounds it played, the
 * records it stored and the layout it applies from settings. The main looper is advanced by hand,
 * because the service animates over one second and delays its recording, so the order of idle
 * calls decides what has run.
 */
package com.galbevan.privacyindicator.Service;

import static com.galbevan.privacyindicator.TestSupport.closeDatabase;
import static com.galbevan.privacyindicator.TestSupport.installApp;
import static com.galbevan.privacyindicator.TestSupport.settle;
import static com.galbevan.privacyindicator.TestSupport.storedRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RelativeLayout;

import com.galbevan.privacyindicator.R;
import com.galbevan.privacyindicator.model.UsageHistory;
import com.galbevan.privacyindicator.util.PreferenceStore;
import com.mikhaellopez.circleview.CircleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndicatorServiceTest {
    /**
     * Must match the prefix that PreferenceStore puts on its keys.
     */
    private static final String PREFIX = "com.example.privacyindicatorpref_";

    private PreferenceStore settings;
    private IndicatorService service;
    private View window;
    private CircleView indicator;

    @Before
    public void setUp() {
        settings = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Turns sound on so the tests can check which sound resources played; commit writes it
        // before the service is created.
        settings.preferences.edit().putBoolean(PREFIX + "sound_indicator", true).commit();
        // create() runs onCreate; the overlay it adds is taken below as the window manager's first
        // view.
        service = Robolectric.buildService(IndicatorService.class).create().get();
        // Added after create, so the service hears the camera as available before any test takes
        // it away.
        shadowOf(service.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(WindowManager.class));
        // The service's overlay; the tests keep its root view and the indicator circle inside it.
        window = windowManager.getViews().get(0);
        indicator = window.findViewById(R.id.indicator);
    }

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 1 s animations, the delayed recording and the haptic pulses run. */
    private static void waitForAnimations() {
        // Two seconds covers a 1 s animation plus the delays that follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Delivers the camera's change alone: a full idle would also play the 1 s animation that it
     * starts, and with it the delayed recording, before the test can bring an app to the front.
     */
    private void cameraInUse(boolean inUse) {
        CameraManager cameraManager = service.getSystemService(CameraManager.class);
        if (inUse) {
            shadowOf(cameraManager).removeCamera("0");
        } else {
            shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        // Runs only the first queued main-looper task, which is expected to be the notice of this
        // change.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void micInUse(boolean inUse) {
        ShadowAudioManager audioManager = shadowOf(service.getSystemService(AudioManager.class));
        List<AudioRecordingConfiguration> recordings = inUse
                ? Collections.singletonList(audioManager.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "com.example.recorder"))
                : Collections.emptyList();
        // The true flag makes the shadow notify the registered recording callbacks; the idle that
        // follows delivers the notice and anything it posts.
        audioManager.setActiveRecordingConfigurations(recordings, true);
        idle();
    }

    private void appInFront(String packageName) throws InterruptedException {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        shadowOf(service).setRootInActiveWindow(root);
        // This is the event type a window change sends; the service reads the package from the
        // root set above.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        // The service reads the window on a thread of its own.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is IndicatorService or one of its nested or anonymous
            // classes, since their names start with the outer name. Each one gets up to 5 s to
            // finish.
            if (thread.getClass().getName().startsWith(IndicatorService.class.getName())) {
                thread.join(5000);
            }
        }
    }

    private void cameraUsedWhileInFront(String packageName) throws Exception {
        // Camera first, then the app, so the app is in front when the delayed recording runs.
        cameraInUse(true);
        appInFront(packageName);
        waitForAnimations();
        cameraInUse(false);
        // The record is written by a background task; settle waits for it and for the results it
        // posts to the main looper.
        settle();
    }

    private ShadowSoundPool sounds() throws Exception {
        // Reads the service's private soundPool so the shadow is the pool that actually plays.
        Field soundPool = IndicatorService.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        return shadowOf((SoundPool) soundPool.get(service));
    }

    private boolean shown() {
        // Counts as shown only when both the overlay root and the circle are visible.
        return window.getVisibility() == View.VISIBLE && indicator.getVisibility() == View.VISIBLE;
    }

    @Test
    public void indicatorShowsInTheColourOfTheSensorsInUse() throws Exception {
        // Before any sensor change, the overlay is hidden.
        assertFalse(shown());

        cameraInUse(true);
        waitForAnimations();
        assertTrue(shown());
        // With one sensor in use, the circle takes that sensor's colour setting, here its default.
        assertEquals(settings.getInt(PREFIX + "indicator_color_camera"), indicator.getCircleColor());
        assertTrue(sounds().wasResourcePlayed(R.raw.indicator_on));

        micInUse(true);
        // Both sensors in use give the common colour; dropping the camera switches to the mic
        // colour at once, and the indicator stays shown.
        assertEquals(settings.getInt(PREFIX + "indicator_color_common"), indicator.getCircleColor());
        cameraInUse(false);
        assertEquals(settings.getInt(PREFIX + "indicator_color_mic"), indicator.getCircleColor());
        waitForAnimations();
        assertTrue(shown());

        micInUse(false);
        waitForAnimations();
        // The overlay hides, with the off sound, only after the last sensor stops and the
        // animation finishes.
        assertFalse(shown());
        assertTrue(sounds().wasResourcePlayed(R.raw.indicator_off));
    }

    @Test
    public void sensorTurnedOffInSettingsShowsNothing() {
        // The setting is read when the camera is used, so turning it off after the service started
        // is enough.
        settings.preferences.edit().putBoolean(PREFIX + "camera_indicator", false).commit();

        cameraInUse(true);
        waitForAnimations();

        assertFalse(shown());
    }

    @Test
    public void useIsRecordedWithTheAppInFront() throws Exception {
        installApp("com.example.camera", "Camera App", Manifest.permission.CAMERA);

        // This app's manifest requests the camera permission.
        cameraUsedWhileInFront("com.example.camera");

        List<UsageHistory> records = storedRecords();
        assertEquals(1, records.size());
        assertEquals("com.example.camera", records.get(0).getPackageName());
        assertEquals("indicator_type_camera", records.get(0).getIndicatorType());
        // Only the sign and the order of the times are checked, not their values.
        assertTrue(records.get(0).getStartTime() > 0);
        assertTrue(records.get(0).getEndTime() > records.get(0).getStartTime());
    }

    @Test
    public void useIsNotRecordedForAnAppWithoutThePermission() throws Exception {
        installApp("com.example.notes", "Notes", Manifest.permission.RECORD_AUDIO);

        // Same sequence, but this app requests only the microphone permission, so no camera record
        // is kept.
        cameraUsedWhileInFront("com.example.notes");

        assertTrue(storedRecords().isEmpty());
    }

    @Test
    public void destroyedServiceNoLongerFollowsTheSensors() {
        int colour = indicator.getCircleColor();
        // Called directly; the sensor changes that follow must reach no callback of the destroyed
        // service.
        service.onDestroy();

        cameraInUse(true);
        micInUse(true);
        waitForAnimations();

        // The colour stays as before, and the overlay stays hidden.
        assertEquals(colour, indicator.getCircleColor());
        assertFalse(shown());
    }

    @Test
    public void settingsApplyAtOnce() {
        // Pixel values depend on the test device's density, so the expected values apply the same
        // rounding as toPixels.
        float density = service.getResources().getDisplayMetrics().density;

        settings.preferences.edit().putString(PREFIX + "indicator_position", "30,40").commit();
        settings.preferences.edit().putInt(PREFIX + "indicator_size", 20).commit();
        // There is no idle between the commits and the asserts, so the service must apply each
        // change as the commit notifies it.
        settings.preferences.edit().putInt(PREFIX + "indicator_color_border", Color.BLUE).commit();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // Example: 20 dp at density 1.5 gives 30 px, and both width and height take the size.
        assertEquals(Math.round(20 * density), params.width);
        assertEquals(Math.round(20 * density), params.height);
        // "30,40" becomes a left margin of 30 dp and a top margin of 40 dp before conversion.
        assertEquals(Math.round(30 * density), params.leftMargin);
        assertEquals(Math.round(40 * density), params.topMargin);
        assertEquals(Color.BLUE, indicator.getBorderColor());
    }
}
