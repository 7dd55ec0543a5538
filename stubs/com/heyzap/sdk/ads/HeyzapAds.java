// Stand-in for the Heyzap ads SDK, which no registry serves: starting it only logs the call under the
// tag "HeyzapAds".
package com.heyzap.sdk.ads;

import android.content.Context;
import android.util.Log;

public final class HeyzapAds {
    private HeyzapAds() {
    }

    public static void start(Context context) {
        Log.i("HeyzapAds", "start");
    }
}
