/*
 * Loads banner and interstitial ads from AdMob or the Audience Network, with one network falling
 * back to the other, and supplies small helpers for dialogs, permissions, view visibility and
 * background work. The startLoad functions read one preference to decide which network goes first.
 * They pass the caller's callbacks to the second loader only through the first loader's failure
 * callback. Loaded interstitials reach the caller typed as Any and come back through
 * showInterstitialAd, which tells the two ad classes apart by type. The @JvmName functions give
 * Java callers static forms that take the receiver as their first argument.
 */
package com.welnotec.magnifier.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.welnotec.magnifier.R
import common.data.local.prefs.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lolodev.permissionswrapper.callback.PermissionCallback
import lolodev.permissionswrapper.wrapper.PermissionWrapper

fun Context.color(colorRes: Int): Int {
    // colorRes is a color resource id; the result is the resolved ARGB value.
    return ContextCompat.getColor(this, colorRes)
}

// Runs the action in the background and hands its result to the response on the main thread
inline fun <T> doTask(crossinline action: () -> T, crossinline response: (T) -> Unit) {
    // action runs on the IO dispatcher; response runs on the main thread only after the result is
    // awaited.
    GlobalScope.launch(Dispatchers.IO) {
        // crossinline is needed because both lambdas are called inside coroutine bodies. If action
        // throws, await rethrows the exception and response never runs. The launch is in
        // GlobalScope, so it is tied to no screen's lifecycle.
        val deferred = async {
            action()
        }
        withContext(Dispatchers.Main) {
            response(deferred.await())
        }
    }
}

/**
 * Returns an adaptive banner size for the full screen width; the SDK picks the height for that
 * width.
 */
fun Activity.getAdSize(): AdSize {
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density

    val adWidthPixels = outMetrics.widthPixels.toFloat()

    // Converts the screen width to dp, e.g. 1080 px at density 2.625 gives 411 dp, and asks for an
    // adaptive banner of that width in the current orientation.
    val adWidth = (adWidthPixels / density).toInt()
    return AdSize.getCurrentOrientationBannerAdSize(this, adWidth)
}

/**
 * Asks for all the permissions in one PermissionWrapper request; the outcome arrives later through
 * callback, not as a return value.
 */
fun Context.handlePermission(permissions: Array<String>, callback: ((isGranted: Boolean) -> Unit)? = null) {
    val permissionRequest = PermissionWrapper.with(this)
    permissionRequest.withPermissions(permissions)
    permissionRequest.withCallback(object : PermissionCallback {
        override fun onPermissionsGranted() {
            // callback may be null; the request still runs but no result is reported. A denial
            // reports false, and the permission string is not passed on.
            callback?.invoke(true)
        }

        override fun onPermissionDenied(permission: String) {
            callback?.invoke(false)
        }

    })
    permissionRequest.build().request()
}

@JvmName("handlePermissionOf")
fun handlePermission(context: Context, permissions: Array<String>, callback: ((isGranted: Boolean) -> Unit)? = null) = context.handlePermission(permissions, callback)

fun View.hide() {
    visibility = View.GONE
}

/**
 * Null-tolerant form for callers holding a nullable view; a null view is left untouched and the
 * call then yields null.
 */
fun hide(view: View?) = view?.hide()

/**
 * Fills nativeAdLayout with the native_banner_ad layout and binds the ad's texts and click
 * targets; loadFacebookAd calls it once the ad has loaded.
 */
