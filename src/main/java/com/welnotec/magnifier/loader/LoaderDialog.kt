/*
 * A dialog with no title that shows a spinner beside a message in one horizontal row. It is built
 * entirely in code, and a tap outside it does not close it.
 */
package com.welnotec.magnifier.loader

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

// Shows a spinner and a message while a capture, save or share runs
class LoaderDialog(context: Context, message: String) : Dialog(context) {
    init {
        // 16 dp in pixels, e.g. 40 at density 2.5.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        // Android requires window features to be requested before setContentView, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                text = message
                textSize = 18F
                setPadding(padding, 0, 0, 0)
            })
        })
    }
}
