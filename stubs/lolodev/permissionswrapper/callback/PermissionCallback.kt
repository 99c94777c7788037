// Stand-in for the permissions-wrapper library's result listener: onPermissionsGranted() when all are granted, onPermissionDenied(permission) when one is denied.
package lolodev.permissionswrapper.callback

interface PermissionCallback {
    fun onPermissionsGranted()
    fun onPermissionDenied(permission: String)
}
