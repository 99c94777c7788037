/*
 * Initializes the Mobile Ads and Audience Network SDKs, passing the activity as the context to
 * both.
 */
package com.welnotec.magnifier.util

import android.app.Activity
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds

// Starts the two ad networks when the screen is created
object AppInitializer {
    fun init(activity: Activity) {
        MobileAds.initialize(activity)
        AudienceNetworkAds.initialize(activity)
    }
}
