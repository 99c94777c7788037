/*
 * Runs the magnifier screen: a live camera preview with zoom, flash, focus and a magnify overlay,
 * plus a captured-photo view that can be zoomed, saved or shared. onCreate sets up billing, the
 * side menu, the listeners and the focus animator, then loads ads after a delay unless the stored
 * no-ads flag is set. A picture goes from capturePhoto through onPictureTaken into capturedBitmap
 * and switches the layout to the captured view; back or the menu button switches it back. The
 * "noAdPurchased" preference is written by the billing callbacks and read at start-up.
 */
package com.welnotec.magnifier.screen

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import common.data.local.prefs.PreferenceHelper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.facebook.ads.NativeAdLayout
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.welnotec.magnifier.R
import com.welnotec.magnifier.loader.LoaderDialog
import com.welnotec.magnifier.slidingmenu.SlidingMenu
import com.welnotec.magnifier.util.AppInitializer
import com.welnotec.magnifier.util.ImageUtils
import com.welnotec.magnifier.util.TouchImageView
import com.welnotec.magnifier.util.doTask
import com.welnotec.magnifier.util.handlePermission
import com.welnotec.magnifier.util.hide
import com.welnotec.magnifier.util.invisible
import com.welnotec.magnifier.util.show
import com.welnotec.magnifier.util.showInterstitialAd
import com.welnotec.magnifier.util.startLoadAd
import com.welnotec.magnifier.util.startLoadInterstitialAd

class HomeScreen : Activity(), View.OnClickListener, PurchasesUpdatedListener {
    
    /**
     * True from a successful onBitmapReady until onBackPressed restores the live view;
     * onBackPressed and the sliding-menu button both branch on it.
     */
    private var isCaptured = false
    /**
     * Set only in onBitmapReady; saveImage and shareImage read it, so calling them before any
     * capture throws UninitializedPropertyAccessException.
     */
    private lateinit var capturedBitmap: Bitmap
    
    // Animation states
    private var scaleXAnimator: ObjectAnimator? = null
    /**
     * Both animators are built in setupFocusAnimation and started together by showFocusAnimation;
     * the null checks cover any call made before setup.
     */
    private var scaleYAnimator: ObjectAnimator? = null
    
    // Camera states
    private var isFlashOn = false
    /**
     * Flipped by toggleMagnifyMode; false means the magnifier overlay is hidden and the focus
     * button is visible.
     */
    private var isMagnifyMode = false
    /**
     * Stays null until setupZoomSeekBar runs, one second after setupClickListeners. Until then,
     * reattaching it in onZoomChanged or resetting progress on camera toggle changes no camera
     * zoom.
     */
    private var cameraZoomListener: SeekBar.OnSeekBarChangeListener? = null
    /**
     * Kept as a field so that resetZoomBar can detach and reattach it around programmatic progress
     * changes.
     */
    private var magnifyZoomListener: SeekBar.OnSeekBarChangeListener? = null
    /**
     * Set once the ad loads and the bottom bar is moved above it; toggleMagnifyMode then also
     * subtracts the ad container height from the magnifier height.
     */
    private var isBottomAdjusted = false
    
    // Billing
    private lateinit var billingClient: BillingClient
    
    // UI Components
    private var slidingMenu: SlidingMenu? = null
    /**
     * Shown by capturePhoto and dismissed in onBitmapReady, whether or not a bitmap arrives.
     */
    private var captureDialog: LoaderDialog? = null
    
