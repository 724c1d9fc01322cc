// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds); not the real library. Does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() { }

    public static void initialize(Context context, String applicationId) { }
}
