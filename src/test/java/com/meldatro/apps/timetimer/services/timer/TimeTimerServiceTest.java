/*
 * Checks the timer service through what Android would see: the shared state, notification 1 and
 * the service's foreground status. Each test starts the service with a START intent and waits in
 * real time for the state to reach 2, running. It then feeds further intents to the same service
 * with rising start ids. Notification actions are tapped for real: the broadcast goes through
 * TimeTimerBroadCastReceiver, and the intent that the receiver starts is handed to the service.
 * The sub text carries the remaining time as mm:ss, with a minus sign once the time is up.
 */
package com.meldatro.apps.timetimer.services.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;

import com.meldatro.apps.timetimer.AppTest;
import com.meldatro.apps.timetimer.R;
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity;

import common.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import model.TimerInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import viewmodel.TimerStateViewModel;

public class TimeTimerServiceTest extends AppTest {
    private static final int COLOR = 0xFF1565C0;

    /**
     * Notification id 1, or null when nothing is posted under it.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String subText() {
        Notification notification = notification();
        // Null stands for no notification, so waitFor can poll before the first one appears.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    private TimeTimerService service;

    /**
     * Leaves the started service in the field for tap and for the later onStartCommand calls.
     */
    private TimerStateViewModel startRunning(TimerInfo info) throws Exception {
        TimerStateViewModel state = sharedState();
        service = startService(serviceIntent("START", info));
        waitFor(() -> state.getTimerState().getValue() == 2);
        return state;
    }

    /** Taps a notification action: its broadcast reaches the receiver, whose intent goes to the running service. */
    private Intent tap(PendingIntent action) throws Exception {
        action.send();
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric records the started service without delivering it, so the intent is passed
        // to the running service by hand.
        service.onStartCommand(intent, 0, 2);
        // a real main looper runs the ticks the timer thread posted before the action at once
        Thread.sleep(20);
        idle();
        return intent;
    }

    @Test
    public void startResetsTheTimeAndCountsDownInTheForegroundNotification() throws Exception {
        TimerStateViewModel state = sharedState();
        // A leftover remaining time, so the 3000 checked below shows that START resets it to the
        // timer's own length.
        state.setRemainTime(99_000L);
        service = startService(serviceIntent("START", timer(0, 0, 3, COLOR)));
        waitFor(() -> state.getTimerState().getValue() == 2);
        assertEquals(3000L, (long) state.getRemainTime().getValue());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // The running countdown uses the TIME_TIMER_RUNNING channel and the timer's title.
        assertEquals("TIME_TIMER_RUNNING", foreground.getChannelId());
        assertEquals("Tea", foreground.extras.getString(Notification.EXTRA_TITLE));
        // The count shows seconds as mm:ss, so 3 s goes to 00:02 and then 00:01.
        waitFor(() -> "00:02".equals(subText()));
        waitFor(() -> "00:01".equals(subText()));
    }

    @Test
    public void pauseAndResumeFromTheNotificationStopAndGoOnWithTheCount() throws Exception {
        TimerInfo info = timer(0, 0, 5, COLOR);
        TimerStateViewModel state = startRunning(info);
        waitFor(() -> notification().actions != null);
        assertEquals(app.getString(R.string.notification_pause_action), notification().actions[0].title);
        // tap returns the relayed intent, so the extras that the notification sent can be checked.
        Intent pause = tap(notification().actions[0].actionIntent);
        // The relayed intent still carries the timer, equal field by field to the one that was
        // started.
        assertEquals(info, pause.getParcelableExtra("TIMER_INFO", TimerInfo.class));
        assertEquals(1, (int) state.getTimerState().getValue());
        long paused = state.getRemainTime().getValue();
        // Over 1.2 s of real time, a paused count must not move.
        Thread.sleep(1200);
        idle();
        assertEquals(paused, (long) state.getRemainTime().getValue());
        // Action 0 now offers start, which resumes the count.
        assertEquals(app.getString(R.string.notification_start_action), notification().actions[0].title);

        tap(notification().actions[0].actionIntent);
        assertEquals(2, (int) state.getTimerState().getValue());
        // Resumed means counting again: the value must drop at least 500 ms below where it paused.
        waitFor(() -> state.getRemainTime().getValue() < paused - 500);

        // RESTART while running leaves the timer running.
        service.onStartCommand(serviceIntent("RESTART", info), 0, 3);
        assertEquals(2, (int) state.getTimerState().getValue());

        // a START while running pauses too, and the notification offers resume again
        service.onStartCommand(serviceIntent("START", info), 0, 4);
        waitFor(() -> state.getTimerState().getValue() == 1);
        assertEquals(app.getString(R.string.notification_start_action), notification().actions[0].title);
    }

