/*
 * Draws its drawable through an image matrix that the view manages itself. fit scales the image to
 * fit the view and counts that as zoom 1, scale multiplies the zoom within 1..maxZoom around a
 * focus point, and a one-finger drag translates the image. Every new matrix goes through place,
 * which re-centres or clamps it before it is applied. currentZoom is the only zoom state, and
 * setCurrentZoom notifies the listener only when the value actually changes.
 */
package com.welnotec.magnifier.util

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

// An ImageView whose image zooms by pinch (1..maxZoom) and pans by drag
class TouchImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    /**
     * maxZoom only limits later scale calls; lowering it does not shrink a zoom already applied.
     */
    var maxZoom = 3F
    var currentZoom = 1F
        private set
    var zoom: Float
        get() = currentZoom
        set(value) = scale(value / currentZoom, width / 2F, height / 2F)
    private var zoomListener: (() -> Any?)? = null
    private var lastTouch: PointF? = null
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    // Any? result: the screen's listener is inferred as () -> Unit?
    fun setOnZoomListener(listener: (() -> Any?)?) {
        zoomListener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    /**
     * Every event goes to the scale detector first. Returning true keeps the view receiving the
     * rest of the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {
            // Moves by the finger's offset since the previous event, e.g. going from x 100 to 130
            // shifts the image 30 px right before place clamps it.
            lastTouch?.let { place(Matrix(imageMatrix).apply { postTranslate(event.x - it.x, event.y - it.y) }) }
            lastTouch = PointF(event.x, event.y)
        } else {
            // A second finger or a lift stops the drag, so the image does not jump
            lastTouch = if (event.actionMasked == MotionEvent.ACTION_DOWN) PointF(event.x, event.y) else null
        }
        return true
    }

    // Also runs from ImageView's constructor for android:src, before this class's fields are set
    private fun fit() {
        val image = imageBounds() ?: return
        // Fits the whole image inside the view, e.g. a 2000x1000 image in a 1000x1000 view gives
        // min(0.5, 1.0) = 0.5.
        val fitScale = minOf(width / image.width(), height / image.height())
        place(Matrix().apply { setScale(fitScale, fitScale) })
        setCurrentZoom(1F)
    }

    private fun scale(factor: Float, focusX: Float, focusY: Float) {
        // Clamping before building the matrix means a pinch past a limit leaves the image still,
        // e.g. at zoom 3 with maxZoom 3 a factor of 1.2 gives 3 and a post-scale of 1.
        val newZoom = (currentZoom * factor).coerceIn(1F, maxZoom)
        place(Matrix(imageMatrix).apply { postScale(newZoom / currentZoom, newZoom / currentZoom, focusX, focusY) })
        setCurrentZoom(newZoom)
    }

    private fun setCurrentZoom(newZoom: Float) {
        // Only a real change notifies, so fit while already at zoom 1, or a clamped pinch, stays
        // silent.
        if (newZoom != currentZoom) {
            currentZoom = newZoom
            zoomListener?.invoke()
        }
    }

    // Centres the image on an axis where it is smaller than the view, else keeps the view covered
    private fun place(matrix: Matrix) {
        val image = imageBounds() ?: return
        matrix.mapRect(image)
        matrix.postTranslate(offset(image.left, image.right, width), offset(image.top, image.bottom, height))
        // The matrix takes effect because init set scaleType to MATRIX.
        imageMatrix = matrix
    }

    /**
     * Three cases in a 1000-wide view. An image spanning 100..400 gets (1000-100-400)/2 = 250 and
     * is centred. One at 50..2050 gets -50, which closes the left gap. One at -1500..500 gets 500,
     * which closes the right gap.
     */
    private fun offset(start: Float, end: Float, size: Int) = when {
        end - start <= size -> (size - start - end) / 2
        start > 0 -> -start
        end < size -> size - end
        else -> 0F
    }

    /**
     * Null when there is no drawable, which makes fit and place return without changing anything.
     */
    private fun imageBounds() = drawable?.let { RectF(0F, 0F, it.intrinsicWidth.toFloat(), it.intrinsicHeight.toFloat()) }
}
