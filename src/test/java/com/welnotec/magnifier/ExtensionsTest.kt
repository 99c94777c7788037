/*
 * Robolectric tests of the dialog and interstitial helpers, run against a launched HomeScreen. One
 * builds a dialog with every option set and checks its title, message, icon, button colour,
 * cancelable state and click routing. The other checks that showInterstitialAd refuses everything
 * except a loaded ad.
 */
package com.welnotec.magnifier

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import com.welnotec.magnifier.util.makeSimpleDialog
import com.welnotec.magnifier.util.showInterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    @Test
    fun simpleDialog() {
        val screen = launch().get()
        val ran = mutableListOf<String>()
        val dialog = screen.makeSimpleDialog(title = "Title", titleRes = R.string.app_name, message = "Message",
            positiveText = "Yes", positiveAction = { ran += "yes" }, negativeText = "No", negativeAction = { ran += "no" },
            neutralText = "Later", neutralAction = { ran += "later" }, positiveColor = android.R.color.holo_red_dark,
            cancelable = false, icon = R.drawable.save_icon)
        // The dialog is returned unshown because show was left at its default.
        assertFalse(dialog.isShowing)
        dialog.show()
        idle()
        // The expected title is the app_name text, since both title forms were passed.
        assertEquals("Magnifier", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Message", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(R.drawable.save_icon, shadowOf(dialog.findViewById<ImageView>(android.R.id.icon)!!.drawable).createdFromResId)
        assertEquals(screen.getColor(android.R.color.holo_red_dark), dialog.getButton(DialogInterface.BUTTON_POSITIVE).currentTextColor)
        assertFalse(shadowOf(dialog).isCancelable)
        // Only the neutral action runs, and the click also closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(listOf("later"), ran)
        assertFalse(dialog.isShowing)
        // show = true returns a dialog that is already showing, so its negative button can be
        // clicked at once; only the button that was given exists.
        screen.makeSimpleDialog(negativeText = "No", negativeAction = { ran += "no" }, show = true)
            .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("later", "no"), ran)
    }

    @Test
    fun showInterstitialAdNeedsALoadedAd() {
        val screen = launch().get()
        assertFalse(screen.showInterstitialAd(null))
        assertFalse(screen.showInterstitialAd("ad"))
        // Freshly built ads of both types were never loaded, so both are refused.
        assertFalse(screen.showInterstitialAd(com.google.android.gms.ads.InterstitialAd(screen)))
        assertFalse(screen.showInterstitialAd(com.facebook.ads.InterstitialAd(screen, "id")))
        // The screen's pendingSaveAd, loaded during launch, is the one case that gets shown.
        assertTrue(screen.showInterstitialAd(screen.field("pendingSaveAd")))
    }
}
