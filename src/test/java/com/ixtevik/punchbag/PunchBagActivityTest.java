/*
 * Checks the game by feeding synthetic accelerometer readings straight into the activity's
 * onSensorChanged. It then reads back the LED drawables, the hit text, result buttons, dialogs,
 * listener registration and the lines the stubbed SDKs log. launch() builds a fresh resumed
 * activity for each test. Within a test the timestamp field only grows, so every reading is spaced
 * by the gap its caller asks for. punch() is the unit most tests use: a settled rest, one spike,
 * and a long rest so the round is over before anything is asserted.
 */
package com.ixtevik.punchbag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PunchBagActivityTest {
    /**
     * Every rest reading is exactly this on the y axis, with x and z at 0.
     */
    private static final float GRAVITY = 9.8f;

    /**
     * JUnit makes a new instance for each test, so each test gets its own sensor.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SensorManager sensors;
    private Intent launcher;
    private ActivityController<PunchBagActivity> controller;
    private PunchBagActivity activity;
    /** Three hours after boot, as a phone's sensor clock reads in nanoseconds. */
    private long timestamp = 3L * 60 * 60 * 1_000_000_000L;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // Taken from the package manager, so launchShowsTheScreen also proves the manifest makes
        // this activity the launcher.
        launcher = app.getPackageManager().getLaunchIntentForPackage("com.ixtevik.punchbag");
        // setup() runs create, start and resume, so the activity is already listening when a test
        // begins.
        controller = Robolectric.buildActivity(PunchBagActivity.class, launcher).setup();
        activity = controller.get();
    }

    @Test
    public void launchShowsTheScreen() {
        assertEquals(PunchBagActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("n0 n0 n0 indikator0", screen());
        assertTrue(activity.findViewById(R.id.start_button).isShown());
        assertEquals(List.of("load false"), calls("HeyzapLib"));
        assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY"), calls("FlurryAgent"));
    }

    @Test
    public void startButtonStartsARound() {
        sensors.unregisterListener(activity); // resuming listens already; the button must listen too
        activity.findViewById(R.id.start_button).performClick();
        assertFalse(activity.findViewById(R.id.start_button).isShown());
        assertEquals("Hit the punching bag as hard as you can!", hit());
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
    }

    @Test
    public void punchShowsTheScoreAndEndsTheRound() {
        punch(32, 20);
        assertEquals("n6 n0 n6 indikator7", screen());
        assertEquals("Level 7: Tai chi apprentice", hit());
        for (int id : Play.RESULT_BUTTONS) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertTrue(calls("HeyzapLib").contains("unlockAchievement [hNm]"));
        // After a scored punch the activity stops listening until it is restarted.
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void scoreIsSubmittedOnlyWhenConnected() {
        punch(32, 20);
        assertTrue(calls("HeyzapLib").contains("submitScore 606 606 points  1SN"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no active network the activity treats the phone as offline, so the second punch
        // must show the dialog and leave the count of submissions at one.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        punch(30.5f, 20);
        assertEquals("No connection!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, calls("HeyzapLib").stream().filter(call -> call.startsWith("submitScore")).count());
    }

    @Test
    public void scoreOverTheFreeLimitOffersTheProVersion() {
        // A force of 42 is expected to score 963, over the free version's limit, so the upgrade
        // dialog replaces the score submission.
        punch(42, 20);
        assertEquals("n9 n6 n3 indikator11", screen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have reached the limit!", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's handler runs through the main looper, so the started activity is
        // recorded only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixtevik.punchbagpro", store.getDataString());
        assertFalse(calls("HeyzapLib").stream().anyMatch(call -> call.startsWith("submitScore")));
    }

    @Test
    public void tappingTheBagWarnsOnce() {
        View bag = activity.findViewById(R.id.vreca);
        bag.performClick();
        assertEquals("Don't tap!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The bag stops being clickable once the warning is shown, which is what keeps the warning
        // to a single one.
        assertFalse(bag.isClickable());
    }

    @Test
    public void restartClearsTheScoreAndListensAgain() {
        punch(32, 20);
        activity.findViewById(R.id.restart).performClick();
        assertEquals("n0 n0 n0 indikator0", screen());
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
    }

    @Test
    public void resultButtonsReachHeyzap() {
        punch(32, 20);
        activity.findViewById(R.id.achievements).performClick();
        activity.findViewById(R.id.viewchallenges).performClick();
        activity.findViewById(R.id.share).performClick();
        List<String> calls = calls("HeyzapLib");
        // Only the last four calls are compared, because the calls logged at launch and by the
        // punch come before them; share logs a check-in and then an unlock of both ids.
        assertEquals(List.of("showAchievements", "showLeaderboards", "checkin", "unlockAchievement [hNm, hZ9]"),
                calls.subList(calls.size() - 4, calls.size()));
    }

    @Test
    public void leavingTheGameStopsAndResets() {
        // The spike has no rest after it, so the game is left in mid-round; stopping must still
        // drop the listener and the wake lock and clear the score.
        rest(60);
        read(GRAVITY + 40, 20);
        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(activity));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (int id : Play.RESULT_BUTTONS) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The delta of 0 makes this an exact comparison of max.
        assertEquals(0, activity.max, 0);
        assertEquals("n0 n0 n0 indikator0", screen());
        assertEquals(List.of("display"), calls("InterstitialOverlay"));
        assertTrue(calls("FlurryAgent").contains("onEndSession"));
    }

    @Test
    public void readingAtOrBelowTheThresholdIsNoHit() {
        // A force of 14.9 leaves the round running with nothing scored, while 15.5 scores 017, so
        // the hit threshold after filtering lies between the two.
        punch(14.9f, 20);
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
        assertEquals("n0 n0 n0 indikator0", screen());

        punch(15.5f, 20);
        assertEquals("n0 n1 n7 indikator0", screen());
    }

    @Test
    public void largeReadingsAreCorrectedBySampleIntervalAndCapped() {
        // The same force scores 107 after a 20 ms gap but 999, the cap, after a 10 ms gap,
        // together with the top level's text.
        punch(45, 20);
        assertEquals("n1 n0 n7 indikator1", screen());

        // Restart begins a fresh round, so the second punch is not measured against the first.
        activity.findViewById(R.id.restart).performClick();
        punch(45, 10);
        assertEquals("n9 n9 n9 indikator12", screen());
        assertEquals("Level 10: Chuck Norris rank", hit());
    }

    /**
     * Lets gravity settle, then one reading whose part above gravity is {@code force} after the
     * low-pass filter (which keeps 80% of a jump), {@code gapMs} after the reading before, then
     * rests past the longest cooldown.
     */
    private void punch(float force, long gapMs) {
        // Example: a force of 32 gives y = 9.8 + 32 / 0.8 = 49.8, a jump of 40 of which the filter
        // keeps 32; the 60 rests span 1.2 s of sensor time and the 300 after span 6 s.
        rest(60);
        // Only the spike uses gapMs; rest readings are always 20 ms apart.
        read(GRAVITY + force / 0.8f, gapMs);
        rest(300);
    }

    private void rest(int readings) {
        for (int i = 0; i < readings; i++) {
            read(GRAVITY, 20);
        }
    }

    /**
     * Bypasses SensorManager, so a reading arrives even after the activity has unregistered; tests
     * check registration separately with hasListener.
     */
    private void read(float y, long gapMs) {
        timestamp += gapMs * 1_000_000L;
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(timestamp).setValues(new float[] {0, y, 0}).build());
        // idle() runs only work that is already due, without moving the clock, so anything a
        // reading posts to the main thread runs before the next reading.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String screen() {
        return Play.leds(activity);
    }

    private String hit() {
        return ((TextView) activity.findViewById(R.id.hit)).getText().toString();
    }

    /**
     * Messages logged under the tag, in order; Robolectric clears the log between tests.
     */
    private static List<String> calls(String tag) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            calls.add(item.msg);
        }
        return calls;
    }
}
