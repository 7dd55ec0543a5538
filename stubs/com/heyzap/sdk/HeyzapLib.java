// Stand-in for the Heyzap social SDK (check-in, achievements, leaderboards, scores), which no registry
// serves: each call only logs itself with its arguments under the tag "HeyzapLib".
package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;

public final class HeyzapLib {
    private static final String TAG = "HeyzapLib";

    private HeyzapLib() {
    }

    public static void load(Context context, boolean showSplash) {
        Log.i(TAG, "load " + showSplash);
    }

    public static void checkin(Context context) {
        Log.i(TAG, "checkin");
    }

    public static void unlockAchievement(Context context, List<String> achievementIds) {
        Log.i(TAG, "unlockAchievement " + achievementIds);
    }

    /**
     * The real SDK sends the score to Heyzap's leaderboards; this one sends nothing anywhere.
     */
    public static void submitScore(Context context, String score, String displayScore, String levelId) {
        Log.i(TAG, "submitScore " + score + " " + displayScore + " " + levelId);
    }

    public static void showAchievements(Context context) {
        Log.i(TAG, "showAchievements");
    }

    public static void showLeaderboards(Context context) {
        Log.i(TAG, "showLeaderboards");
    }
}
