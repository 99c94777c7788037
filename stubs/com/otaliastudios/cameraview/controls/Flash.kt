// Stand-in for CameraView's flash control (com.otaliastudios.cameraview.controls): the two modes the app sets.
package com.otaliastudios.cameraview.controls

/**
 * CameraView's Flash also has ON and AUTO.
 */
enum class Flash { OFF, TORCH }
