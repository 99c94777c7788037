// Stand-in for CameraView's gestures (com.otaliastudios.cameraview.gesture): the gestures and actions the app maps.
package com.otaliastudios.cameraview.gesture

/**
 * Fewer values than CameraView's Gesture and GestureAction.
 */
enum class Gesture { TAP, PINCH }
enum class GestureAction { AUTO_FOCUS, ZOOM }
