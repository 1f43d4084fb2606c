package com.GalreNia;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load banners from. It is not rebuilt here: it shows no
 * ad and leaves the ad layout empty.
 */
public class AdLoader {
    public static void load(Context context, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
