// Stand-in for Facebook Audience Network: a request fills with a blank placeholder ad once AudienceNetworkAds is initialised, else (or with noFill) fails.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

object AudienceNetworkAds {
    var initialized = false
    var noFill = false // test-only: every request fails
    /**
     * Initialised at once, unlike Audience Network, whose initialize works asynchronously.
     */
    fun initialize(context: Context) { initialized = true }
}

// Answers a request on the main thread, after loadAd returns.
private fun answer(loaded: () -> Unit, failed: () -> Unit) {
    val fill = AudienceNetworkAds.initialized && !AudienceNetworkAds.noFill
    Handler(Looper.getMainLooper()).post(if (fill) loaded else failed)
}

interface Ad

class AdError

// The builder is also the config it builds.
class AdLoadConfig<L : Any> {
    internal var listener: L? = null
    fun withAdListener(listener: L) = apply { this.listener = listener }
    fun build() = this
}

interface NativeAdListener {
    fun onAdClicked(ad: Ad)
    fun onAdLoaded(ad: Ad)
    fun onMediaDownloaded(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onLoggingImpression(ad: Ad)
}

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

class NativeAdLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class AdOptionsView(context: Context, ad: NativeBannerAd, layout: NativeAdLayout) : FrameLayout(context)

class NativeBannerAd(context: Context, placementId: String) : Ad {
    private var config = AdLoadConfig<NativeAdListener>()
    private var clickable: List<View?> = emptyList()
    /**
     * Fixed texts, unlike Audience Network, where they come from the loaded ad.
     */
    val advertiserName = "Placeholder ad"
    val adSocialContext = "Sample"
    val sponsoredTranslation = "Sponsored"
    val adCallToAction = "Open"
    fun hasCallToAction() = true
    fun buildLoadAdConfig() = AdLoadConfig<NativeAdListener>()
    fun loadAd(config: AdLoadConfig<NativeAdListener>) {
        this.config = config
        // onMediaDownloaded and onLoggingImpression are never called here, unlike Audience
        // Network.
        answer({ config.listener?.onAdLoaded(this) }) { config.listener?.onError(this, AdError()) }
    }
    // Clicks on the registered views are reported as ad clicks.
    fun registerViewForInteraction(view: View, mediaView: MediaView, clickableViews: MutableList<View?>) {
        unregisterView()
        clickable = clickableViews.toList()
        clickable.forEach { it?.setOnClickListener { config.listener?.onAdClicked(this) } }
    }
    fun unregisterView() = clickable.forEach { it?.setOnClickListener(null) }
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set
    /**
     * Always false, unlike Audience Network, where a loaded ad becomes invalidated once it
     * expires.
     */
    val isAdInvalidated = false
    fun buildLoadAdConfig() = AdLoadConfig<InterstitialAdListener>()
    fun loadAd(config: AdLoadConfig<InterstitialAdListener>) {
        listener = config.listener
        answer({ isAdLoaded = true; listener?.onAdLoaded(this) }) { listener?.onError(this, AdError()) }
    }
    // Shown and dismissed at once, as if the user closed it.
    fun show() {
        if (!isAdLoaded) return
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        listener?.onInterstitialDismissed(this)
    }
}
