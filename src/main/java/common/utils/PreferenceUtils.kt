/*
 * Gives one place to open the default SharedPreferences. Each call looks them up again and reads
 * the key, returning the default when the key is absent.
 */
package common.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** Reads the app's default shared preferences. */
object PreferenceUtils {
    /**
     * The android.preference API is deprecated, so the warning is silenced here.
     */
    @Suppress("DEPRECATION")
    fun preferences(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(context: Context, key: String, default: String): String? = preferences(context).getString(key, default)

    fun getFloat(context: Context, key: String, default: Float) = preferences(context).getFloat(key, default)

    fun getBoolean(context: Context, key: String, default: Boolean) = preferences(context).getBoolean(key, default)
}
