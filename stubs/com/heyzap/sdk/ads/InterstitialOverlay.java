// Stand-in for the Heyzap interstitial ad, which no registry serves: displaying it only logs the call
// under the tag "InterstitialOverlay".
package com.heyzap.sdk.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialOverlay {
    private InterstitialOverlay() {
    }

    public static void display(Context context) {
        Log.i("InterstitialOverlay", "display");
    }
}
