/*
 * Robolectric tests that drive HomeScreen as a user would. Each test launches the screen through
 * its launcher intent, taps views by id and pinches with built motion events. It then checks
 * views, toasts, started activities, saved files and preferences, and several tests read private
 * screen fields by reflection through field(). Ad and billing results are steered by the noFill
 * switches on MobileAds and AudienceNetworkAds and by BillingClient.makePurchasable, and reset
 * clears them after each test. Saves and shares finish in the background, so tests wait for them
 * with waitFor, which alternates short sleeps with runs of the main looper.
 */
package com.welnotec.magnifier

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import com.welnotec.magnifier.loader.LoaderDialog
import com.welnotec.magnifier.screen.HomeScreen
import com.welnotec.magnifier.slidingmenu.SlidingMenu
import com.welnotec.magnifier.util.ImageUtils
import com.welnotec.magnifier.util.TouchImageView
import common.data.local.prefs.PreferenceHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Camera and storage, the two permissions the screen uses; launch grants both unless it is given a
 * shorter list.
 */
val allPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** The app's start: HomeScreen from the manifest's launcher entry, the given permissions granted, run past its 1 s ad delay. */
fun launch(vararg granted: String = allPermissions): ActivityController<HomeScreen> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*granted)
    // The launcher intent's component names the activity class, so the test starts whatever the
    // manifest marks as launcher and casts it to HomeScreen.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<HomeScreen>, intent).setup()
    idle(1000)
    return controller
}

/**
 * Runs every main-looper task due within millis of simulated time; 0 runs only what is due now.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until a background task (doTask) has handed its result back. */
fun waitFor(done: () -> Boolean) {
    // Up to 500 tries 10 ms apart, about 5 s, before failing. Each try also drains the main looper
    // so that a posted response can run.
    repeat(500) { if (done()) return; Thread.sleep(10); idle() }
    throw AssertionError("timed out")
}

/**
 * Fails through !! when the id is not in the screen's layout.
 */
fun <T : View> HomeScreen.view(id: Int) = findViewById<T>(id)!!

fun HomeScreen.click(id: Int) = view<View>(id).performClick()

/**
 * Reads a field by name through reflection; a renamed field makes getDeclaredField throw
 * NoSuchFieldException.
 */
fun HomeScreen.field(name: String): Any? = HomeScreen::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * Depth-first search of the view tree for the first TextView whose text equals text, or null when
 * there is none.
 */
fun View.findText(text: String): View? = if (this is TextView && this.text == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findText(text) } }

/**
 * The drawable resource id recorded by Robolectric, used to tell which icon an ImageView shows.
 */
fun resId(view: ImageView) = shadowOf(view.drawable).createdFromResId

/**
 * Sends one event with one pointer per x value, pointer ids 0, 1 and so on in order, all at y 100.
 */
fun touch(view: View, action: Int, vararg x: Float) {
    val properties = Array(x.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(x.size) { MotionEvent.PointerCoords().apply { this.x = x[it]; y = 100f } }
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/** Two fingers spread (or close) from one distance apart to another. */
fun pinch(view: View, from: Float, to: Float) {
    touch(view, MotionEvent.ACTION_DOWN, 0f)
    // The index shifted into the action marks pointer 1 as the one going down, while pointer 0
    // stays at x 0.
    touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, from)
    // Five moves spread pointer 1 evenly, e.g. from 300 to 900 it steps through 420, 540, 660, 780
    // and 900.
    for (step in 1..5) touch(view, MotionEvent.ACTION_MOVE, 0f, from + (to - from) * step / 5)
    touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, to)
    touch(view, MotionEvent.ACTION_UP, 0f)
}

/**
 * Taps capture and drains the looper once, which leaves the still shown and the captured controls
 * in place.
 */
