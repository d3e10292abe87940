/*
 * Builds a TimerInfo from three text fields and opens the timer screen with it. The title stays
 * null, and the colour is the timer_default resource. Nothing starts counting here, because the
 * timer screen receives the TimerInfo under TIMER_INFO.
 */
package com.meldatro.apps.timetimer.ui.main.main

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.meldatro.apps.timetimer.R
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity
import model.TimerInfo

/** The launcher: hours, minutes and seconds, and a start button that opens the timer screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.startButton)!!.setOnClickListener { openTimer() }
    }

    private fun openTimer() {
        // Example: an empty hour, minute 2 and second 5 give 0, 2 and 5, which is a remainingTime
        // of 125000 ms.
        val timerInfo = TimerInfo(
            hour = number(R.id.hourEdit),
            minute = number(R.id.minuteEdit),
            second = number(R.id.secondEdit),
            color = ContextCompat.getColor(this, R.color.timer_default)
        )
        startActivity(Intent(this, TimeTimerActivity::class.java).putExtra("TIMER_INFO", timerInfo))
    }

    /** An empty field counts as 0. */
    private fun number(id: Int) = findViewById<EditText>(id)!!.text.toString().toIntOrNull() ?: 0
}
