/*
 * Reads and writes string settings in a private SharedPreferences file; set applies
 * asynchronously, and a null value removes the key.
 */
package config

import android.content.Context

/** impostazioni persistenti dell'app, tutte stringhe. */
class AppConfig(context: Context) {
    private val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    operator fun get(key: String): String? = prefs.getString(key, null)

    operator fun set(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = get(key)
}
