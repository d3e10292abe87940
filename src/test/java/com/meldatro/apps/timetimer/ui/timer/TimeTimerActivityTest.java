/*
 * Checks the timer screen through its binding, the shared state and what it records starting. Each
 * test opens the screen as AppTest does, then drives it by clicks, back presses, lifecycle steps
 * or writes to the shared TimerStateViewModel, which the screen observes. Service requests are
 * read back as the recorded intents' actions, shortened by nextServiceAction. Dialogs are taken as
 * the latest MaterialDialog, and their buttons are clicked by WhichButton. Preferences are
 * committed before the screen opens, since the screen reads them while it is created.
 */
package com.meldatro.apps.timetimer.ui.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.meldatro.apps.timetimer.AppTest;
import com.meldatro.apps.timetimer.R;
import com.meldatro.apps.timetimer.broadcastreceiver.TimeTimerBroadCastReceiver;
import com.meldatro.apps.timetimer.ui.main.main.MainActivity;

import common.utils.PreferenceUtils;

import databinding.ActivityTimeTimerBinding;

import java.util.List;

import model.TimerInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import viewmodel.TimerStateViewModel;

public class TimeTimerActivityTest extends AppTest {
    private static final int DARK = 0xFF1565C0;
    private static final int LIGHT = 0xFFFFEB3B;
    /**
     * 0 h 1 min 5 s is 65 s, so the progress bar's maximum is 65000 ms.
     */
    private static final TimerInfo TIMER = timer(0, 1, 5, DARK);

    /**
     * Casts the screen's binding so the test can reach its views.
     */
    private static ActivityTimeTimerBinding binding(TimeTimerActivity activity) {
        return (ActivityTimeTimerBinding) activity.getBinding();
    }

