/*
 * Reads and writes boolean flags in a private SharedPreferences file named after the package. A
 * missing key reads as false, and writes go to disk in the background through apply.
 */
package common.data.local.prefs

import android.content.Context

// Keeps the app's boolean flags in its SharedPreferences
object PreferenceHelper {
    private fun prefs(context: Context) = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String) = prefs(context).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
}
