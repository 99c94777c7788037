// Stand-in for the permissions-wrapper library's request: request() reports all granted, or asks the system for the missing ones and reports the first as denied.
package lolodev.permissionswrapper.wrapper

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import lolodev.permissionswrapper.callback.PermissionCallback

class PermissionWrapper(private val context: Context) {
    private var permissions = emptyArray<String>()
    private var callback: PermissionCallback? = null

    fun withPermissions(permissions: Array<String>) = apply { this.permissions = permissions }
    fun withCallback(callback: PermissionCallback) = apply { this.callback = callback }
    fun build() = this

    fun request() {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) { callback?.onPermissionsGranted(); return }
        (context as? Activity)?.let { ActivityCompat.requestPermissions(it, missing.toTypedArray(), 17) }
        callback?.onPermissionDenied(missing[0])
    }

    companion object { fun with(context: Context) = PermissionWrapper(context) }
}