    private void setPref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceUtils.INSTANCE.preferences(app).edit();
        if (value instanceof Integer) {
            // Integers are stored as ints and everything else as booleans, so any other type would
            // fail the Boolean cast.
            editor.putInt(key, (Integer) value);
        } else {
            editor.putBoolean(key, (Boolean) value);
        }
        // commit writes synchronously, so the write is finished before the screen opens.
        editor.commit();
    }

    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Example: an action ending in TIME_TIMER_STOP_ACTION becomes STOP_ACTION. The result is
        // null when no further service start is recorded.
        return intent == null ? null : intent.getAction().replace("com.meldatro.apps.timetimer.TIME_TIMER_", "");
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static View button(Dialog dialog, WhichButton which) {
        return DialogActionExtKt.getActionButton((MaterialDialog) dialog, which);
    }

    @Test
    public void openingPaintsTheTimerColourShowsItsTimeAndAsksForNotifications() {
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        ActivityTimeTimerBinding binding = binding(activity);
        // The timer colour tints the background at alpha 0.3 and also tints the progress bar,
        // whose maximum is the whole 65000 ms.
        assertEquals(DARK, ((ColorDrawable) binding.backgroundView.getBackground()).getColor());
        assertEquals(0.3f, binding.backgroundView.getAlpha(), 0.001f);
        assertEquals(DARK, binding.progressBar.getProgressTintList().getDefaultColor());
        assertEquals(65_000, binding.progressBar.getMax());
        // Scale 4 thickens the bar vertically; the direction preference in the next test flips it
        // to -4.
        assertEquals(4f, binding.progressBar.getScaleY(), 0f);
        // For the DARK colour, the text is light with a dark outline shadow.
        assertEquals(activity.getColor(R.color.timer_text_light), binding.timeTv.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.timer_text_dark), binding.timeTv.getShadowColor());
        // Keeping the screen on is the default.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Opening the screen also starts the permission screen, which asks for notifications.
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), permission.getComponent().getClassName());
    }

    @Test
    public void aLightColourSwapsTheTextColoursAndPreferencesApplyBeforeTheTimerRuns() {
        setPref("TIMER_DIRECTION", 1);
        setPref("IS_KEEP_SCREEN_ON", false);
        // Only create runs here, so the preferences must already take effect before start and
        // resume.
        ActivityController<TimeTimerActivity> controller = Robolectric.buildActivity(TimeTimerActivity.class,
                new Intent(app, TimeTimerActivity.class).putExtra("TIMER_INFO", timer(1, 2, 3, LIGHT))).create();
        TimeTimerActivity activity = controller.get();
        TextView time = binding(activity).timeTv;
        // 1 h 2 min 3 s is shown with hours, as 01:02:03.
        assertEquals("01:02:03", time.getText().toString());
        // The light colour swaps the roles: dark text with a light shadow.
        assertEquals(activity.getColor(R.color.timer_text_dark), time.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.timer_text_light), time.getShadowColor());
        // TIMER_DIRECTION 1 mirrors the bar with a scale of -4.
        assertEquals(-4f, binding(activity).progressBar.getScaleY(), 0f);
        // IS_KEEP_SCREEN_ON false leaves the keep-on flag clear.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void startPauseSendsStartOrPauseAndTheSharedStateDrivesTheButtonTextAndProgress() {
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        ActivityTimeTimerBinding binding = binding(activity);
        // Drops the services started while the screen opened, so the next recorded start is the
        // click's.
        shadowOf(app).clearStartedServices();
        binding.startPauseButton.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.meldatro.apps.timetimer.TIME_TIMER_START_ACTION", start.getAction());
        // The START intent carries the screen's TimerInfo, equal field by field.
        assertEquals(TIMER, start.getParcelableExtra("TIMER_INFO", TimerInfo.class));

        TimerStateViewModel state = sharedState();
        // Setting the shared state alone, with no service running, selects the button and makes
        // the next click send PAUSE.
        state.setTimerState(2);
        assertTrue(binding.startPauseButton.isSelected());
        binding.startPauseButton.performClick();
        assertEquals("PAUSE_ACTION", nextServiceAction());
        // The bar's progress is the remaining time in ms: 64000 shows as 01:04 and sets progress
        // to 64000 of 65000.
        state.setRemainTime(64_000L);
        assertEquals("01:04", binding.timeTv.getText().toString());
        assertEquals(64_000, binding.progressBar.getProgress());
    }

    @Test
    public void remainingTimeShowsHoursFromOneHourAndASignBelowZero() {
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        TimerStateViewModel state = sharedState();
        // 3725000 ms is 1 h 2 min 5 s and is shown with hours; -5000 ms is shown as -00:05.
        state.setRemainTime(3_725_000L);
        assertEquals("01:02:05", binding(activity).timeTv.getText().toString());
        state.setRemainTime(-5_000L);
        assertEquals("-00:05", binding(activity).timeTv.getText().toString());
        // Paused, 1, deselects the button.
        state.setTimerState(1);
        assertFalse(binding(activity).startPauseButton.isSelected());
    }

    @Test
    public void stopAsksOnlyWhileRunningOrPausedAndTheDialogSendsStop() {
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        shadowOf(app).clearStartedServices();
        View stop = activity.findViewById(R.id.stopButton);
        // While stopped, 0, the stop button opens no dialog.
        stop.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        sharedState().setTimerState(1);
        stop.performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.timer_stop_message), ((TextView) dialog.findViewById(R.id.md_text_message)).getText().toString());
        // Confirming sends STOP to the service.
        button(dialog, WhichButton.POSITIVE).performClick();
        assertEquals("STOP_ACTION", nextServiceAction());
    }

    @Test
    public void exitWhileRunningOffersStopAndExitCancelAndHome() {
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        sharedState().setTimerState(2);
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.exitButton).performClick();
        MaterialDialog dialog = latestDialog();
        // The exit button alone does not close the screen; it waits for the dialog.
        assertFalse(activity.isFinishing());
        assertTrue(DialogActionExtKt.hasActionButton(dialog, WhichButton.NEGATIVE));
        // Neutral starts the home screen, and positive sends STOP and finishes the screen.
        button(dialog, WhichButton.NEUTRAL).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        button(dialog, WhichButton.POSITIVE).performClick();
        assertEquals("STOP_ACTION", nextServiceAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOffersNoHomeWithPictureInPictureOff() {
        // With IS_PIP_MODE false, the back dialog drops the neutral home button but keeps the
        // positive one.
        setPref("IS_PIP_MODE", false);
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        sharedState().setTimerState(1);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(DialogActionExtKt.hasActionButton(latestDialog(), WhichButton.NEUTRAL));
        assertTrue(DialogActionExtKt.hasActionButton(latestDialog(), WhichButton.POSITIVE));
    }

    @Test
    public void fullScreenHidesAndShowsTheControls() {
        ActivityTimeTimerBinding binding = binding(openTimer(TIMER, false).get());
        binding.fullScreenButton.performClick();
        // Each click toggles the controls between gone and visible.
        assertEquals(View.GONE, binding.controlLayout.getVisibility());
        binding.fullScreenButton.performClick();
        assertEquals(View.VISIBLE, binding.controlLayout.getVisibility());
    }

    @Test
    public void rotateSwitchesOrientationAndTheNextScreenOpensInIt() {
        TimeTimerActivity activity = openTimer(TIMER, false).get();
        // The screen starts in orientation 7. Rotating switches it to 6 and saves IS_ORIENTATION
        // as false, and a screen opened next also starts in 6. Rotating again returns to 7.
        assertEquals(7, activity.getRequestedOrientation());
        binding(activity).rotateButton.performClick();
        assertEquals(6, activity.getRequestedOrientation());
        assertFalse(PreferenceUtils.INSTANCE.getBoolean(app, "IS_ORIENTATION", true));
        assertEquals(6, openTimer(TIMER, false).get().getRequestedOrientation());
        binding(activity).rotateButton.performClick();
        assertEquals(7, activity.getRequestedOrientation());
    }

    @Test
    public void timeTextButtonHidesAndShowsTheTimeAndSavesIt() {
        ActivityTimeTimerBinding binding = binding(openTimer(TIMER, false).get());
        binding.timeVisibleButton.performClick();
        assertEquals(View.GONE, binding.timeTv.getVisibility());
        // The choice is saved under IS_TIMER_TIME_SHOW: false when the time is hidden, true when
        // it is shown again.
        assertFalse(PreferenceUtils.INSTANCE.getBoolean(app, "IS_TIMER_TIME_SHOW", true));
        binding.timeVisibleButton.performClick();
        assertEquals(View.VISIBLE, binding.timeTv.getVisibility());
        assertTrue(PreferenceUtils.INSTANCE.getBoolean(app, "IS_TIMER_TIME_SHOW", false));
    }

    private static void assertActions(TimeTimerActivity activity, int mainTitle, String mainAction) {
        // Action 0 is the state-dependent main action and action 1 is stop. The main action's
        // intent targets TimeTimerBroadCastReceiver with the given action.
        List<RemoteAction> actions = activity.buildPictureInPictureParams().getActions();
        assertEquals(activity.getString(mainTitle), actions.get(0).getTitle().toString());
        assertEquals(activity.getString(R.string.stop), actions.get(1).getTitle().toString());
        Intent main = shadowOf(actions.get(0).getActionIntent()).getSavedIntent();
        assertEquals(TimeTimerBroadCastReceiver.class.getName(), main.getComponent().getClassName());
        assertEquals("com.meldatro.apps.timetimer.TIME_TIMER_" + mainAction, main.getAction());
    }

    @Test
    public void leavingWhileRunningEntersPictureInPictureWithActionsThatFollowTheState() {
        ActivityController<TimeTimerActivity> controller = openTimer(TIMER, false);
        TimeTimerActivity activity = controller.get();
        sharedState().setTimerState(2);
        // userLeaving while running, 2, enters picture-in-picture, whose main action pauses the
        // timer.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        assertActions(activity, R.string.pause, "PAUSE_ACTION");

        // In picture-in-picture the time's top padding shrinks to 10 dp, which is 20 px at density
        // 2, and the controls are hidden.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        ActivityTimeTimerBinding binding = binding(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(10 * density), binding.timeTv.getPaddingTop());
        assertEquals(View.GONE, binding.controlLayout.getVisibility());
        sharedState().setTimerState(1);
        // The actions follow the shared state: paused, 1, offers resume with RESUME_ACTION.
        assertActions(activity, R.string.resume, "RESUME_ACTION");

        activity.onPictureInPictureModeChanged(false, new Configuration());
        // Leaving picture-in-picture restores 50 dp of padding and shows the controls again.
        assertEquals(Math.round(50 * density), binding.timeTv.getPaddingTop());
        assertEquals(View.VISIBLE, binding.controlLayout.getVisibility());
    }

    @Test
    public void leavingEntersNoPictureInPictureWhenPausedOrTurnedOff() {
        ActivityController<TimeTimerActivity> paused = openTimer(TIMER, false);
        sharedState().setTimerState(1);
        // When paused, or when IS_PIP_MODE is false, leaving the screen does not enter
        // picture-in-picture.
        paused.userLeaving();
        assertFalse(paused.get().isInPictureInPictureMode());
        setPref("IS_PIP_MODE", false);
        ActivityController<TimeTimerActivity> turnedOff = openTimer(TIMER, false);
        sharedState().setTimerState(2);
        turnedOff.userLeaving();
        assertFalse(turnedOff.get().isInPictureInPictureMode());
    }

    @Test
    public void closingWhileStoppedGoesToMainFromTheNotificationOtherwiseOnlyFinishes() {
        TimeTimerActivity fromNotification = openTimer(TIMER, true).get();
        shadowOf(app).clearNextStartedActivities();
        // Opened from the notification while stopped, back starts MainActivity with the clear-top
        // and single-top flags and then finishes. Those flags reuse an existing main screen
        // instead of stacking a new one.
        fromNotification.getOnBackPressedDispatcher().onBackPressed();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertTrue(fromNotification.isFinishing());

        TimeTimerActivity opened = openTimer(TIMER, false).get();
        shadowOf(app).clearNextStartedActivities();
        opened.getOnBackPressedDispatcher().onBackPressed();
        // Opened without the notification mark, back only finishes the screen and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(opened.isFinishing());
    }

    @Test
    public void theScreenMovesARunningServiceToTheBackgroundWhileItIsShown() {
        ActivityController<TimeTimerActivity> controller = openTimer(TIMER, false);
        shadowOf(app).clearStartedServices();
        // Pausing the screen while stopped sends nothing.
        controller.pause();
        assertNull(nextServiceAction());
        controller.resume();
        sharedState().setTimerState(2);
        controller.pause();
        // While running, leaving the screen asks the service for its foreground notification, and
        // returning asks the service to drop it, as TimeTimerViewModel relays.
        assertEquals("MOVE_TO_FOREGROUND_ACTION", nextServiceAction());
        controller.resume();
        assertEquals("MOVE_TO_BACKGROUND_ACTION", nextServiceAction());
    }
}
