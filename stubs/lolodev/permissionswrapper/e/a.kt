// Stand-in for the permissions-wrapper library's request (obfuscated names kept): g() reports all granted, or asks the system for the missing ones and reports the first as denied.
package lolodev.permissionswrapper.e

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class a(private val context: Context) {
    private var permissions = emptyArray<String>()
    private var listener: lolodev.permissionswrapper.c.a? = null

    fun a(permissions: Array<String>) = apply { this.permissions = permissions }
    fun b(listener: lolodev.permissionswrapper.c.a) = apply { this.listener = listener }
    fun c() = this

    fun g() {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) { listener?.b(); return }
        (context as? Activity)?.let { ActivityCompat.requestPermissions(it, missing.toTypedArray(), 17) }
        listener?.a(missing[0])
    }

    companion object { fun a_2(context: Context) = a(context) }
}
