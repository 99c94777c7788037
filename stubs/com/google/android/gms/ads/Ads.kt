// Stand-in for Google Mobile Ads (AdMob): a request fills with a blank placeholder ad once MobileAds is initialised, else (or with noFill) fails.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object MobileAds {
    var initialized = false
    var noFill = false // test-only: every request fails
    /**
     * Set at once, unlike AdMob, whose initialization completes asynchronously.
     */
    fun initialize(context: Context) { initialized = true }
}

// Answers a request on the main thread, after loadAd returns.
private fun answer(l: () -> AdListener, loaded: () -> Unit) {
    val fill = MobileAds.initialized && !MobileAds.noFill
    Handler(Looper.getMainLooper()).post { if (fill) { loaded(); l().onAdLoaded() } else l().onAdFailedToLoad(3) }
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

class AdSize {
    companion object { fun getCurrentOrientationBannerAdSize(context: Context, width: Int) = AdSize() }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener = AdListener()
    /**
     * adUnitId and adSize are not checked, unlike AdMob, which throws if they are unset before
     * loadAd.
     */
    fun loadAd(request: AdRequest) = answer({ adListener }) {
        setBackgroundColor(Color.LTGRAY)
        minimumHeight = (50 * resources.displayMetrics.density).toInt()
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener = AdListener()
    var isLoaded = false
        private set
    fun loadAd(request: AdRequest) = answer({ adListener }) { isLoaded = true }
    // Shown and closed at once, as if the user closed it.
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener.onAdClosed()
    }
}