fun Activity.inflateAd(nativeBannerAd: NativeBannerAd, nativeAdLayout: NativeAdLayout) {
    // Unregister last ad
    nativeBannerAd.unregisterView()

    // Add the Ad view into the ad container.
    val inflater = LayoutInflater.from(this)
    // Inflate the Ad view.
    val adView = inflater.inflate(R.layout.native_banner_ad, nativeAdLayout, false)
    // Inflated with attachToRoot false and then added, so adView is the inflated ad layout rather
    // than the container.
    nativeAdLayout.addView(adView)

    // Add the AdOptionsView
    val adChoicesContainer = adView.findViewById<RelativeLayout>(R.id.ad_choices_container)
    // The options view is built against the outer nativeAdLayout, while it is placed inside the
    // inflated row's ad_choices_container.
    val adOptionsView = AdOptionsView(this, nativeBannerAd, nativeAdLayout)
    // Clears the container first so that only one AdOptionsView is shown.
    adChoicesContainer.removeAllViews()
    adChoicesContainer.addView(adOptionsView, 0)

    // Create native UI using the ad metadata.
    val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
    val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
    val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
    // The icon slot is a MediaView because registerViewForInteraction below takes it as the ad's
    // icon view.
    val nativeAdIconView: MediaView = adView.findViewById(R.id.native_icon_view)
    val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

    // Set the Text.
    nativeAdCallToAction.text = nativeBannerAd.adCallToAction
    // INVISIBLE keeps the button's space, so the layout does not shift when the ad has no call to
    // action.
    nativeAdCallToAction.visibility =
        if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
    nativeAdTitle.text = nativeBannerAd.advertiserName
    nativeAdSocialContext.text = nativeBannerAd.adSocialContext
    sponsoredLabel.text = nativeBannerAd.sponsoredTranslation

    // Register the Title and CTA button to listen for clicks.
    val clickableViews: MutableList<View?> = ArrayList()
    clickableViews.add(nativeAdTitle)
    clickableViews.add(nativeAdCallToAction)
    // Passing clickableViews limits the taps that open the ad to the title and the call-to-action
    // button, rather than the whole adView.
    nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews)
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun invisible(view: View?) = view?.invisible()

/**
 * Adds an AdMob adaptive banner to adContainer and starts loading it; onLoaded or onFailed reports
 * the outcome, and either may be null.
 */
fun Activity.loadAdmobAd(
    adContainer: FrameLayout, onLoaded: ((container: View) -> Unit)?,
    onFailed: (() -> Unit)?
) {

    val adView = AdView(this)
    adView.adUnitId = getString(R.string.banner_ad_unit_id)
    // The view is placed in the container before loading; onLoaded gets the container back, not
    // the AdView.
    adContainer.addView(adView)
    val adRequest: AdRequest = AdRequest.Builder().build()
    // The size is set before loadAd runs, since an AdView needs its size before a request.
    adView.adSize = getAdSize()
    // Nothing here removes the AdView from adContainer, so a banner that failed stays as an empty
    // child while the fallback loads elsewhere.
    adView.adListener = object : AdListener() {
        override fun onAdLoaded() {
            onLoaded?.invoke(adContainer)
            super.onAdLoaded()
        }

        // onFailed takes no arguments, so the error code goes only to super.
        override fun onAdFailedToLoad(errorCode: Int) {
            onFailed?.invoke()
            super.onAdFailedToLoad(errorCode)
        }
    }
    adView.loadAd(adRequest)

}

/**
 * Creates and loads an AdMob interstitial without showing it; the loaded object is handed to
 * onLoaded so it can later be passed to showInterstitialAd.
 */
fun Activity.loadAdmobInterstitialAd(
    onLoaded: ((ad: Any) -> Unit)?,
    onFailed: (() -> Unit)?,
    onClosed: (() -> Unit)?
) {
    // This is the AdMob interstitial; the unqualified InterstitialAd in this file is the Facebook
    // class.
    val interstitialAd = com.google.android.gms.ads.InterstitialAd(this)
    interstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
    val adRequest = AdRequest.Builder().build()
    interstitialAd.adListener = object : AdListener() {
        override fun onAdLoaded() {
            onLoaded?.invoke(interstitialAd)
            super.onAdLoaded()
        }

        // Here super runs before the caller's callback, the reverse of the two load callbacks;
        // onClosed runs once a shown ad is dismissed.
        override fun onAdClosed() {
            super.onAdClosed()
            onClosed?.invoke()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            onFailed?.invoke()
            super.onAdFailedToLoad(errorCode)
        }
    }
    interstitialAd.loadAd(adRequest)

}

/**
 * Loads an Audience Network native banner and, once it arrives, lays it into adContainer through
 * inflateAd.
 */
