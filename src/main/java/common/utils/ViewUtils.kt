/*
 * Gives TextViews a centred outline: zero offsets spread the radius-4 shadow evenly.
 */
package common.utils

import android.widget.TextView

object ViewUtils {
    /** Outlines the text in the given colour with a shadow layer around each glyph. */
    @JvmStatic
    fun setStrokeColor(textView: TextView, color: Int) = textView.setShadowLayer(4f, 0f, 0f, color)
}
