// Stand-in for the permissions-wrapper library's result listener (obfuscated name kept): b() when all are granted, a(permission) when one is denied.
package lolodev.permissionswrapper.c

interface a {
    fun b()
    fun a(permission: String)
}