fun Activity.loadFacebookAd(
    adContainer: NativeAdLayout,
    onLoaded: ((container: View) -> Unit)?,
    onFailed: (() -> Unit)?
) {
    val nativeBannerAd = NativeBannerAd(
        this,
        getString(R.string.native_banner_placement_id)
    )
    // The listener is attached through a load config built from the same ad. Only onAdLoaded and
    // onError reach the caller; the click, media and impression events are ignored.
    val adLoadConfig = nativeBannerAd.buildLoadAdConfig().withAdListener(object : NativeAdListener {
        override fun onAdClicked(ad: Ad) {
        }

        override fun onAdLoaded(ad: Ad) {
            // Ignores load callbacks for any ad instance other than the one created here.
            if (nativeBannerAd !== ad) {
                return
            }
            // The ad is laid out before onLoaded runs, so the caller receives a container that is
            // already filled.
            inflateAd(nativeBannerAd, adContainer)
            onLoaded?.invoke(adContainer)
        }

        override fun onMediaDownloaded(ad: Ad) {
        }

        override fun onError(ad: Ad, adError: AdError) {
            // Any error, a no-fill included, goes to onFailed, and the error detail is dropped.
            onFailed?.invoke()
        }

        override fun onLoggingImpression(ad: Ad) {
        }

    })
    nativeBannerAd.loadAd(adLoadConfig.build())

}

fun Activity.loadFacebookInterstitialAd(
    onLoaded: ((ad: Any) -> Unit)?,
    onFailed: (() -> Unit)?,
    onDismissed: (() -> Unit)?
) {
    // The unqualified InterstitialAd is the Audience Network class, the type that
    // showInterstitialAd checks first.
    val interstitialAd = InterstitialAd(this, getString(R.string.interstitial_placement_id))
    val loadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(object : InterstitialAdListener {
        // onDismissed runs when the shown ad is closed; the displayed, click and impression events
        // are ignored.
        override fun onInterstitialDismissed(ad: Ad?) {
            onDismissed?.invoke()
        }

        override fun onAdClicked(ad: Ad?) {
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            onFailed?.invoke()
        }

        override fun onAdLoaded(ad: Ad?) {
            // The ad object itself is passed on so it can later be given to showInterstitialAd.
            onLoaded?.invoke(interstitialAd)
        }

        override fun onInterstitialDisplayed(ad: Ad?) {
        }

        override fun onLoggingImpression(ad: Ad?) {
        }
    })
    interstitialAd.loadAd(loadAdConfig.build())

}

/**
 * Builds an AlertDialog from optional parts. Every parameter has a null or default value, so
 * callers name only the parts they need.
 */
fun Context.makeSimpleDialog(title: String? = null, titleRes: Int? = null, message: String? = null, positiveText: String? = null, positiveAction: (() -> Unit)? = null,
                             negativeText: String? = null, negativeAction: (() -> Unit)? = null, neutralText: String? = null, neutralAction: (() -> Unit)? = null,
                             positiveColor: Int? = null, negativeColor: Int? = null, neutralColor: Int? = null, theme: Int? = R.style.AlertDialogLight,
                             cancelable: Boolean = true, icon: Int? = null, show: Boolean = false): AlertDialog {
    // theme defaults to AlertDialogLight; passing null explicitly uses the builder's default theme
    // instead.
    val mDialog = (if (theme != null) AlertDialog.Builder(this, theme) else AlertDialog.Builder(this)).create()
    mDialog.setCancelable(cancelable)
    // Each part is applied only when it is non-null, so anything not given keeps AlertDialog's
    // default.
    icon?.let { mDialog.setIcon(it) }
    title?.let { mDialog.setTitle(it) }
    // titleRes is applied after title, so when both are given the resource title wins.
    titleRes?.let { mDialog.setTitle(it) }
    message?.let { mDialog.setMessage(message) }
    // A button exists only when its text is given, and its action may be null. AlertDialog
    // dismisses the dialog after any of these buttons is clicked, which the neutral-button test
    // relies on.
    positiveText?.let {
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, it) { _, _ ->
            positiveAction?.invoke()
        }
    }
    negativeText?.let {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, it) { _, _ ->
            negativeAction?.invoke()
        }
    }
    neutralText?.let {
        mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, it) { _, _ ->
            neutralAction?.invoke()
        }
    }
    // Dialog buttons only exist once the mDialog is shown, so colors are applied here. The color
    // arguments are resource ids resolved through color().
    mDialog.setOnShowListener {
        positiveColor?.let {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color(it))
        }
        negativeColor?.let {
            mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color(it))
        }
        neutralColor?.let {
            mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color(it))
        }
    }
    // With show false, the built mDialog is returned unshown for the caller to show.
    if (show) mDialog.show()
    return mDialog
}

