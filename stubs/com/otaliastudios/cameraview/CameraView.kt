// Stand-in for the CameraView library: a plain view that plays the camera (opens once CAMERA is granted, focuses, zooms, takes plain pictures).
package com.otaliastudios.cameraview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction

fun interface BitmapCallback {
    fun onBitmapReady(bitmap: Bitmap?)
}

abstract class CameraListener {
    open fun onAutoFocusStart(point: PointF) {}
    open fun onPictureTaken(result: PictureResult) {}
    open fun onZoomChanged(newValue: Float, bounds: FloatArray, fingers: Array<PointF>?) {}
}

class PictureResult(private val w: Int, private val h: Int) {
    /**
     * The bitmap is a grey blank made at once, on the caller's thread, unlike CameraView, which
     * decodes the picture asynchronously.
     */
    fun toBitmap(callback: BitmapCallback) =
        callback.onBitmapReady(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
}

// The back camera has a torch, the front one has none.
class CameraOptions(private val front: Boolean) {
    fun supports(flash: Flash) = flash == Flash.OFF || !front
}

class CameraView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var opened = false
    private var front = false
    private var ev: MotionEvent? = null
    private val listeners = mutableListOf<CameraListener>()
    private val gestures = mutableMapOf<Gesture, GestureAction>()
    val cameraOptions get() = if (opened) CameraOptions(front) else null
    var flash = Flash.OFF
    var zoom = 0f
        set(v) { field = v.coerceIn(0f, 1f) }
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean { startAutoFocus(e.x, e.y); return true }
    })
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom += detector.scaleFactor - 1
            val e = ev ?: return true
            val fingers = Array(e.pointerCount) { PointF(e.getX(it), e.getY(it)) }
            listeners.forEach { it.onZoomChanged(zoom, floatArrayOf(0f, 1f), fingers) }
            return true
        }
    })

    fun open() {
        opened = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        invalidate()
        if (!opened) (context as? Activity)?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 16) }
    }

    fun close() { opened = false; invalidate() }

    // An open camera shows a plain grey preview.
    override fun onDraw(canvas: Canvas) { if (opened) canvas.drawColor(Color.DKGRAY) }

    /**
     * Only flips a flag, so a front camera's options show no torch, while CameraView switches the
     * real camera.
     */
    fun toggleFacing() { front = !front }

    fun addCameraListener(listener: CameraListener) { listeners += listener }

    fun mapGesture(gesture: Gesture, action: GestureAction) { gestures[gesture] = action }

    fun startAutoFocus(x: Float, y: Float) = listeners.forEach { it.onAutoFocusStart(PointF(x, y)) }

    fun takePicture() {
        if (!opened) return
        // A blank picture the size of the view, at least 1 by 1, unlike CameraView, which captures
        // a camera frame.
        val r = PictureResult(maxOf(width, 1), maxOf(height, 1))
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onPictureTaken(r) } }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        ev = event
        if (gestures[Gesture.PINCH] == GestureAction.ZOOM) pinch.onTouchEvent(event)
        if (gestures[Gesture.TAP] == GestureAction.AUTO_FOCUS) taps.onTouchEvent(event)
        return true
    }
}
