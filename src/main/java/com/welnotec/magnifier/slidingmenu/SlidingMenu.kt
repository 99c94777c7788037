/*
 * Builds a menu panel 70% of the screen wide inside a full-screen dimming scrim, adds the scrim on
 * top of the activity's content frame, and moves the panel with translationX. toggle and
 * Controller.close both go through slide, which records the open state at once but hides the scrim
 * only after a closing slide ends. Items are TextViews stacked in the panel in the order they are
 * created, and showAds can show or hide the no-ads item later.
 */
package com.welnotec.magnifier.slidingmenu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.welnotec.magnifier.R

// A menu panel that slides in from the left over the activity's content
class SlidingMenu(activity: Activity, showRateUs: Boolean, showPrivacy: Boolean, showNoAds: Boolean, onNoAdsClick: () -> Unit) {
    val controller = Controller()
    var showAds = showNoAds
        set(value) {
            field = value
            noAdsItem.visibility = if (value) View.VISIBLE else View.GONE
        }
    /**
     * 70% of the screen width in pixels, e.g. 756 for a 1080 px screen; the closed panel sits
     * exactly that far to the left, fully off screen.
     */
    private val panelWidth = activity.resources.displayMetrics.widthPixels * 0.7F
    private val panel = LinearLayout(activity)
    // Dims the screen behind the open panel; a tap on it closes the menu
    private val scrim = FrameLayout(activity)
    private val noAdsItem: TextView
    private var opened = false

    init {
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        fun item(text: Int, shown: Boolean, action: () -> Unit) = TextView(activity).apply {
            setText(text)
            textSize = 20F
            setTextColor(Color.BLACK)
            setPadding(padding, padding, padding, padding)
            visibility = if (shown) View.VISIBLE else View.GONE
            setOnClickListener { action() }
            panel.addView(this)
        }
        fun view(address: String) = try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
        } catch (e: ActivityNotFoundException) {
        }
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        // A clickable panel takes taps itself, so a tap on the menu does not fall through to the
        // scrim and close it.
        panel.isClickable = true
        panel.translationX = -panelWidth
        item(R.string.rate_us_text, showRateUs) { view("market://details?id=" + activity.packageName) }
        item(R.string.privacy_text, showPrivacy) { view(activity.getString(R.string.privacy_policy_url)) }
        noAdsItem = item(R.string.no_ads_text, showNoAds, onNoAdsClick)
        scrim.setBackgroundColor(0x66000000)
        scrim.visibility = View.GONE
        scrim.elevation = 100F
        scrim.setOnClickListener { controller.close(true) }
        scrim.addView(panel, FrameLayout.LayoutParams(panelWidth.toInt(), FrameLayout.LayoutParams.MATCH_PARENT))
        activity.findViewById<FrameLayout>(android.R.id.content)?.addView(scrim)
    }

    fun toggle() = slide(!opened, true)

    private fun slide(open: Boolean, animate: Boolean) {
        opened = open
        // The scrim is made visible at the start of every slide so the panel can be seen while it
        // moves; end leaves it visible only after an opening slide.
        val end = Runnable { scrim.visibility = if (open) View.VISIBLE else View.GONE }
        val x = if (open) 0F else -panelWidth
        scrim.visibility = View.VISIBLE
        // Cancelling also drops the earlier slide's end action, so an open that follows a close is
        // not hidden when the old slide would have finished.
        panel.animate().cancel()
        if (animate) {
            panel.animate().translationX(x).setDuration(250).withEndAction(end)
        } else {
            panel.translationX = x
            end.run()
        }
    }

    /**
     * Lets other code read the open state and close the menu without reaching slide or opened.
     */
    inner class Controller {
        val isOpen get() = opened

        fun close(animate: Boolean) = slide(false, animate)
    }
}