    /**
     * Opaque interstitial handles handed to showInterstitialAd. The back ad is loaded in
     * showExitAd, and the save ad is loaded only after the back ad has loaded.
     */
    private var pendingBackAd: Any? = null
    private var pendingSaveAd: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen)
        
        // Billing must be set up first, because billingClient is lateinit and the sliding-menu
        // callback, the no-ads button and onDestroy all use it.
        setupBilling()
        setupSlidingMenu()
        setupClickListeners()
        setupFocusAnimation()
        
        // Reads the flag saved by an earlier billing check or purchase; the async billing
        // connection may update it later through updateAdVisibility.
        if (!PreferenceHelper.getBoolean(this, "noAdPurchased")) {
            loadAdsDelayed()
        }
        
        AppInitializer.init(this)
        requestCameraPermission()
    }

    private fun setupSlidingMenu() {
        // The trailing lambda runs when the menu's no-ads entry is chosen. It closes the menu
        // before starting the purchase flow.
        slidingMenu = SlidingMenu(this, showRateUs = true, showPrivacy = true, showNoAds = true) {
            slidingMenu?.controller?.close(true)
            purchaseNoAds()
        }
    }

    private fun loadAdsDelayed() {
        val handler = Handler()
        // Loading starts after 1000 ms. Both the loaded and failed callbacks call showExitAd, so
        // the interstitials load whatever happens to the inline ad.
        handler.postDelayed({
            startLoadAd(
                activity = this,
                frameAdContainer = findViewById<FrameLayout>(R.id.frameLayoutAdContainer),
                nativeAdContainer = findViewById<NativeAdLayout>(R.id.nativeAdLayoutAdContainer),
                onAdLoaded = { view ->
                    isBottomAdjusted = true
                    (findViewById<RelativeLayout>(R.id.relativeLayoutBottom)?.layoutParams as RelativeLayout.LayoutParams).apply {
                        // The bottom bar is anchored above the ad container, and passing 0 to
                        // ALIGN_PARENT_BOTTOM removes that rule so the two rules do not conflict.
                        addRule(RelativeLayout.ABOVE, findViewById<FrameLayout>(R.id.frameLayoutMainAdContainer).id)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                        findViewById<RelativeLayout>(R.id.relativeLayoutBottom)?.layoutParams = this
                    }
                    
                    findViewById<ImageView>(R.id.imageViewMagnifier)?.post {
                        (findViewById<ImageView>(R.id.imageViewMagnifier)?.layoutParams as RelativeLayout.LayoutParams).apply {
                            // Height is the display height minus the ad view and bottom bar
                            // heights, for example 1920 − (150 + 200) = 1570 px.
                            height = ImageUtils.getDisplaySize(this@HomeScreen).y - 
                                    (view.height + (findViewById<RelativeLayout>(R.id.relativeLayoutBottom)?.height ?: 0))
                            findViewById<ImageView>(R.id.imageViewMagnifier)?.layoutParams = this
                        }
                    }
                    
                    showExitAd()
                },
                onAdFailed = { showExitAd() }
            )
            handler.removeCallbacksAndMessages(null)
        }, 1000)
    }

    private fun showExitAd() {
        // The back ad is registered with onAdClosed finishing the activity, which is how
        // onBackPressed leaves the screen after the ad.
        startLoadInterstitialAd(
            activity = this,
            onAdLoaded = { ad -> 
                pendingBackAd = ad
                // Pre-load save ad too
                startLoadInterstitialAd(this, onAdLoaded = { pendingSaveAd = it })
            },
            onAdClosed = { finish() }
        )
    }

    private fun closeCamera() {
        findViewById<CameraView>(R.id.cameraView)?.close()
    }

    private fun saveImage() {
        val dialog = LoaderDialog(this, getString(R.string.saving_text))
        dialog.show()
        
        // Saving runs through doTask; the callback's value is treated as a success flag.
        doTask({
            ImageUtils.saveToGallery(this, capturedBitmap)
        }, { success ->
            if (success) {
                Toast.makeText(this, R.string.image_saved_success_text, Toast.LENGTH_LONG).show()
                // The save button is hidden after a successful save and shown again by the next
                // capture.
                hide(findViewById<ImageView>(R.id.imageViewSave))
            } else {
                Toast.makeText(this, R.string.image_saved_error_text, Toast.LENGTH_LONG).show()
            }
            if (dialog.isShowing) dialog.dismiss()
            
            // A new save ad is requested only when showInterstitialAd returns true for the pending
            // one.
            if (showInterstitialAd(this, pendingSaveAd)) {
                // Pre-load next
                startLoadInterstitialAd(this, onAdLoaded = { pendingSaveAd = it })
            }
        })
    }

    private fun setupZoomSeekBar() {
        findViewById<SeekBar>(R.id.seekBarCameraZoom)?.max = 100
        cameraZoomListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress 0..100 to CameraView zoom 0.0..1.0; for example, 35 gives 0.35.
                val zoom = progress.toFloat() / 100
                try {
                    findViewById<CameraView>(R.id.cameraView)?.zoom = zoom
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        findViewById<SeekBar>(R.id.seekBarCameraZoom)?.setOnSeekBarChangeListener(cameraZoomListener)
    }

    private fun setupMagnifyZoom() {
        // Copies the image view's zoom back into the seek bar. The listener is detached first, so
        // setting progress does not call setZoom again and loop. For example, currentZoom 3.7
        // truncates to 3 and becomes progress 2.
        val resetZoomBar = {
            findViewById<SeekBar>(R.id.seekBarMagnifyZoom)?.setOnSeekBarChangeListener(null)
            findViewById<SeekBar>(R.id.seekBarMagnifyZoom)?.progress = 
                findViewById<TouchImageView>(R.id.touchImageView).currentZoom.toInt() - 1
            findViewById<SeekBar>(R.id.seekBarMagnifyZoom)?.setOnSeekBarChangeListener(magnifyZoomListener)
        }
        
        magnifyZoomListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The zoom listener is cleared while setting zoom, so resetZoomBar does not
                // rewrite the bar's progress during the user's drag.
                findViewById<TouchImageView>(R.id.touchImageView).setOnZoomListener(null)
                // Progress 0..5 maps to zoom 1x..6x, matching maxZoom 6 set below.
                findViewById<TouchImageView>(R.id.touchImageView).zoom = progress.toFloat() + 1
                findViewById<TouchImageView>(R.id.touchImageView).setOnZoomListener(resetZoomBar)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        
        findViewById<TouchImageView>(R.id.touchImageView).maxZoom = 6F
        findViewById<SeekBar>(R.id.seekBarMagnifyZoom)?.max = 5
        findViewById<SeekBar>(R.id.seekBarMagnifyZoom)?.setOnSeekBarChangeListener(magnifyZoomListener)
        findViewById<TouchImageView>(R.id.touchImageView).setOnZoomListener(resetZoomBar)
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.imageViewNoAds)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewFocus)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewCapture)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewFlash)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewMagnifyMode)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewSlidingMenu)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewToggleCamera)?.setOnClickListener(this)
        
        // Seek bar setup is deferred by 1000 ms, so cameraZoomListener stays null until then.
        val handler = Handler()
        handler.postDelayed({ 
            setupZoomSeekBar()
            handler.removeCallbacksAndMessages(null)
        }, 1000)

        // A tap triggers autofocus, which fires onAutoFocusStart and so plays the focus-ring
        // animation; a pinch changes the camera zoom and reports it through onZoomChanged.
        findViewById<CameraView>(R.id.cameraView)?.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
        findViewById<CameraView>(R.id.cameraView)?.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        findViewById<CameraView>(R.id.cameraView)?.addCameraListener(object : CameraListener() {
            override fun onAutoFocusStart(point: PointF) {
                super.onAutoFocusStart(point)
                showFocusAnimation(true)
            }

            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                // The bitmap is decoded asynchronously; the capture dialog is dismissed first, so
                // a null bitmap still clears it and leaves the live view as it was.
                result.toBitmap(object : BitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        if (captureDialog?.isShowing == true) {
                            captureDialog?.dismiss()
                        }
                        if (bitmap != null) {
                            capturedBitmap = bitmap
                            isCaptured = true
                            // Resetting the magnify bar to 0 runs magnifyZoomListener, which sets
                            // the image zoom to 1x before the new bitmap is shown.
                            findViewById<SeekBar>(R.id.seekBarMagnifyZoom)?.progress = 0
                            findViewById<TouchImageView>(R.id.touchImageView)?.setImageBitmap(capturedBitmap)
                            hide(findViewById<RelativeLayout>(R.id.relativeLayoutCapturedMenu))
                            show(findViewById<TouchImageView>(R.id.touchImageView))
                            invisible(findViewById<LinearLayout>(R.id.linearLayoutLive))
                            show(findViewById<ImageView>(R.id.imageViewSave))
                            show(findViewById<LinearLayout>(R.id.linearLayoutCaptured))
                            // The menu button becomes a back button; onClick routes it to
                            // onBackPressed while isCaptured is true.
                            findViewById<ImageView>(R.id.imageViewSlidingMenu)?.setImageResource(R.drawable.back_icon_selector)
                        }
                    }
                })
            }

            override fun onZoomChanged(newValue: Float, bounds: FloatArray, fingers: Array<PointF>?) {
                super.onZoomChanged(newValue, bounds, fingers)
                // The listener is detached so that mirroring a pinch zoom into the bar does not
                // set the camera zoom again. For example, newValue 0.42 becomes progress 42.
                findViewById<SeekBar>(R.id.seekBarCameraZoom)?.setOnSeekBarChangeListener(null)
                findViewById<SeekBar>(R.id.seekBarCameraZoom)?.progress = (newValue * 100).toInt()
                findViewById<SeekBar>(R.id.seekBarCameraZoom)?.setOnSeekBarChangeListener(cameraZoomListener)
            }
        })
        
        findViewById<ImageView>(R.id.imageViewSave)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imageViewShare)?.setOnClickListener(this)
        // Called last, after the touch image view's listeners are in place.
        setupMagnifyZoom()
    }

    private fun shareImage() {
        val dialog = LoaderDialog(this, getString(R.string.sharing_text))
        dialog.show()
        
        doTask({
            // A null URI skips the share chooser, but the dialog is still dismissed.
            ImageUtils.createShareUri(this, capturedBitmap)
        }, { shareUri ->
            if (shareUri != null) {
                val intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // Grants the receiving app read access to the content URI placed in
                    // EXTRA_STREAM.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, shareUri)
                    putExtra(Intent.EXTRA_TEXT, "")
                }
                startActivity(Intent.createChooser(intent, getString(R.string.send_text)))
            }
            if (dialog.isShowing) dialog.dismiss()
        })
    }

    private fun setupBilling() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
            
        // The connection is asynchronous; ad visibility is refreshed only when setup reports OK. A
        // disconnect is not retried here.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    updateAdVisibility()
                }
            }
        })
    }
    
    private fun purchaseNoAds() {
        // When the client is not ready, the request does nothing and shows no message.
        if (billingClient.isReady) {
            val skuList = ArrayList<String>()
            skuList.add("magnifier.no.ads")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billingClient.querySkuDetailsAsync(params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(billingResult: BillingResult,
                                                    skuDetailsList: List<SkuDetails>?) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (skuDetails in skuDetailsList) {
                                // The billing flow is launched only for the entry whose SKU
                                // matches the requested one.
                                if (skuDetails.sku == "magnifier.no.ads") {
                                    val billingFlowParams = BillingFlowParams
                                        .newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build()
                                    billingClient.launchBillingFlow(this@HomeScreen, billingFlowParams)
                                }
                            }

                        }
                    }
                })
        }
    }
    
    /**
     * isFlashOn flips only when isFlashChanged is set. That happens when camera options are not
     * available yet, or when the requested mode was applied. An unsupported mode shows a toast and
     * leaves the state unchanged.
     */
    private fun toggleFlash() {
        // Stays false when the flash mode is unsupported, so isFlashOn and the icon stay as they
        // were.
        var isFlashChanged = false
        if (isFlashOn) {
            // Without camera options, only the state flips; the camera flash and the icon are left
            // as they are.
            if (findViewById<CameraView>(R.id.cameraView)?.cameraOptions == null) {
                isFlashChanged = true
            } else {
                val flashOption = findViewById<CameraView>(R.id.cameraView)?.cameraOptions?.supports(Flash.OFF)
                if (flashOption == null) {
                    Toast.makeText(this, getString(R.string.flash_not_supported_text), Toast.LENGTH_LONG).show()
                } else {
                    if (flashOption) {
                        findViewById<CameraView>(R.id.cameraView)?.flash = Flash.OFF
                        findViewById<ImageView>(R.id.imageViewFlash)?.setImageResource(R.drawable.flash_icon_selector)
                        isFlashChanged = true
                    } else {
                        Toast.makeText(this, getString(R.string.flash_not_supported_text), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            if (findViewById<CameraView>(R.id.cameraView)?.cameraOptions == null) {
                isFlashChanged = true
            } else {
                val flashOption = findViewById<CameraView>(R.id.cameraView)?.cameraOptions?.supports(Flash.TORCH)
                if (flashOption == null) {
                    Toast.makeText(this, getString(R.string.flash_not_supported_text), Toast.LENGTH_LONG).show()
                } else {
                    if (flashOption) {
                        findViewById<CameraView>(R.id.cameraView)?.flash = Flash.TORCH
                        findViewById<ImageView>(R.id.imageViewFlash)?.setImageResource(R.drawable.flash_on_icon_selector)
                        isFlashChanged = true
                    } else {
                        Toast.makeText(this, getString(R.string.flash_not_supported_text), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        
        if (isFlashChanged) {
            isFlashOn = !isFlashOn
        }
    }
    
    private fun toggleMagnifyMode() {
        // Turning the mode off restores the focus button and hides the overlay; no height is
        // recalculated.
        if (isMagnifyMode) {
            findViewById<ImageView>(R.id.imageViewMagnifyMode)?.setImageResource(R.drawable.magnify_mode_icon_selector)
            show(findViewById<ImageView>(R.id.imageViewFocus))
            hide(findViewById<ImageView>(R.id.imageViewMagnifier))
        } else {
            findViewById<ImageView>(R.id.imageViewMagnifyMode)?.setImageResource(R.drawable.magnify_mode_on_icon_selector)
            invisible(findViewById<ImageView>(R.id.imageViewFocus))
            show(findViewById<ImageView>(R.id.imageViewMagnifier))
            
            // Posted so the current heights of the ad container and bottom bar are measured before
            // the overlay is sized.
            findViewById<ImageView>(R.id.imageViewMagnifier)?.post {
                if (isBottomAdjusted) {
                    (findViewById<ImageView>(R.id.imageViewMagnifier)?.layoutParams as RelativeLayout.LayoutParams)
                        .apply {
                            // With the ad shown, the overlay fills the space above the ad and the
                            // bar, for example 1920 − 150 − 200 = 1570 px; otherwise only the bar
                            // is subtracted.
                            height = ImageUtils.getDisplaySize(this@HomeScreen).y - 
                                    (findViewById<FrameLayout>(R.id.frameLayoutMainAdContainer)?.height ?: 0) - 
                                    (findViewById<RelativeLayout>(R.id.relativeLayoutBottom)?.height ?: 0)
                            findViewById<ImageView>(R.id.imageViewMagnifier)?.layoutParams = this
                        }
                } else {
                    (findViewById<ImageView>(R.id.imageViewMagnifier)?.layoutParams as RelativeLayout.LayoutParams)
                        .apply {
                            height = ImageUtils.getDisplaySize(this@HomeScreen).y - 
                                    (findViewById<RelativeLayout>(R.id.relativeLayoutBottom)?.height ?: 0)
                            findViewById<ImageView>(R.id.imageViewMagnifier)?.layoutParams = this
                        }
                }
            }
        }
        
        // Flipped after the branch, so the branch above acts on the mode as it was before the
        // click.
        isMagnifyMode = !isMagnifyMode
    }
    
    private fun capturePhoto() {
        // A new dialog replaces any earlier reference; the camera listener's onBitmapReady
        // dismisses it.
        captureDialog = LoaderDialog(this, getString(R.string.capturing_text))
        captureDialog?.show()
        findViewById<CameraView>(R.id.cameraView)?.takePicture()
    }
    
    private fun updateAdVisibility() {
        // A non-empty list of any in-app purchases counts as no-ads. The result is stored in the
        // preference, and both the toolbar button and the menu entry are updated.
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchasesResult.purchasesList != null && purchasesResult.purchasesList.size > 0) {
            PreferenceHelper.putBoolean(this, "noAdPurchased", true)
            hide(findViewById<ImageView>(R.id.imageViewNoAds))
            slidingMenu?.showAds = false
        } else {
            PreferenceHelper.putBoolean(this, "noAdPurchased", false)
            show(findViewById<ImageView>(R.id.imageViewNoAds))
            slidingMenu?.showAds = true
        }
    }
    
    private fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            // Called only while the permission is missing; no result callback is passed.
            handlePermission(this, arrayOf(Manifest.permission.CAMERA))
        }
    }
    
    private fun showFocusAnimation(isTouch: Boolean) {
        // The focus button has no tap point, so it asks for autofocus at the view centre, for
        // example (540, 960) in a 1080×1920 view. A tap has already started autofocus through the
        // gesture mapping.
        if (!isTouch) {
            findViewById<CameraView>(R.id.cameraView)?.startAutoFocus(
                (findViewById<CameraView>(R.id.cameraView)?.width?.toFloat() ?: 0F) / 2,
                (findViewById<CameraView>(R.id.cameraView)?.height?.toFloat() ?: 0F) / 2)
        }
        
        show(findViewById<ImageView>(R.id.imageViewFocusRing))
        
        scaleXAnimator?.start()
        scaleYAnimator?.start()
    }

    private fun setupFocusAnimation() {
        // The focus ring grows from 1x to 1.3x on each axis over 1000 ms at a constant rate.
        scaleXAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageViewFocusRing), "scaleX", 1f, 1.3f)
        scaleYAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageViewFocusRing), "scaleY", 1f, 1.3f)
        
        scaleXAnimator?.duration = 1000
        scaleXAnimator?.interpolator = LinearInterpolator()
        // Only the X animator hides the ring at the end; both animators share the same duration,
        // so they finish together.
        scaleXAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                hide(findViewById<ImageView>(R.id.imageViewFocusRing))
            }
        })
        
        scaleYAnimator?.duration = 1000
        scaleYAnimator?.interpolator = LinearInterpolator()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        // Only the first purchase is examined, and it must be the no-ads SKU in the PURCHASED
        // state; pending or other results are ignored.
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size > 0 &&
            purchases[0].sku == "magnifier.no.ads" && purchases[0].purchaseState == Purchase.PurchaseState.PURCHASED) {
            val purchase = purchases[0]
            // Already acknowledged purchases skip the acknowledgement call.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgeListener)
            }
            PreferenceHelper.putBoolean(this, "noAdPurchased", true)
            // Recreating runs onCreate again, which now reads the true flag and skips
            // loadAdsDelayed.
            recreate()
        }
    }

    override fun onBackPressed() {
        // Priority order: close an open menu first, then leave the captured view, then show the
        // back ad, and only then do the default back action.
        if (slidingMenu?.controller?.isOpen == true) {
            slidingMenu?.controller?.close(true)
            return
        }
        
        when {
            isCaptured -> {
                show(findViewById<RelativeLayout>(R.id.relativeLayoutCapturedMenu))
                hide(findViewById<TouchImageView>(R.id.touchImageView))
                // The view's scale is reset to 1, and the live controls are shown again.
                findViewById<TouchImageView>(R.id.touchImageView)?.scaleX = 1F
                findViewById<TouchImageView>(R.id.touchImageView)?.scaleY = 1F
                invisible(findViewById<LinearLayout>(R.id.linearLayoutCaptured))
                show(findViewById<LinearLayout>(R.id.linearLayoutLive))
                isCaptured = false
                findViewById<ImageView>(R.id.imageViewSlidingMenu)?.setImageResource(R.drawable.sliding_menu_icon_selector)
            }
            // If the back ad is shown, the activity finishes later through the onAdClosed set in
            // showExitAd; if not, the default back action runs now.
            !showInterstitialAd(this, pendingBackAd) -> super.onBackPressed()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imageViewCapture -> capturePhoto()
            R.id.imageViewFlash -> toggleFlash()
            R.id.imageViewFocus -> showFocusAnimation(false)
            R.id.imageViewMagnifyMode -> toggleMagnifyMode()
            R.id.imageViewNoAds -> purchaseNoAds()
            R.id.imageViewSave -> {
                // Storage permission is requested on each save tap; saveImage runs only when the
                // callback reports success.
                handlePermission(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { isSuccess ->
                    if (isSuccess) {
                        saveImage()
                    } else {
                        Toast.makeText(this@HomeScreen, R.string.permission_denied_text, Toast.LENGTH_LONG).show()
                    }
                }
            }
            R.id.imageViewShare -> shareImage()
            R.id.imageViewSlidingMenu -> {
                // While a capture is shown, this button acts as back, matching the back icon set
                // in onBitmapReady.
                if (isCaptured) {
                    onBackPressed()
                } else {
                    slidingMenu?.toggle()
                }
            }
            R.id.imageViewToggleCamera -> {
                // Switching cameras turns the flash off and resets its icon and camera zoom.
                // Setting progress runs cameraZoomListener when one is attached.
                findViewById<CameraView>(R.id.cameraView)?.flash = Flash.OFF
                isFlashOn = false
                findViewById<ImageView>(R.id.imageViewFlash)?.setImageResource(R.drawable.flash_icon_selector)
                findViewById<CameraView>(R.id.cameraView)?.toggleFacing()
                findViewById<SeekBar>(R.id.seekBarCameraZoom)?.progress = 0
            }
        }
    }

    /**
     * Acknowledgement results are not inspected; the no-ads flag is stored in onPurchasesUpdated
     * without waiting for this response.
     */
    private object AcknowledgeListener : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        }
    }

    override fun onDestroy() {
        // The camera is closed again here even though onPause already closed it, and the billing
        // connection opened in setupBilling is ended.
        closeCamera()
        billingClient.endConnection()
        super.onDestroy()
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The camera opens in each onResume and closes in onPause, so it is open only while the
        // screen is in the foreground.
        findViewById<CameraView>(R.id.cameraView)?.open()
    }
}
