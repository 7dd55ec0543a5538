/*
 * Replays a scripted session against the real activity and prints what its screen shows as the
 * script goes. Each reading line first lets the paused main looper's clock run on, then hands one
 * accelerometer event, stamped with the new elapsed time, to whichever listeners are registered.
 * Each other non-blank line is looked up as a view id name and tapped at the view's centre. After
 * every run of readings, every tap and leaving the game, show() prints one summary line, and
 * shownDialog makes sure each dialog appears in only one of them.
 */
package com.ixtevik.punchbag;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the game from a script of the player's actions, doing the phone's part and no more:
 * {@code mvn -q test -Dtest=Play -Dplay=stubs/punch.txt}. A line of three numbers {@code x y z} is
 * one accelerometer reading in m/s², 20 ms after the one before (the rate SENSOR_DELAY_GAME asks
 * for); any other line is the id of a view to tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    /**
     * Simulated time that passes before each reading; the timestamps sent come from the advanced
     * clock, so they step by exactly this much.
     */
    private static final long SAMPLE_MS = 20;
    /** The buttons that come up with a score. */
    static final int[] RESULT_BUTTONS = {R.id.share, R.id.restart, R.id.achievements, R.id.viewchallenges};
    /**
     * The dialog last printed; getLatestAlertDialog keeps returning the same dialog, so without
     * this it would be printed after every later step.
     */
    private AlertDialog shownDialog;

    @Test
    public void play() throws Exception {
        // Puts the game's log lines, including the stubbed SDK calls, on standard output between
        // the screen lines.
        ShadowLog.stream = System.out;
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered before the activity is built, so that the activity finds
        // one when it starts listening at resume.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<PunchBagActivity> controller =
                Robolectric.buildActivity(PunchBagActivity.class).setup();
        PunchBagActivity activity = controller.get();
        boolean reading = false;
        // Without the play property, Paths.get is handed a null path and throws before any line is
        // played.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
            // A blank line splits to one empty token, so it reaches the tap branch and is skipped
            // there; a line of two or four numbers is taken as a view id.
            String[] xyz = line.trim().split("\\s+");
            if (xyz.length == 3) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SAMPLE_MS));
                // Only listeners registered at this moment get the reading, so readings sent while
                // the activity is not listening are dropped.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos())
                        .setValues(new float[] {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]),
                                Float.parseFloat(xyz[2])})
                        .build());
                reading = true;
                continue;
            }
            // A run of readings prints one summary, when the next other line or the end of the
            // script arrives.
            if (reading) {
                show(activity, "readings");
                reading = false;
            }
            if (!line.isBlank()) {
                // getIdentifier gives 0 for a name that has no such id.
                tap(activity, activity.findViewById(
                        activity.getResources().getIdentifier(line.trim(), "id", activity.getPackageName())));
                show(activity, "tap " + line.trim());
            }
        }
        if (reading) {
            show(activity, "readings");
        }
        // Pausing and then stopping is what leaving the app does, so the last line shows the
        // screen the player would come back to.
        controller.pause().stop();
        show(activity, "left the game");
    }

    /** A finger's touch, down and up, at the middle of the view, delivered to the window. */
    private static void tap(PunchBagActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the centre: a view at (0, 100) that is 200 by 80 is tapped at
        // (100, 140).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent through the activity's window, so the tap takes a finger's whole touch path instead
        // of calling performClick.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A view posts its click on ACTION_UP, so the looper must run before the click takes
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The three LED digits and the indicator, by drawable name, e.g. {@code n5 n0 n3 indikator6}. */
    static String leds(PunchBagActivity activity) {
        StringBuilder names = new StringBuilder();
        for (int id : new int[] {R.id.led1, R.id.led2, R.id.led3, R.id.round}) {
            // The shadow drawable records the resource id it was loaded from, and that id's entry
            // name is what gets printed.
            int drawable = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
            names.append(names.length() == 0 ? "" : " ").append(activity.getResources().getResourceEntryName(drawable));
        }
        return names.toString();
    }

    /**
     * Prints, for example, tap start_button: hit "..." | n0 n0 n0 indikator0 | buttons: share
     * restart, followed by a dialog part only the first time that dialog is seen.
     */
    private void show(PunchBagActivity activity, String after) {
        StringBuilder screen = new StringBuilder(after).append(": hit \"")
                .append(((TextView) activity.findViewById(R.id.hit)).getText()).append("\" | ")
                .append(leds(activity)).append(" | buttons:");
        for (int id : RESULT_BUTTONS) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                screen.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            screen.append(" | dialog \"").append(shadowOf(dialog).getTitle()).append("\": ")
                    .append(shadowOf(dialog).getMessage());
        }
        System.out.println(screen);
    }
}
