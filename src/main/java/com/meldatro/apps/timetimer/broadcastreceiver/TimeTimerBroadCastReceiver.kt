/*
 * Relays a tapped notification or picture-in-picture action to TimeTimerService, keeping the
 * action and every extra.
 */
package com.meldatro.apps.timetimer.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.meldatro.apps.timetimer.services.timer.TimeTimerService

/** Hands the notification's and picture-in-picture's actions, with their TIMER_INFO, to TimeTimerService. */
class TimeTimerBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, TimeTimerService::class.java).setAction(intent.action).putExtras(intent)
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a start from the background must be a foreground start, and the service
            // then has to call startForeground soon.
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
