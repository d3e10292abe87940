/*
 * Drives the launcher as a user would and reads the intent it records, since Robolectric does not
 * open the next screen. The hour field is left empty, so it must come out as 0. Two minutes and
 * five seconds give (0 × 60 + 2) × 60 + 5 = 125 s, which is checked as 125000 ms.
 */
package com.meldatro.apps.timetimer.ui.main.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.meldatro.apps.timetimer.AppTest;
import com.meldatro.apps.timetimer.R;
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity;

import model.TimerInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void startOpensTheTimerScreenWithTheEnteredTimeAndEmptyFieldsAsZero() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.minuteEdit)).setText("2");
        ((EditText) main.findViewById(R.id.secondEdit)).setText("5");
        main.findViewById(R.id.startButton).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeTimerActivity.class.getName(), started.getComponent().getClassName());
        TimerInfo info = started.getParcelableExtra("TIMER_INFO", TimerInfo.class);
        assertEquals(0, info.getHour());
        assertEquals(125_000L, info.getRemainingTime());
        // The colour comes from the timer_default resource.
        assertEquals(main.getColor(R.color.timer_default), info.getColor());
    }
}
