package com.galbevan.privacyindicator.Service;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RelativeLayout;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikhaellopez.circleview.CircleView;
import com.galbevan.privacyindicator.Database.PrivacyIndicatorDatabase;
import com.galbevan.privacyindicator.R;
import com.galbevan.privacyindicator.model.UsageHistory;
import com.galbevan.privacyindicator.util.AppUtils;
import com.galbevan.privacyindicator.util.PreferenceStore;

import java.util.List;

/**
 * Acessibility service which implements the indicator and other functionalities
 * of the application like haptic feedback, sound indicator and animation.
 */
public class IndicatorService extends AccessibilityService {

    /**
     * Indicator view attached to the window
     */
    private View indicatorView;
    /**
     * Preference manager
     */
    private PreferenceStore preferences;
    /**
     * Window manager referenced to add the view to the window
     */
    private WindowManager windowManager;
    /**
     * Layout parameters for indicatorView
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Indicator circle reference used to change properties dynamically
     */
    private CircleView indicatorCircle;

    /**
     * Observable states of the camera and mic sensors
     */
    private ObservableBoolean cameraState, micState;
    /**
     * Boolean to store the state of sensors, whether they are active(in use),
     * and whether the foreground app holds the permission for the sensor in use
     **/
    private boolean cameraActive, micActive, hasMatchingPermission;

    /**
     * Database and recorder for usage history
     */
    private PrivacyIndicatorDatabase database;
    private UsageHistory accessRecord;

    /**
     * Package name of foreground app
     */
    private volatile String foregroundAppName;

    /**
     * Sound mechanism and sound file reference
     */
    private SoundPool soundPool;
    private int soundOnId, soundOffId;

    /**
     * Sensor callbacks, kept so that they can be unregistered when the service is destroyed
     */
    private CameraManager.AvailabilityCallback cameraCallback;
    private AudioManager.AudioRecordingCallback recordingCallback;

    /**
     * Preference change listener
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);

    /**
     * Observer listeners for sensor change updates
     */
    private Observable.OnPropertyChangedCallback stateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Both observables share this callback, so a change in either sensor re-evaluates
            // both.
            boolean isCameraActive = cameraState.get();
            boolean isMicActive = micState.get();

            // A disabled sensor preference masks that sensor as inactive for colour, recording and
            // animation. The raw cameraState and micState are still read elsewhere, such as the
            // hide checks.
            if (!preferences.getBoolean("com.example.privacyindicatorpref_camera_indicator"))
                isCameraActive = false;
            if (!preferences.getBoolean("com.example.privacyindicatorpref_mic_indicator"))
                isMicActive = false;

            // When the sensor state changes while a sensor was active, store the usage in the database
            if (accessRecord.getStartTime() != 0 && (cameraActive || micActive))
                    recordUsage(null, true);

            // Order matters: the combined case must be tested before the single-sensor cases, or
            // it would never be reached.
            if (isCameraActive && isMicActive) {
                // Set the indicator color to color of common type
                indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_common"));
                recordUsage("indicator_type_common", false);
            } else if (isCameraActive) {
                // Set the indicator color to color of camera type
                indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_camera"));
                recordUsage("indicator_type_camera", false);
            } else if (isMicActive) {
                // Set the indicator color to color of mic type
                indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_mic"));
                recordUsage("indicator_type_mic", false);
            }

            // When both sensors are inactive or masked, the colour is left unchanged and only the
            // hide animation runs.
            if (!isCameraActive && !isMicActive) {
                // Animate with respect to pre-defined animation
                animateIndicator(false);
            } else {
                // Animate with respect to pre-defined animation
                animateIndicator(true);
            }
            // These are updated only at the end. While this callback runs, cameraActive and
            // micActive still hold the previous state, which the save check above relies on.
            // Assigning them earlier would make that check test the new state instead.
            cameraActive = isCameraActive;
            micActive = isMicActive;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = new PreferenceStore(this);

