/*
 * Sets up, once per process, the object graph and the notification channels the timer needs. Koin
 * holds one TimerStateViewModel for the whole process and builds each TimeTimerViewModel around
 * it, so the service's updates and the screen read the same LiveData. The channel ids
 * TIME_TIMER_RUNNING and TIME_TIMER_FINISH are the ones the service's notifications are posted on.
 */
package com.meldatro.apps.timetimer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import viewmodel.TimeTimerViewModel
import viewmodel.TimerStateViewModel

/** Starts Koin with the shared timer state and creates the channels the service posts to. */
class TimeTimerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@TimeTimerApplication)
            modules(module {
                single { TimerStateViewModel() }
                viewModel { TimeTimerViewModel(androidApplication(), get()) }
            })
        }
        // Channels exist only from API 26, so on older releases there is nothing to create.
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel("TIME_TIMER_RUNNING", getString(R.string.channel_running), NotificationManager.IMPORTANCE_LOW)
            )
            manager.createNotificationChannel(
                NotificationChannel("TIME_TIMER_FINISH", getString(R.string.channel_finish), NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
}
