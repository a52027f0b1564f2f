// Stand-in for the ad network's banner manager (the ad network is not rebuilt): shows no ads.
package com.mivorio.dev657132.app837305;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the layout: no ads here. */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the shown banner: no ads here. */
    public static void refreshAd() {
    }
}