fun View.show() {
    visibility = View.VISIBLE
}

fun show(view: View?) = view?.show()

/**
 * Accepts either network's interstitial as Any. Returns false for null, for any other type, or for
 * an ad not yet ready to show, so the caller can go on without waiting.
 */
fun Activity.showInterstitialAd(ad: Any?): Boolean {
    (ad as? InterstitialAd)?.let {
        // A loaded Facebook interstitial can still be invalidated, so both flags are checked
        // before show().
        if (it.isAdLoaded && !it.isAdInvalidated) {
            it.show()
            return true
        }
    }
    (ad as? com.google.android.gms.ads.InterstitialAd)?.let {
        if (it.isLoaded) {
            it.show()
            return true
        }
    }
    return false
}

@JvmName("showInterstitialAdOf")
fun showInterstitialAd(activity: Activity, ad: Any?) = activity.showInterstitialAd(ad)

fun Activity.startLoadAd(adContainerAdmob: FrameLayout, adContainerFacebook: NativeAdLayout, onLoaded: ((container: View) -> Unit)? = null,
                         onFailed: (() -> Unit)? = null) {
    // When the "isFirstPriorityFB" check is true, the Facebook native banner is tried first and
    // AdMob only after it fails; otherwise the order is reversed. Both networks share onLoaded, so
    // the caller's onFailed fires only when the second network also fails.
    if(PreferenceHelper.getBoolean(this, "isFirstPriorityFB")) {
        loadFacebookAd(adContainerFacebook, onLoaded, onFailed = {
            loadAdmobAd(adContainerAdmob, onLoaded, onFailed)
        })
    } else {
        // With the flag unset, getBoolean gives false and AdMob goes first. An AdMob failure runs
        // loadFacebookAd with the caller's callbacks, and the caller's onFailed runs once, only if
        // that load also errors.
        loadAdmobAd(adContainerAdmob, onLoaded, onFailed = {
            loadFacebookAd(adContainerFacebook, onLoaded, onFailed)
        })
    }
}

@JvmName("startLoadAdOf")
fun startLoadAd(activity: Activity, frameAdContainer: FrameLayout, nativeAdContainer: NativeAdLayout, onAdLoaded: ((container: View) -> Unit)? = null,
                onAdFailed: (() -> Unit)? = null) = activity.startLoadAd(frameAdContainer, nativeAdContainer, onAdLoaded, onAdFailed)

fun Activity.startLoadInterstitialAd(onLoaded: ((ad: Any) -> Unit)? = null, onFailed: (() -> Unit)? = null,
                                     onDismissed: (() -> Unit)? = null) {
    // Same fallback order as startLoadAd. onDismissed is handed to both loaders, so it fires for
    // whichever network's ad is shown and closed.
    if(PreferenceHelper.getBoolean(this, "isFirstPriorityFB")) {
        // Audience Network first: its failure starts the AdMob interstitial, which receives all
        // three of the caller's callbacks.
        loadFacebookInterstitialAd(onLoaded, onFailed = {
            loadAdmobInterstitialAd(onLoaded, onFailed, onDismissed)
        }, onDismissed = onDismissed)
    } else {
        loadAdmobInterstitialAd(onLoaded, onFailed = {
            loadFacebookInterstitialAd(onLoaded, onFailed, onDismissed)
        }, onClosed = onDismissed)
    }
}

fun startLoadInterstitialAd(activity: Activity, onAdLoaded: ((ad: Any) -> Unit)? = null, onAdClosed: (() -> Unit)? = null) =
    activity.startLoadInterstitialAd(onAdLoaded, onDismissed = onAdClosed)
