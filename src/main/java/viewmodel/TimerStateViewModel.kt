/*
 * Holds the timer's live state as LiveData in a plain class that Koin keeps alive, not in a
 * lifecycle ViewModel. timerState starts at 0 and isFinished at false. remainTime and endTime hold
 * null until they are first set.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * The timer's state shared by TimeTimerService and the timer screen (a Koin single).
 * timerState: 0 stopped, 1 paused, 2 running. The setters run on the main thread.
 */
class TimerStateViewModel {
    val timerState = MutableLiveData(0)
    val remainTime = MutableLiveData<Long>()
    val endTime = MutableLiveData<Long>()
    val isFinished = MutableLiveData(false)

    fun setTimerState(state: Int) {
        timerState.value = state
    }

    fun setRemainTime(time: Long) {
        remainTime.value = time
    }

    fun setEndTime(time: Long) {
        endTime.value = time
    }

    fun setFinished(finished: Boolean) {
        isFinished.value = finished
    }
}
