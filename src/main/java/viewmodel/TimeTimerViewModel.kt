/*
 * Holds what the timer screen observes and passes the screen's visibility on to a running service.
 * timerState and remainingTime are the shared object's own LiveData, not copies, so the screen
 * sees whatever the service posts to them. The other fields start empty and change only through
 * their setters. The screen asks the service to leave or re-enter the foreground only while the
 * state is 2, running.
 */
package viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.meldatro.apps.timetimer.services.timer.TimeTimerService

/**
 * The timer screen's state. The timer state and remaining time are the shared TimerStateViewModel's,
 * so the service's ticks reach the screen; the rest belongs to the screen.
 */
class TimeTimerViewModel(
    application: Application,
    private val timerStateViewModel: TimerStateViewModel
) : AndroidViewModel(application) {
    val timerState = timerStateViewModel.timerState
    val remainingTime = timerStateViewModel.remainTime
    val fullScreen = MutableLiveData<Boolean>()
    val orientation = MutableLiveData<Boolean>()
    val timeTextShow = MutableLiveData<Boolean>()
    val totalTime = MutableLiveData<Long>()
    val startTime = MutableLiveData<Long>()

    /**
     * Writes go to the shared object, so the service sees them too.
     */
    fun setTimerState(state: Int) = timerStateViewModel.setTimerState(state)

    fun setRemainingTime(time: Long) = timerStateViewModel.setRemainTime(time)

    fun setFullScreen(value: Boolean) {
        fullScreen.value = value
    }

    fun setOrientation(value: Boolean) {
        orientation.value = value
    }

    fun changeOrientation(value: Boolean) = setOrientation(value)

    fun setTimeTextShow(value: Boolean) {
        timeTextShow.value = value
    }

    fun changeTimeTextShow(value: Boolean) = setTimeTextShow(value)

    fun setTotalTime(time: Long) {
        totalTime.value = time
    }

    fun setStartTime(time: Long) {
        startTime.value = time
    }

    /** The screen shows the countdown itself: the running service leaves the foreground. */
    fun onActivityResume() = sendWhileRunning("com.meldatro.apps.timetimer.TIME_TIMER_MOVE_TO_BACKGROUND_ACTION")

    /** The screen is left: the running service shows its foreground notification again. */
    fun onActivityPause() = sendWhileRunning("com.meldatro.apps.timetimer.TIME_TIMER_MOVE_TO_FOREGROUND_ACTION")

    private fun sendWhileRunning(action: String) {
        // A null state, 0 or 1 sends nothing: pausing the screen over a paused timer leaves the
        // service as it is.
        if (timerState.value == 2) {
            val app = getApplication<Application>()
            app.startService(Intent(app, TimeTimerService::class.java).setAction(action))
        }
    }
}