        // Get indicator circle view from the service layout
        indicatorView = LayoutInflater.from(this).inflate(R.layout.service_inidcator, null);
        // updatePosition casts this view's layout params to RelativeLayout.LayoutParams, so its
        // parent in the layout must be a RelativeLayout.
        indicatorCircle = indicatorView.findViewById(R.id.indicator);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        cameraState = new ObservableBoolean();
        micState = new ObservableBoolean();
        cameraActive = false;
        micActive = false;

        preferences.preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Get database instance from the build database
        database = PrivacyIndicatorDatabase.getInstance(this);
        // stateListener saves this record only after recordAppDetails has given it a non-zero
        // start time.
        accessRecord = new UsageHistory();

        // Build a sound pool instance and get the id of sound files
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // load returns an id at once; the sample may still be loading when first played.
        soundOnId = soundPool.load(this, R.raw.indicator_on, 1);
        soundOffId = soundPool.load(this, R.raw.indicator_off, 1);

        // Camera availability callback
        // We override the method and update the values with respect to the state of sensor
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        // This fires per camera id, and the latest event from any camera decides the state. The
        // Handler created here binds callbacks to the main thread, so they may touch views.
        cameraManager.registerAvailabilityCallback(cameraCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                super.onCameraAvailable(cameraId);
                // ObservableBoolean notifies only when the value actually changes, so repeated
                // availability events for the same state do not re-run stateListener.
                cameraState.set(false);
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                super.onCameraUnavailable(cameraId);
                cameraState.set(true);
            }

        }, new Handler());

        // Mic availability callback
        // We override the method and update the values with respect to the state of sensor
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.registerAudioRecordingCallback(recordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                // Any active recording, from any app, counts as mic use; an empty list means none.
                micState.set(configs.size() != 0);
            }
        }, new Handler());

        // We register the observers on the sensor states
        cameraState.addOnPropertyChangedCallback(stateListener);
        micState.addOnPropertyChangedCallback(stateListener);

        // Service's layout parameter creations
        // We make the width and height of service as MATCH_PARENT handling the positioning of service from our side
        int layoutFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // The window fills the screen; the circle is placed by its margins in updatePosition. The
        // touch and focus flags let input pass through to the apps underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Top-start gravity makes the margins from getIndicatorPosition measured from the top-left
        // corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // Stable fullscreen layout keeps the window from being inset by the status bar, so the
        // indicator can sit over it.
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // For Android 9 P and above the window is allowed to extend into the display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        windowManager.addView(indicatorView, layoutParams);
        initIndicator();
    }

    /**
     * Play the sound when indicator is shown or hidden
     *
     * @param isOn - flag for knowing state of indicator visibility
     */
    private void playSound(boolean isOn) {
        if (preferences.getBoolean("com.example.privacyindicatorpref_sound_indicator")) {
            // Plays once (loop 0) at full volume and normal rate.
            if (isOn)
                soundPool.play(soundOnId, 1f, 1f, 1, 0, 1f);
            else
                soundPool.play(soundOffId, 1f, 1f, 1, 0, 1f);
        }
    }

    /**
     * Animate the indicator including the position changes with respect to the animation preference value
     * from the preference
     *
     * @param isVisible - flag for knowing state of indicator visibility
     */
    private void animateIndicator(boolean isVisible) {
        // Choices are matched by their position in this resource array; reordering the array
        // changes which effect each stored value selects. Entry 0 means no animation.
        String[] animationList = getResources().getStringArray(R.array.list_animation);
        String selectedAnimation = preferences.getString("com.example.privacyindicatorpref_indicator_animation");

        if (selectedAnimation.equals(animationList[0])) {
            // For the first entry, show/hide indicator without animation
            if (isVisible) {
                setIndicatorVisibility(true);
                updatePosition();
            } else {
                setIndicatorVisibility(false);
            }
            return;
        }

        Techniques animation = null;

        // From pre-defined animation list, choose the animation based on user selection
        if (isVisible) {
            if (selectedAnimation.equals(animationList[1]))
                animation = Techniques.FadeIn;
            else if (selectedAnimation.equals(animationList[2]))
                animation = Techniques.Pulse;
            else if (selectedAnimation.equals(animationList[3]))
                animation = Techniques.Flash;
            else if (selectedAnimation.equals(animationList[4]))
                animation = Techniques.ZoomIn;
            else if (selectedAnimation.equals(animationList[5]))
                animation = Techniques.BounceIn;
            else if (selectedAnimation.equals(animationList[6]))
                animation = Techniques.FlipInX;
            else if (selectedAnimation.equals(animationList[7]))
                animation = Techniques.StandUp;
            else if (selectedAnimation.equals(animationList[8]))
                animation = Techniques.SlideInLeft;
            else if (selectedAnimation.equals(animationList[9]))
                animation = Techniques.Shake;
            else if (selectedAnimation.equals(animationList[10]))
                animation = Techniques.Wobble;
            else if (selectedAnimation.equals(animationList[11]))
                animation = Techniques.RubberBand;
        } else {
            // Several show effects share FadeOut as their hide effect.
            if (selectedAnimation.equals(animationList[1]) || selectedAnimation.equals(animationList[2]) || selectedAnimation.equals(animationList[3]))
                animation = Techniques.FadeOut;
            else if (selectedAnimation.equals(animationList[4]))
                animation = Techniques.ZoomOut;
            else if (selectedAnimation.equals(animationList[5]))
                animation = Techniques.FadeOut;
            else if (selectedAnimation.equals(animationList[6]))
                animation = Techniques.FlipOutX;
            else if (selectedAnimation.equals(animationList[7]))
                animation = Techniques.FlipOutY;
            else if (selectedAnimation.equals(animationList[8]))
                animation = Techniques.SlideOutRight;
            else if (selectedAnimation.equals(animationList[9]))
                animation = Techniques.FadeOut;
            else if (selectedAnimation.equals(animationList[10]))
                animation = Techniques.FadeOut;
            else if (selectedAnimation.equals(animationList[11]))
                animation = Techniques.FadeOut;
        }

        // We show and hide the indicator on start and end of animations respectively
        YoYo.with(animation)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The view becomes visible at the start so the entering effect is seen. A
                        // hide that starts while a sensor is still reported active, or while the
                        // foreground preference is on, is cancelled. The position is re-read on
                        // every run.
                        if (isVisible) {
                            setIndicatorVisibility(true);
                        } else if (cameraState.get() || micState.get() || preferences.getBoolean("com.example.privacyindicatorpref_app_foreground")) {
                            animator.cancel();
                        }
                        updatePosition();
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Animator also calls this after a cancel. setIndicatorVisibility
                        // re-checks the same conditions, so a cancelled hide leaves the indicator
                        // visible.
                        if (!isVisible)
                            setIndicatorVisibility(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .duration(1000)
                .playOn(indicatorCircle);
    }

    /**
     * Method to handle the visibility of indicator, separate from the animation
     *
     * @param isOn - flag for knowing state of indicator visibility
     */
    private void setIndicatorVisibility(boolean isOn) {
        if (isOn) {
            indicatorView.setVisibility(View.VISIBLE);
            indicatorCircle.setVisibility(View.VISIBLE);
            playSound(true);
            // The haptic pulse follows the sound by 500 ms.
            new Handler().postDelayed(() -> onIndicatorShown(), 500);
        } else {
            // This uses the raw sensor states, not the preference-masked ones. The view is hidden
            // only when neither sensor is active and the foreground preference is off.
            if (!cameraState.get() && !micState.get() && !preferences.getBoolean("com.example.privacyindicatorpref_app_foreground")) {
                indicatorView.setVisibility(View.GONE);
                indicatorCircle.setVisibility(View.GONE);
                playSound(false);
            }
        }
    }

    /**
     * Changing the border width and color with respect to the value on preference
     */
    private void updateBorder() {
        // Set the border width value and indicator border value from preference
        indicatorCircle.setBorderWidth(preferences.getInt("com.example.privacyindicatorpref_border_width"));
        indicatorCircle.setBorderColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_border"));
    }

    /**
     * Update indicator's position based on preferred location values
     */
    private void updatePosition() {
        // Change the indicator's position based on the left and top margin from preference
        int[] preferredLocation = AppUtils.getIndicatorPosition(this);
        RelativeLayout.LayoutParams circleParams = (RelativeLayout.LayoutParams) indicatorCircle.getLayoutParams();
        circleParams.setMargins(preferredLocation[0], preferredLocation[1], 0, 0);
        indicatorCircle.setLayoutParams(circleParams);
    }

    /**
     * Update indicator's shadow properties
     */
    private void updateShadow() {
        // Set shadow properties values from preference
        indicatorCircle.setShadowRadius(preferences.getInt("com.example.privacyindicatorpref_shadow_radius"));
        indicatorCircle.setShadowColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_shadow"));
    }

    /**
     * Update indicator's size based on the user preference
     */
    private void updateSize() {
        // Set width and height params to the indicator
        int size = AppUtils.toPixels(this, AppUtils.getIndicatorSize(this));
        // New layout params discard the old margins, so the position must be re-applied
        // afterwards.
        indicatorCircle.setLayoutParams(new RelativeLayout.LayoutParams(
                size,
                size
        ));
        updatePosition();
    }

    /**
     * Call to initiate the haptic feedback for the indicator
     */
    private void performHaptic() {
        // FLAG_IGNORE_GLOBAL_SETTING vibrates even if system haptics are off, so this preference
        // is the only gate.
        if (preferences.getBoolean("com.example.privacyindicatorpref_vibration_indicator"))
            indicatorCircle.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * Second haptic feedback, posted after a short delay to make a double pulse
     */
    private void repeatHaptic() {
        performHaptic();
    }

    /**
     * Stuffs needed to be invoked after the indicator is shown
     */
    private void onIndicatorShown() {
        performHaptic();
        // A 100 ms gap makes the two pulses feel like one double pulse.
        new Handler().postDelayed(() -> repeatHaptic(), 100);
    }

    /**
     * All the stuffs in initial run of service
     */
    private void initIndicator() {
        // Size goes first because updateSize replaces the layout params that updatePosition writes
        // margins into.
        updateSize();
        updatePosition();
        updateShadow();
        updateBorder();
    }

    /**
     * Set the app's details to the usage recorder and store the data in database
     *
     * @param type         - type of indicator
     * @param shouldSave   - true to store the values, false to record the app details
     */
    private void recordUsage(String type, boolean shouldSave) {
        // Record the usage of application based on the event
        if (!shouldSave) {
            // The 1000 ms delay gives the accessibility thread time to set foregroundAppName.
            // recordAppDetails backdates the start by the same 1000 ms, so a change at t = 50 000
            // ms is stored with start time 50 000.
            new Handler().postDelayed(() -> recordAppDetails(type), 1000);
        } else {
            // Saves closer than 1000 ms to the last end time are dropped. With an end saved at 10
            // 000 ms, a change at 10 600 ms saves nothing, so a burst of state changes stores one
            // record.
            if (System.currentTimeMillis() - accessRecord.getEndTime() > 1000) {
                accessRecord.setEndTime(System.currentTimeMillis());
                // This flag comes from the most recent recordAppDetails. A record is stored only
                // when the foreground app requests the permission matching the indicator type. The
                // insert runs on a background thread, off the main thread.
                if (hasMatchingPermission)
                    AsyncTask.execute(() -> saveUsage());
            }
        }
    }

    /**
     * Override method for accessibility event
     *
     * @param event - event
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // When accessibility event occurs, get the package name of foreground app
        new Thread() {
            @Override
            public void run() {
                if (!isInterrupted()) {
                    AccessibilityNodeInfo root = getRootInActiveWindow();
                    if (root != null) {
                        AccessibilityNodeInfoCompat nodeInfo = AccessibilityNodeInfoCompat.wrap(root);
                        // The package name is taken only while a sensor is active, so it names the
                        // app in front during the use.
                        if (cameraState.get() || micState.get())
                            foregroundAppName = nodeInfo.getPackageName().toString();
                    }
                    interrupt();
                }
            }
        }.start();
    }

    /**
     * Record the foreground app's details and check whether it holds the permission for the sensor type
     *
     * @param type - type of indicator
     */
    private void recordAppDetails(String type) {
        // Set the details of the app on the usage record
        accessRecord.setStartTime(System.currentTimeMillis() - 1000);
        accessRecord.setPackageName(foregroundAppName);
        accessRecord.setType(type);

        // The combined type requires both CAMERA and RECORD_AUDIO to be requested.
        List<String> permissionList = AppUtils.getRequestedPermissions(this, foregroundAppName);
        if ((type.equals("indicator_type_camera") && permissionList.contains(Manifest.permission.CAMERA)) ||
                (type.equals("indicator_type_mic") && permissionList.contains(Manifest.permission.RECORD_AUDIO)) ||
                (type.equals("indicator_type_common") && permissionList.contains(Manifest.permission.CAMERA) && permissionList.contains(Manifest.permission.RECORD_AUDIO)))
            hasMatchingPermission = true;
        else
            hasMatchingPermission = false;
    }

    /**
     * Insert the usage record into the database
     */
    private void saveUsage() {
        // Store the usage record in database
        database.usageHistoryDao().insert(accessRecord);
    }

    /**
     * Override method for a service interrupts
     */
    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        // The sensor callbacks go first, so that no sensor change reaches the views and the sound
        // pool released below.
        ((CameraManager) getSystemService(CAMERA_SERVICE)).unregisterAvailabilityCallback(cameraCallback);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioRecordingCallback(recordingCallback);
        if (windowManager != null)
            windowManager.removeView(indicatorView);
        // Unregistering here stops preference changes from reaching views removed above.
        preferences.preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        soundPool.release();
        super.onDestroy();
    }

    /**
     * When a preference is changed, the callback notifies us and we do the action with respect to the preference
     *
     * @param sharedPreferences - preference object
     * @param key               - string key of changed preference
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // When a preference is changed, these method updater runs and update the indicator making required changes
        switch (key) {
            // Shows the indicator right away as a preview of the new animation.
            case "com.example.privacyindicatorpref_indicator_animation":
                animateIndicator(true);
                break;
            // This is audible only when sound is turned on, since playSound re-reads the
            // preference. Vibration below behaves the same way.
            case "com.example.privacyindicatorpref_sound_indicator":
                playSound(true);
                break;
            case "com.example.privacyindicatorpref_vibration_indicator":
                performHaptic();
                break;
            case "com.example.privacyindicatorpref_indicator_position":
                updatePosition();
                break;
            case "com.example.privacyindicatorpref_indicator_color_border":
            case "com.example.privacyindicatorpref_border_width":
                updateBorder();
                break;
            case "com.example.privacyindicatorpref_indicator_color_shadow":
            case "com.example.privacyindicatorpref_shadow_radius":
                updateShadow();
                break;
            case "com.example.privacyindicatorpref_indicator_size":
                updateSize();
                break;
            // Shows or hides the indicator to match the new value. The camera colour is set after
            // 1000 ms, the same length as the animation, unless the mic's or the common colour
            // shows a mic in use.
            case "com.example.privacyindicatorpref_app_foreground":
                animateIndicator(preferences.getBoolean("com.example.privacyindicatorpref_app_foreground"));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!micActive)
                            indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_camera"));
                    }
                }, 1000);
                break;
            case "com.example.privacyindicatorpref_indicator_color_camera":
                indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_camera"));
                break;
            case "com.example.privacyindicatorpref_indicator_color_mic":
                indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_mic"));
                break;
            case "com.example.privacyindicatorpref_indicator_color_common":
                indicatorCircle.setCircleColor(preferences.getInt("com.example.privacyindicatorpref_indicator_color_common"));
                updateSize();
                break;
            default:
                break;
        }
    }
}