    @Test
    public void stopResetsTheTimerRemovesTheNotificationAndClosesAVisibleScreen() throws Exception {
        TimerInfo info = timer(0, 0, 5, COLOR);
        TimeTimerActivity visible = openTimer(info, false).get();
        TimerStateViewModel state = startRunning(info);
        // Wait until the count has moved, so that the reset to 5000 below can be seen.
        waitFor(() -> state.getRemainTime().getValue() < 5000);
        service.onStartCommand(serviceIntent("STOP", info), 0, 2);
        assertEquals(0, (int) state.getTimerState().getValue());
        assertEquals(5000L, (long) state.getRemainTime().getValue());
        assertNull(notification());
        // The service stops itself, and the visible screen is finished along with it.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(visible.isFinishing());
    }

    @Test
    public void stopLeavesAStoppedScreenAlone() throws Exception {
        TimerInfo info = timer(0, 0, 5, COLOR);
        ActivityController<TimeTimerActivity> screen = openTimer(info, false);
        startRunning(info);
        // Pausing and stopping the screen takes it out of view before STOP arrives.
        screen.pause().stop();
        service.onStartCommand(serviceIntent("STOP", info), 0, 2);
        // Only a visible screen is closed, so this one stays open.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void timeUpRingsAndVibratesAndCountsOnBelowZeroOnTheFinishChannel() throws Exception {
        // The sound URI is registered with ShadowMediaPlayer as a 1000 ms clip with no preparation
        // delay, so a player can be created and started from it.
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player the service creates, so the first one can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // commit writes synchronously, so the service reads the chosen sound at once.
        PreferenceUtils.INSTANCE.preferences(app).edit().putString("ALARM_SOUND_URI", sound.toString()).commit();
        // Gives the ring stream a nonzero volume before the time is up.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        startRunning(timer(0, 0, 1, COLOR));
        // A 1 s timer: the sub text passes 00:00 and reaches -00:01, so the count goes on below
        // zero.
        waitFor(() -> "-00:01".equals(subText()));
        assertEquals("TIME_TIMER_FINISH", notification().getChannelId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(sound, players.get(0).getSourceUri());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern starts at once, then runs 500 ms on and 1000 ms off. Repeat index 0 loops
        // the whole pattern until it is cancelled.
        assertArrayEquals(new long[]{0, 500, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void timeUpDoesNotVibrateWithVibrationOff() throws Exception {
        PreferenceUtils.INSTANCE.preferences(app).edit().putBoolean("IS_VIBRATE", false).commit();
        TimerStateViewModel state = startRunning(timer(0, 0, 1, COLOR));
        // With IS_VIBRATE false the finish still happens, as isFinished shows, but the vibrator
        // stays idle.
        waitFor(() -> state.isFinished().getValue());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void backgroundLeavesTheForegroundAndForegroundReturnsOnlyWhileRunning() throws Exception {
        TimerInfo info = timer(0, 0, 5, COLOR);
        startRunning(info);
        service.onStartCommand(serviceIntent("MOVE_TO_BACKGROUND", info), 0, 2);
        // MOVE_TO_BACKGROUND takes the service out of the foreground, and MOVE_TO_FOREGROUND puts
        // it back while the timer runs.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStartCommand(serviceIntent("MOVE_TO_FOREGROUND", info), 0, 3);
        assertFalse(shadowOf(service).isForegroundStopped());

        // After PAUSE, the same pair of intents leaves the service out of the foreground.
        service.onStartCommand(serviceIntent("PAUSE", info), 0, 4);
        service.onStartCommand(serviceIntent("MOVE_TO_BACKGROUND", info), 0, 5);
        service.onStartCommand(serviceIntent("MOVE_TO_FOREGROUND", info), 0, 6);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tappingTheNotificationOpensTheTimerScreenAndAnUntitledTimerShowsTheAppName() throws Exception {
        TimerInfo info = new TimerInfo(null, 0, 0, 5, COLOR);
        startRunning(info);
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // A null title falls back to the app_name string.
        assertEquals(app.getString(R.string.app_name), foreground.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the timer screen marked with TIME_TIMER and carrying the
        // same timer.
        Intent opened = shadowOf(foreground.contentIntent).getSavedIntent();
        assertEquals(TimeTimerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("TIME_TIMER", false));
        assertEquals(info, opened.getParcelableExtra("TIMER_INFO", TimerInfo.class));
    }
}
