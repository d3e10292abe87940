/*
 * Thin preference helpers over PreferenceUtils, plus colour and density arithmetic.
 */
package common.utils

import android.content.Context
import androidx.core.graphics.ColorUtils

class Utils {
    companion object {
        fun getPrefBoolean(context: Context, key: String, default: Boolean) =
            PreferenceUtils.getBoolean(context, key, default)

        /**
         * apply writes to disk asynchronously, but a read right after it already sees the new
         * value in memory.
         */
        fun setPrefBoolean(context: Context, key: String, value: Boolean) =
            PreferenceUtils.preferences(context).edit().putBoolean(key, value).apply()

        fun getPrefInt(context: Context, key: String, default: Int) =
            PreferenceUtils.preferences(context).getInt(key, default)

        /** A colour is dark when its luminance is under one half. */
        fun isDarkColor(color: Int) = ColorUtils.calculateLuminance(color) < 0.5

        /**
         * Adding 0.5 rounds half up for positive sizes: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
         */
        fun dpToPx(context: Context, dp: Float) = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
