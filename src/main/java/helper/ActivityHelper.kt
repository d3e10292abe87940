/*
 * Holds the last screen passed to init weakly; getCurrentActivity is null before any init or once
 * that screen has been collected.
 */
package helper

import android.app.Activity
import java.lang.ref.WeakReference

/** Remembers the screen that called init last, without keeping it alive. */
class ActivityHelper {
    companion object {
        private var currentActivity: WeakReference<Activity>? = null

        fun init(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        fun getCurrentActivity(): Activity? = currentActivity?.get()
    }
}