fun capture(screen: HomeScreen) {
    screen.click(R.id.imageViewCapture)
    idle()
}

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Product id the tests make purchasable; the pending-purchase test also uses it.
     */
    private val noAds = "magnifier.no.ads"

    @After
    fun reset() {
        BillingClient.reset()
        MobileAds.noFill = false
        AudienceNetworkAds.noFill = false
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        val screen = launch().get()
        val root = screen.window.decorView.rootView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        FileOutputStream("target/home_screen.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNotNull(screen.view<CameraView>(R.id.cameraView).cameraOptions)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.linearLayoutLive).visibility)
        // Both ad SDKs are initialized and the billing client is ready by the end of launch.
        assertTrue(MobileAds.initialized && AudienceNetworkAds.initialized)
        assertTrue((screen.field("billingClient") as BillingClient).isReady)
        assertNotNull(screen.window.decorView.findText("Rate us"))
    }

    @Test
    fun startAsksForTheCameraOnly() {
        // With only CAMERA granted, nothing is requested. Then, with both permissions denied, a
        // new screen asks for CAMERA alone and not for storage.
        assertNull(shadowOf(launch(Manifest.permission.CAMERA).get()).lastRequestedPermission)
        RuntimeEnvironment.getApplication().let { shadowOf(it).denyPermissions(*allPermissions) }
        val screen = Robolectric.buildActivity(HomeScreen::class.java).create().get()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(screen).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun cameraZoom() {
        val screen = launch().get()
        val camera = screen.view<CameraView>(R.id.cameraView)
        val bar = screen.view<SeekBar>(R.id.seekBarCameraZoom)
        // Progress maps to camera zoom as progress/100, e.g. 50 gives 0.5, and a pinch writes
        // zoom*100 back into the bar.
        bar.progress = 50
        assertEquals(0.5f, camera.zoom, 0f)
        pinch(camera, 300f, 900f)
        assertNotEquals(0.5f, camera.zoom)
        assertEquals((camera.zoom * 100).toInt(), bar.progress)
    }

    @Test
    fun flash() {
        val screen = launch().get()
        val camera = screen.view<CameraView>(R.id.cameraView)
        val icon = screen.view<ImageView>(R.id.imageViewFlash)
        // Each tap toggles the torch and swaps the icon selector to match.
        screen.click(R.id.imageViewFlash)
        assertEquals(Flash.TORCH, camera.flash)
        assertEquals(R.drawable.flash_on_icon_selector, resId(icon))
        screen.click(R.id.imageViewFlash)
        assertEquals(Flash.OFF, camera.flash)
        assertEquals(R.drawable.flash_icon_selector, resId(icon))
        // The front camera has no torch: the state is kept and a toast says so.
        screen.click(R.id.imageViewToggleCamera)
        screen.click(R.id.imageViewFlash)
        assertEquals(Flash.OFF, camera.flash)
        assertEquals(R.drawable.flash_icon_selector, resId(icon))
        assertEquals("Flash not supported", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.field("isFlashOn") as Boolean)
    }

    @Test
    fun focus() {
        val screen = launch().get()
        val camera = screen.view<CameraView>(R.id.cameraView)
        val ring = screen.view<View>(R.id.imageViewFocusRing)
        val points = mutableListOf<PointF>()
        camera.addCameraListener(object : CameraListener() {
            override fun onAutoFocusStart(point: PointF) { points += point }
        })
        screen.click(R.id.imageViewFocus)
        // The focus button focuses at the centre of the preview and shows the ring, which is gone
        // 1.1 s later.
        assertEquals(PointF(camera.width / 2f, camera.height / 2f), points[0])
        assertEquals(View.VISIBLE, ring.visibility)
        idle(1100)
        assertEquals(View.GONE, ring.visibility)
        // A tap on the preview itself focuses at that point, and touch always puts y at 100.
        touch(camera, MotionEvent.ACTION_DOWN, 40f)
        touch(camera, MotionEvent.ACTION_UP, 40f)
        assertEquals(PointF(40f, 100f), points[1])
        assertEquals(View.VISIBLE, ring.visibility)
    }

    @Test
    fun magnifyMode() {
        val screen = launch().get()
        val magnifier = screen.view<View>(R.id.imageViewMagnifier)
        screen.click(R.id.imageViewMagnifyMode)
        idle()
        // Magnify mode shows the magnifier and hides the focus button, leaving it INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, magnifier.visibility)
        assertEquals(View.INVISIBLE, screen.view<View>(R.id.imageViewFocus).visibility)
        // The magnifier fills the height left above the ad container and the bottom bar, e.g. 1920
        // - 150 - 200 = 1570.
        val above = ImageUtils.getDisplaySize(screen).y - screen.view<View>(R.id.frameLayoutMainAdContainer).height -
            screen.view<View>(R.id.relativeLayoutBottom).height
        assertEquals(above, magnifier.layoutParams.height)
        screen.click(R.id.imageViewMagnifyMode)
        assertEquals(View.GONE, magnifier.visibility)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.imageViewFocus).visibility)
    }

    @Test
    fun captureShowsTheStill() {
        val screen = launch().get()
        screen.click(R.id.imageViewCapture)
        val dialog = ShadowDialog.getLatestDialog()
        // The loader dialog is showing right after the tap and is gone after one looper pass, by
        // which time the still is in the TouchImageView.
        assertTrue(dialog is LoaderDialog && dialog.isShowing)
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.touchImageView).visibility)
        assertNotNull(screen.view<TouchImageView>(R.id.touchImageView).drawable)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.linearLayoutCaptured).visibility)
        assertEquals(View.INVISIBLE, screen.view<View>(R.id.linearLayoutLive).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.relativeLayoutCapturedMenu).visibility)
        assertEquals(R.drawable.back_icon_selector, resId(screen.view(R.id.imageViewSlidingMenu)))
    }

    @Test
    fun magnifyTheStill() {
        val screen = launch().get()
        capture(screen)
        val image = screen.view<TouchImageView>(R.id.touchImageView)
        val bar = screen.view<SeekBar>(R.id.seekBarMagnifyZoom)
        // Progress p sets zoom p + 1, e.g. 2 gives 3 and 5 gives 6. After a pinch, the bar follows
        // as the truncated zoom minus one.
        bar.progress = 2
        assertEquals(3f, image.currentZoom, 0f)
        bar.progress = 5
        assertEquals(6f, image.currentZoom, 0f)
        pinch(image, 800f, 200f)
        assertTrue(image.currentZoom < 6f)
        assertEquals(image.currentZoom.toInt() - 1, bar.progress)
    }

    @Test
    fun backToLive() {
        val screen = launch().get()
        // Both the back key and the menu button, which shows a back icon while a still is up,
        // return to live view without finishing the screen.
        for (back in listOf({ screen.onBackPressed() }, { screen.click(R.id.imageViewSlidingMenu) })) {
            capture(screen)
            back()
            assertEquals(View.VISIBLE, screen.view<View>(R.id.linearLayoutLive).visibility)
            assertEquals(View.VISIBLE, screen.view<View>(R.id.relativeLayoutCapturedMenu).visibility)
            assertEquals(View.GONE, screen.view<View>(R.id.touchImageView).visibility)
            assertEquals(View.INVISIBLE, screen.view<View>(R.id.linearLayoutCaptured).visibility)
            assertEquals(R.drawable.sliding_menu_icon_selector, resId(screen.view(R.id.imageViewSlidingMenu)))
            assertFalse(screen.isFinishing)
        }
    }

    /**
     * The Pictures folder named after the app, where a save lands.
     */
    private val gallery get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magnifier")

    @Test
    fun save() {
        val screen = launch().get()
        // Read before the save so the test can check afterwards that this ad is no longer loaded.
        val saveAd = screen.field("pendingSaveAd") as InterstitialAd
        capture(screen)
        screen.click(R.id.imageViewSave)
        // The save runs in the background, so the test waits for its result toast.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image saved to the gallery", ShadowToast.getTextOfLatestToast())
        // After a successful save the save button is hidden and exactly one decodable image is in
        // the folder.
        assertEquals(View.GONE, screen.view<View>(R.id.imageViewSave).visibility)
        assertNotNull(BitmapFactory.decodeFile(gallery.listFiles()!!.single().path))
        assertFalse(saveAd.isLoaded)
    }

    @Test
    fun saveFailsOrIsRefused() {
        // Without the storage permission, the save is refused with a toast and a storage request,
        // and no folder is created.
        var screen = launch(Manifest.permission.CAMERA).get()
        capture(screen)
        screen.click(R.id.imageViewSave)
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        assertFalse(gallery.exists())
        // A file where the folder should be makes the write fail.
        gallery.parentFile!!.mkdirs()
        gallery.createNewFile()
        screen = launch().get()
        capture(screen)
        screen.click(R.id.imageViewSave)
        // Waits for a toast other than the earlier refusal, since the latest toast is kept across
        // both launches within this test.
        waitFor { ShadowToast.getTextOfLatestToast() != "Permission denied" }
        assertEquals("The image could not be saved", ShadowToast.getTextOfLatestToast())
        // The save button stays visible after a failure, unlike after a success.
        assertEquals(View.VISIBLE, screen.view<View>(R.id.imageViewSave).visibility)
    }

    @Test
    fun share() {
        val screen = launch().get()
        capture(screen)
        screen.click(R.id.imageViewShare)
        // The share also runs in the background. The started activity is a chooser wrapping
        // ACTION_SEND, whose stream URI must open to a decodable image.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertNotNull(screen.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) })
    }

    @Test
    fun switchCamera() {
        val screen = launch().get()
        val camera = screen.view<CameraView>(R.id.cameraView)
        screen.click(R.id.imageViewFlash)
        screen.view<SeekBar>(R.id.seekBarCameraZoom).progress = 40
        screen.click(R.id.imageViewToggleCamera)
        // After switching to the front camera, which has no torch, the flash icon is off and both
        // the zoom and its bar are back at 0.
        assertFalse(camera.cameraOptions!!.supports(Flash.TORCH))
        assertEquals(R.drawable.flash_icon_selector, resId(screen.view(R.id.imageViewFlash)))
        assertEquals(0, screen.view<SeekBar>(R.id.seekBarCameraZoom).progress)
        assertEquals(0f, camera.zoom, 0f)
    }

    @Test
    fun slidingMenu() {
        val screen = launch().get()
        val menu = screen.field("slidingMenu") as SlidingMenu
        screen.click(R.id.imageViewSlidingMenu)
        assertTrue(menu.controller.isOpen)
        screen.click(R.id.imageViewSlidingMenu)
        assertFalse(menu.controller.isOpen)
        screen.click(R.id.imageViewSlidingMenu)
        // Back closes an open menu instead of leaving the screen.
        screen.onBackPressed()
        assertFalse(menu.controller.isOpen)
        assertFalse(screen.isFinishing)
        val root = screen.window.decorView
        root.findText("Rate us")!!.performClick()
        // Rate us opens the market page for the package id, and Privacy opens the
        // privacy_policy_url resource.
        assertEquals(Uri.parse("market://details?id=com.welnotec.magnifier"), shadowOf(screen).nextStartedActivity.data)
        root.findText("Privacy")!!.performClick()
        val privacy = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(screen.getString(R.string.privacy_policy_url), privacy.dataString)
    }

    @Test
    fun noAdsPurchase() {
        val controller = launch()
        var screen = controller.get()
        // Unpaid: the flow is cancelled and nothing changes.
        screen.click(R.id.imageViewNoAds)
        idle()
        assertFalse(PreferenceHelper.getBoolean(screen, "noAdPurchased"))
        assertSame(screen, controller.get())
        // Once the product is purchasable, the menu's No ads item runs the same flow, which stores
        // the flag, acknowledges the purchase and recreates the activity.
        BillingClient.makePurchasable(noAds)
        screen.window.decorView.findText("No ads")!!.performClick()
        idle()
        assertTrue(PreferenceHelper.getBoolean(screen, "noAdPurchased"))
        val held = BillingClient.newBuilder(screen).build().queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        assertTrue(held.single().isAcknowledged)
        // The rebuilt screen loads no ads and hides the No ads controls.
        assertNotSame(screen, controller.get())
        screen = controller.get()
        // Waits 2 s, past the 1 s ad delay, so any ad load would already have run.
        idle(2000)
        assertEquals(0, screen.view<FrameLayout>(R.id.frameLayoutAdContainer).childCount)
        assertEquals(View.GONE, screen.view<View>(R.id.imageViewNoAds).visibility)
        assertEquals(View.GONE, screen.window.decorView.findText("No ads")!!.visibility)
    }

    @Test
    fun pendingOrOtherPurchaseChangesNothing() {
        val controller = launch()
        val screen = controller.get()
        // A pending purchase of the right product and a completed purchase of another product both
        // leave the flag unset and the screen in place.
        screen.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(Purchase(noAds, Purchase.PurchaseState.PENDING)))
        screen.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(Purchase("other", Purchase.PurchaseState.PURCHASED)))
        idle()
        assertFalse(PreferenceHelper.getBoolean(screen, "noAdPurchased"))
        assertSame(screen, controller.get())
    }

    @Test
    fun banner() {
        val screen = launch().get()
        val ad = screen.view<FrameLayout>(R.id.frameLayoutAdContainer)
        // AdMob goes first by default, so the banner is an AdView and the native layout stays
        // empty.
        assertTrue(ad.getChildAt(0) is AdView)
        assertEquals(0, screen.view<NativeAdLayout>(R.id.nativeAdLayoutAdContainer).childCount)
        val bottom = screen.view<View>(R.id.relativeLayoutBottom)
        // rules[ABOVE] holds the anchor view's id, so the bottom bar sits on top of the ad
        // container.
        assertEquals(R.id.frameLayoutMainAdContainer, (bottom.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ABOVE])
        assertEquals(ImageUtils.getDisplaySize(screen).y - ad.height - bottom.height, screen.view<View>(R.id.imageViewMagnifier).layoutParams.height)
        // Both interstitials are loaded during launch and kept in fields.
        assertTrue((screen.field("pendingBackAd") as InterstitialAd).isLoaded)
        assertTrue((screen.field("pendingSaveAd") as InterstitialAd).isLoaded)
    }

    @Test
    fun adOrderAndFallback() {
        // The first flag says the AdMob container's first child has a minimum height above 0, and
        // the second says the native layout has children.
        fun shown(screen: HomeScreen) = listOf(screen.view<FrameLayout>(R.id.frameLayoutAdContainer).getChildAt(0)?.minimumHeight ?: 0 > 0,
            screen.view<NativeAdLayout>(R.id.nativeAdLayoutAdContainer).childCount > 0)
        // AdMob fails with the default order, so the native banner fills instead.
        MobileAds.noFill = true
        assertEquals(listOf(false, true), shown(launch().get()))
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "isFirstPriorityFB", true)
        MobileAds.noFill = false
        var screen = launch().get()
        assertEquals(listOf(false, true), shown(screen))
        // With the Audience Network first and filling, AdMob is never tried, so its container has
        // no child at all.
        assertNull(screen.view<FrameLayout>(R.id.frameLayoutAdContainer).getChildAt(0))
        AudienceNetworkAds.noFill = true
        // The Audience Network fails while it is first, so AdMob fills instead.
        assertEquals(listOf(true, false), shown(launch().get()))
        // Both fail: the bottom bar stays at the bottom.
        MobileAds.noFill = true
        screen = launch().get()
        assertEquals(listOf(false, false), shown(screen))
        val rules = (screen.view<View>(R.id.relativeLayoutBottom).layoutParams as RelativeLayout.LayoutParams).rules
        // 0 means there is no ABOVE rule, and ALIGN_PARENT_BOTTOM keeps the bar at the foot of the
        // screen.
        assertEquals(0, rules[RelativeLayout.ABOVE])
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
    }

    @Test
    fun exitInterstitial() {
        var screen = launch().get()
        val backAd = screen.field("pendingBackAd") as InterstitialAd
        screen.onBackPressed()
        // Back uses up the loaded exit ad and finishes the screen.
        assertFalse(backAd.isLoaded)
        assertTrue(screen.isFinishing)
        MobileAds.noFill = true
        AudienceNetworkAds.noFill = true
        screen = launch().get()
        // When both networks fail, no exit ad is kept, and back still finishes the screen.
        assertNull(screen.field("pendingBackAd"))
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
