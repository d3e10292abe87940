/*
 * Carries one timer between screens and the service as a Parcelable. Its fields are written and
 * read back by position in the same order, so a parcelled copy equals the original, which the
 * tests check with assertEquals. remainingTime works in Long: 1 h 2 min 3 s is (60 + 2) × 60 + 3 =
 * 3723 s, or 3,723,000 ms.
 */
package model

import android.os.Parcel
import android.os.Parcelable

/**
 * One timer: its title (null shows the app name), its length as hour, minute and second, and its
 * colour. The screen hands it to TimeTimerService in the TIMER_INFO extra.
 */
data class TimerInfo(
    val title: String? = null,
    val hour: Int = 0,
    val minute: Int = 0,
    val second: Int = 0,
    val color: Int = 0
) : Parcelable {

    /** The timer's full length in milliseconds. */
    val remainingTime: Long
        get() = ((hour * 60L + minute) * 60L + second) * 1000L

    /**
     * createFromParcel reads in exactly this order, so adding or moving a field means changing
     * both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(hour)
        dest.writeInt(minute)
        dest.writeInt(second)
        dest.writeInt(color)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimerInfo> {
            override fun createFromParcel(source: Parcel) =
                TimerInfo(source.readString(), source.readInt(), source.readInt(), source.readInt(), source.readInt())

            override fun newArray(size: Int) = arrayOfNulls<TimerInfo>(size)
        }
    }
}
