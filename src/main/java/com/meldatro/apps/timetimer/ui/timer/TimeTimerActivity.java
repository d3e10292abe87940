/*
 * Runs the full-screen countdown screen for one timer and drives it from a view model that tracks
 * the timer state and the remaining time. The timer itself runs elsewhere: the screen sends start,
 * pause and stop actions to TimeTimerService, and picture-in-picture actions go to
 * TimeTimerBroadCastReceiver. Observers on the view model redraw the button, the time text and the
 * progress ring. When PiP is on, the screen rebuilds its PiP actions each time the state or
 * remaining time changes. Several settings are read from and written back to preferences:
 * keep-screen-on, orientation, time-text visibility, timer direction and PiP.
 */
package com.meldatro.apps.timetimer.ui.timer;

import kotlin.Unit;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import base.BaseActivity;

import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.internal.Reflection;

import com.meldatro.apps.timetimer.R;
import com.meldatro.apps.timetimer.broadcastreceiver.TimeTimerBroadCastReceiver;
import com.meldatro.apps.timetimer.services.timer.TimeTimerService;
import com.meldatro.apps.timetimer.ui.main.main.MainActivity;

import common.utils.Utils;
import common.utils.ViewUtils;

import databinding.ActivityTimeTimerBinding;

import helper.ActivityHelper;

import logger.Logger;

import model.TimerInfo;

import viewmodel.TimeTimerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.math.MathKt;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Screen for one running timer, built on BaseActivity with the activity_time_timer layout and
 * TimeTimerViewModel. Timer state 0 is handled as the idle case, where back finishes at once.
 * State 2 is handled as running, so start/pause then sends pause and PiP is allowed. States 1 and
 * 2 both let the stop button ask for confirmation.
 */
public final class TimeTimerActivity extends BaseActivity {
    /**
     * Timer read from the launching intent's TIMER_INFO extra, or null if that extra is missing or
     * of another type. It is attached to every service and broadcast intent this screen sends.
     */
    public TimerInfo timerInfo;
    /**
     * Whether the window is in picture-in-picture now, set only by updatePipMode; while true, each
     * state or time change refreshes the PiP actions.
     */
    public boolean inPipMode;
    /**
     * When true, finishing goes to MainActivity instead of just closing. It is set from the
     * TIME_TIMER extra and forced to true on leaving PiP.
     */
    public boolean isTimeTimerNotification;

    /**
     * Shared by the system back button and onClickExit, and registered in initialize. Any state
     * other than 0, null included, asks the user first.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Logger.Companion.d("onBackPressedCallback");
            Integer state = ((TimeTimerViewModel) TimeTimerActivity.this.getViewModel()).getTimerState().getValue();
            // A null state also shows the dialog, so the screen does not close while the state is
            // still unknown.
            if (state == null || state.intValue() != 0) {
                MaterialDialog dialog = new MaterialDialog(TimeTimerActivity.this, MaterialDialog.getDEFAULT_BEHAVIOR());
                TimeTimerActivity activity = TimeTimerActivity.this;
                dialog.message(R.string.timer_exit_message, null, null);
                // Stop is sent before finishing so the service receives the stop even though this
                // screen is going away; passing null skips the stop confirmation dialog.
                dialog.positiveButton(R.string.timer_stop_and_exit, null, it -> {
                    activity.onClickTimeStop(null);
                    activity.finishTimerActivity();
                    return Unit.INSTANCE;
                });
                // A cancel button that only closes the dialog.
                dialog.negativeButton(android.R.string.cancel, null, null);
                // The go-home choice appears only when the PiP preference is on, defaulting to
                // true, because leaving is what puts the running timer into PiP.
                if (Utils.Companion.getPrefBoolean(activity, "IS_PIP_MODE", true)) {
                    dialog.neutralButton(R.string.go_home, null, it -> {
                        // Starting the home screen is a user-initiated leave, so onUserLeaveHint
                        // runs and may enter picture-in-picture.
                        activity.startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return Unit.INSTANCE;
                    });
                }
                dialog.show();
            } else {
                // State 0 means nothing is running, so the screen closes without asking.
                TimeTimerActivity.this.finishTimerActivity();
            }
        }
    };

    /**
     * Hands the layout and the view model class to BaseActivity, which supplies getBinding() and
     * getViewModel().
     */
    public TimeTimerActivity() {
        super(R.layout.activity_time_timer, Reflection.getOrCreateKotlinClass(TimeTimerViewModel.class));
    }

    /**
     * Only applies the keep-screen-on preference to the window.
     */
    @Override
    public void configure(Bundle savedInstanceState) {
        applyKeepScreenOn();
    }

    /**
     * Reads the launch extras, registers the back handler, attaches the view model observers, then
     * styles and seeds the views. initTimerViews reads timerInfo, so the extra must be parsed
     * first.
     */
    @Override
    public void initialize(Bundle savedInstanceState) {
        ActivityHelper.Companion.init(this);
        Intent intent = getIntent();

        // Without a TIMER_INFO extra, timerInfo keeps its current value.
        if (intent != null && intent.hasExtra("TIMER_INFO")) {
            Intent infoIntent = getIntent();
            TimerInfo info;
            if (infoIntent != null) {
                // API 33 added the typed getParcelableExtra; older releases use the untyped call,
                // and the instanceof check turns an extra of another type into null.
                if (Build.VERSION.SDK_INT >= 33) {
                    Object parcelableExtra = infoIntent.getParcelableExtra("TIMER_INFO", TimerInfo.class);
                    info = parcelableExtra instanceof TimerInfo ? (TimerInfo) parcelableExtra : null;
                } else {
                    Parcelable parcelableExtra = infoIntent.getParcelableExtra("TIMER_INFO");
                    info = parcelableExtra instanceof TimerInfo ? (TimerInfo) parcelableExtra : null;
                }
            } else {
                info = null;
            }
            timerInfo = info;
            Logger.Companion.d("mTimerInfo : " + info);
        }
        intent = this.getIntent();

        // A missing TIME_TIMER extra counts as false, so a normal launch just finishes on exit.
        isTimeTimerNotification = intent != null && intent.hasExtra("TIME_TIMER")
                ? intent.getBooleanExtra("TIME_TIMER", false) : false;
        Logger.Companion.d("isTimeTimerNotification : " + this.isTimeTimerNotification);

        // The callback is tied to this lifecycle, so the dispatcher drops it when the activity is
        // destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, this.backPressedCallback);
        this.initOrientationState();
        this.initStatusBarState();
        this.observeViewModel();
        this.initTimerViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.Companion.d("newConfig.orientation : " + newConfig.orientation);
    }

    /**
     * Only the notification flag is refreshed from the new intent; timerInfo and getIntent() keep
     * the values from the first launch.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.Companion.d("onNewIntent");
        boolean fromNotification = false;
        if (intent != null && intent.hasExtra("TIME_TIMER")) {
            fromNotification = intent.getBooleanExtra("TIME_TIMER", false);
        }

        this.isTimeTimerNotification = fromNotification;
        Logger.Companion.d("isTimeTimerNotification : " + this.isTimeTimerNotification);
    }

    private final void initOrientationState() {
    }

    private final void initStatusBarState() {
    }

    /**
     * Colors the background and progress ring with the timer's color, shows the set time, loads
     * the display preferences into the view model, then calls initTimerUI. For example, a timer of
     * hour 0, minute 5, second 0 first shows "00:05:00". Once the first remaining-time update
     * reaches updateTimeText, the hours are dropped and it shows "05:00".
     */
    private final void initTimerViews() {
        View backgroundView = ((ActivityTimeTimerBinding) this.getBinding()).backgroundView;
        TimerInfo info = this.timerInfo;
        // The same color is used for the background, faded to 30% alpha, and for the full-strength
        // progress tint.
        Integer backgroundColor = info != null ? info.getColor() : null;
        backgroundView.setBackgroundColor(backgroundColor);
        ((ActivityTimeTimerBinding) this.getBinding()).backgroundView.setAlpha(0.3F);
        ProgressBar progressBar = ((ActivityTimeTimerBinding) this.getBinding()).progressBar;
        info = this.timerInfo;
        Integer progressColor = info != null ? info.getColor() : null;
        progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        Utils.Companion utils = Utils.Companion;
        info = this.timerInfo;
        Integer timerColor = info != null ? info.getColor() : null;
        // Text and stroke colors are swapped depending on how dark the timer color is.
        int textColorRes;
        int strokeColorRes;
        // A dark timer color gets light text with a dark stroke, and a light color gets the
        // reverse, so the digits stay readable on the tinted background.
        if (utils.isDarkColor(timerColor)) {
            textColorRes = R.color.timer_text_light;
            strokeColorRes = R.color.timer_text_dark;
        } else {
            textColorRes = R.color.timer_text_dark;
            strokeColorRes = R.color.timer_text_light;
        }

        TimerInfo hourInfo = this.timerInfo;
        Integer hour = hourInfo != null ? Integer.valueOf(hourInfo.getHour()) : null;
        TimerInfo minuteInfo = this.timerInfo;
        Integer minute = minuteInfo != null ? Integer.valueOf(minuteInfo.getMinute()) : null;
        TimerInfo secondInfo = this.timerInfo;
        // Hours, minutes and seconds are each zero-padded to two digits.
        String timeText = String.format("%02d:%02d:%02d",
                Arrays.copyOf(new Object[]{hour, minute, secondInfo != null ? Integer.valueOf(secondInfo.getSecond()) : null}, 3));
        ((ActivityTimeTimerBinding) this.getBinding()).timeTv.setText(timeText);
        ((ActivityTimeTimerBinding) this.getBinding()).timeTv.setTextColor(ContextCompat.getColor(this, textColorRes));
        TextView timeTv = ((ActivityTimeTimerBinding) this.getBinding()).timeTv;
        ViewUtils.setStrokeColor(timeTv, ContextCompat.getColor(this, strokeColorRes));
        // Orientation and time-text visibility default to true when never saved, which means
        // portrait with the time shown. Full screen always starts off, so the controls are
        // visible.
        boolean isOrientation = utils.getPrefBoolean(this, "IS_ORIENTATION", true);
        ((TimeTimerViewModel) this.getViewModel()).setOrientation(isOrientation);
        boolean isTimeTextShown = utils.getPrefBoolean(this, "IS_TIMER_TIME_SHOW", true);
        ((TimeTimerViewModel) this.getViewModel()).setTimeTextShow(isTimeTextShown);
        ((TimeTimerViewModel) this.getViewModel()).setFullScreen(false);
        // Both directions enlarge the ring four times. Any TIMER_DIRECTION other than 0 also flips
        // it vertically with a negative Y scale, so it drains the other way round.
        if (utils.getPrefInt(this, "TIMER_DIRECTION", 0) == 0) {
            ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setScaleX(4.0F);
            ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setScaleY(4.0F);
        } else {
            ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setScaleX(4.0F);
            ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setScaleY(-4.0F);
        }

        this.initTimerUI();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            this.requestNotificationPermission();
        }

    }

    /**
     * Reads IS_KEEP_SCREEN_ON, default true, and sets or clears the window flag to match.
     */
    private final void applyKeepScreenOn() {
        if (Utils.Companion.getPrefBoolean(this, "IS_KEEP_SCREEN_ON", true)) {
            // The flag is cleared explicitly so turning the preference off
            // takes effect.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Each view model value has one handler. These are static helpers that take the activity, so
     * they work on the live binding of this instance.
     */
    private final void observeViewModel() {
        ((TimeTimerViewModel) this.getViewModel()).getFullScreen().observe(this,
                value -> applyControlsVisibility(this, ((Boolean) value).booleanValue()));
        ((TimeTimerViewModel) this.getViewModel()).getOrientation().observe(this,
                value -> applyOrientation(this, (Boolean) value));
        ((TimeTimerViewModel) this.getViewModel()).getTimeTextShow().observe(this,
                value -> applyTimeTextVisibility(this, ((Boolean) value).booleanValue()));
        ((TimeTimerViewModel) this.getViewModel()).getTimerState().observe(this,
                value -> onTimerStateChanged(this, (Integer) value));
        ((TimeTimerViewModel) this.getViewModel()).getRemainingTime().observe(this,
                value -> onRemainingTimeChanged(this, (Long) value));
    }

    /**
     * Full screen hides the whole control layout. The full-screen button is selected when the
     * controls are shown, the mapping that onClickFullScreen relies on when it toggles.
     */
    public static final void applyControlsVisibility(TimeTimerActivity activity, boolean isFullScreen) {
        if (isFullScreen) {
            ((ActivityTimeTimerBinding) activity.getBinding()).controlLayout.setVisibility(View.GONE);
            ((ActivityTimeTimerBinding) activity.getBinding()).fullScreenButton.setSelected(false);
        } else {
            ((ActivityTimeTimerBinding) activity.getBinding()).controlLayout.setVisibility(View.VISIBLE);
            ((ActivityTimeTimerBinding) activity.getBinding()).fullScreenButton.setSelected(true);
        }

    }

    /**
     * Saves the choice so the next launch starts the same way. True locks to sensor portrait and
     * false to sensor landscape; either way the sensor can still pick between the two ends of that
     * axis.
     */
    public static final void applyOrientation(TimeTimerActivity activity, boolean isOrientation) {
        Logger.Companion.d("isOrientation : " + isOrientation);
        Utils.Companion.setPrefBoolean(activity, "IS_ORIENTATION", isOrientation);
        if (isOrientation) {
            // Landscape leaves the rotate button selected, and onClickRotate passes that selection
            // back to the view model.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        ((ActivityTimeTimerBinding) activity.getBinding()).rotateButton.setSelected(!isOrientation);
    }

    /**
     * Saves the choice to IS_TIMER_TIME_SHOW, which initTimerViews and updatePipMode read back.
     * The visibility button is selected while the text is hidden.
     */
    public static final void applyTimeTextVisibility(TimeTimerActivity activity, boolean isTimeTextShowing) {
        Logger.Companion.d("isOrientation : " + isTimeTextShowing);
        Utils.Companion.setPrefBoolean(activity, "IS_TIMER_TIME_SHOW", isTimeTextShowing);
        if (isTimeTextShowing) {
            ((ActivityTimeTimerBinding) activity.getBinding()).timeTv.setVisibility(View.VISIBLE);
        } else {
            ((ActivityTimeTimerBinding) activity.getBinding()).timeTv.setVisibility(View.GONE);
        }

        ((ActivityTimeTimerBinding) activity.getBinding()).timeVisibleButton.setSelected(!isTimeTextShowing);
    }

    /**
     * Keeps the start/pause button in step with the state. While in PiP it also swaps the
     * pause/resume action; PictureInPictureParams needs API 26.
     */
    public static final void onTimerStateChanged(TimeTimerActivity activity, int state) {
        Logger.Companion.d("타이머 상태 : " + state);
        activity.updateStartPauseButton();
        if (activity.inPipMode && Build.VERSION.SDK_INT >= 26) {
            activity.buildPictureInPictureParams();
        }

    }

    /**
     * Runs on every remaining-time update to redraw the text and the progress ring, and in PiP to
     * refresh the actions. Zero only adds a log line.
     */
    public static final void onRemainingTimeChanged(TimeTimerActivity activity, long remainingTime) {
        Logger.Companion.d("remainingTime : " + remainingTime);
        activity.updateTimeText();
        if (activity.inPipMode && Build.VERSION.SDK_INT >= 26) {
            activity.buildPictureInPictureParams();
        }

        if (remainingTime == 0L) {
            Logger.Companion.d("타이머 종료 : " + remainingTime);
        }

    }

    /**
     * Positive-button handler for the stop dialog in onClickTimeStop. It sends the stop action
     * with the current timer to TimeTimerService.
     */
    public static final Unit onStopConfirmed(TimeTimerActivity activity, MaterialDialog it) {
        Intent intent = new Intent(activity, TimeTimerService.class);
        intent.putExtra("TIMER_INFO", activity.timerInfo);
        intent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_STOP_ACTION");
        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        return Unit.INSTANCE;
    }

    /**
     * A notification launch, or a return from PiP, may have no MainActivity below this screen, so
     * navigateToMain is used. Otherwise the screen simply finishes with no exit animation.
     */
    public final void finishTimerActivity() {
        Logger.Companion.d("activityFinish isTimeTimerNotification : " + this.isTimeTimerNotification);
        Logger.Companion.d("activityFinish isTaskRoot : " + this.isTaskRoot());
        if (this.isTimeTimerNotification) {
            this.navigateToMain();
        } else {
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs the TedPermission check for POST_NOTIFICATIONS with the denied message. The result is
     * not acted on either way.
     */
    public final void requestNotificationPermission() {
        String[] permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
        TedPermission.create().setPermissionListener(new PermissionListener() {
            // Nothing to do whether the permission is granted or denied.
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List list) {
            }
        }).setDeniedMessage(R.string.notification_permission_denied).setPermissions(permissions).check();
    }

    /**
     * Uses the pre-API-30 system UI visibility flags on the decor view.
     */
    public final void hideSystemUi() {
        // Immersive-sticky with fullscreen, hide-navigation and the matching layout
        // flags. onWindowFocusChanged reapplies it whenever focus returns.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Sets the progress ring's maximum to the timer's remaining time, or 0 without a timer. The
     * view model is seeded only when its state is 0, so a timer that is already running or paused
     * keeps its live values when the screen is rebuilt.
     */
    public final void initTimerUI() {
        Logger.Companion.d("viewModel.timerState.value : " + ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue());
        TimerInfo info = this.timerInfo;
        long remainingTime = info != null ? info.getRemainingTime() : 0L;
        Logger.Companion.d("initTimerUI - remainingTime : " + remainingTime);
        ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setMax((int) remainingTime);
        Integer state = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
        // A null state counts as not idle and skips seeding.
        if (state != null && state.intValue() == 0) {
            // Total, start time and full progress are set only for a nonzero time. The state and
            // remaining time are reset to 0 and the timer value either way.
            if (remainingTime != 0L) {
                ((TimeTimerViewModel) this.getViewModel()).setTotalTime(remainingTime);
                ((TimeTimerViewModel) this.getViewModel()).setStartTime(remainingTime);
                ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setProgress((int) remainingTime);
            }
            ((TimeTimerViewModel) this.getViewModel()).setTimerState(0);
            ((TimeTimerViewModel) this.getViewModel()).setRemainingTime(remainingTime);
        }

        // Called here as well as by the observer, so the button is right even when the state did
        // not change.
        this.updateStartPauseButton();
    }

    public final boolean isInPipMode() {
        return this.inPipMode;
    }

    /**
     * Called from onUserLeaveHint. It enters PiP only when the preference is on, the API is 26 or
     * later, and the state is 2. A paused or idle timer leaves the screen normally.
     */
    public final void minimizeToPip() {
        Logger.Companion.d("minimize");
        if (Utils.Companion.getPrefBoolean(this, "IS_PIP_MODE", true) && Build.VERSION.SDK_INT >= 26) {
            Integer state = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
            // buildPictureInPictureParams also stores the params on the activity before they are
            // passed in.
            if (state != null && state.intValue() == 2) {
                this.enterPictureInPictureMode(this.buildPictureInPictureParams());
            }
        }

    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
     * one. Both transitions are turned off so the swap shows no animation.
     */
    public final void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity is reused and the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Called from onPictureInPictureModeChanged. It records the PiP flag and changes the layout
     * between the small window and the full screen.
     */
    public final void updatePipMode(boolean isInPictureInPictureMode) {
        this.inPipMode = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            Logger.Companion.d("pip 모드");
            ((TimeTimerViewModel) this.getViewModel()).setFullScreen(true);
            View timeTv = ((ActivityTimeTimerBinding) this.getBinding()).timeTv;
            // In PiP the controls are hidden, the padding around the time shrinks to 10 dp, and
            // the time is always shown whatever the preference says.
            int padding = Utils.Companion.dpToPx(this, 10.0F);
            timeTv.setPadding(padding, padding, padding, padding);
            ((TimeTimerViewModel) this.getViewModel()).setTimeTextShow(true);
        } else {
            Logger.Companion.d("앱 활성 모드");
            ((TimeTimerViewModel) this.getViewModel()).setFullScreen(false);
            View timeTv = ((ActivityTimeTimerBinding) this.getBinding()).timeTv;
            Utils.Companion utils = Utils.Companion;
            int padding = utils.dpToPx(this, 50.0F);
            timeTv.setPadding(padding, padding, padding, padding);
            // Leaving PiP brings back the controls and 50 dp padding, and restores time visibility
            // from the saved preference.
            boolean isTimeTextShown = utils.getPrefBoolean(this, "IS_TIMER_TIME_SHOW", true);
            ((TimeTimerViewModel) this.getViewModel()).setTimeTextShow(isTimeTextShown);
            // After a PiP session the screen may no longer sit on top of MainActivity, so exiting
            // is routed there as for a notification launch.
            this.isTimeTimerNotification = true;
        }

    }

    public final void setTimeTimerNotification(boolean isTimeTimerNotification) {
        this.isTimeTimerNotification = isTimeTimerNotification;
    }

    /**
     * Selected only in state 2, the running state, where the button sends pause. States 0 and 1
     * clear it, and any other value leaves it unchanged.
     */
    public final void updateStartPauseButton() {
        Object value = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
        int state = ((Number) value).intValue();
        switch (state) {
            case 0:
                ((ActivityTimeTimerBinding) this.getBinding()).startPauseButton.setSelected(false);
                break;
            case 1:
                ((ActivityTimeTimerBinding) this.getBinding()).startPauseButton.setSelected(false);
                break;
            case 2:
                ((ActivityTimeTimerBinding) this.getBinding()).startPauseButton.setSelected(true);
        }

    }

    /**
     * Shows the view model's remaining time, or 0 if unset, as "[-]MM:SS" or "[-]HH:MM:SS". The
     * ring's progress is set to the same rounded millisecond value, on the same scale as the
     * maximum set in initTimerUI.
     */
    public final void updateTimeText() {
        Long remainingValue = ((TimeTimerViewModel) this.getViewModel()).getRemainingTime().getValue();
        // Round to whole seconds before formatting.
        long remainingMillis = MathKt.roundToLong((remainingValue != null ? remainingValue.longValue() : 0L) * 0.001) * 1000;
        // A negative remaining time is shown with a leading minus on the absolute value. For
        // example, -2,400 ms rounds to -2,000 and shows "-00:02".
        String sign = remainingMillis < 0L ? "-" : "";
        long absMillis = Math.abs(remainingMillis);
        // Each unit is the total minus the larger units, and hours drop whole days, so hours stay
        // within 0 to 23. For example, 3,725,600 ms rounds to 3,726,000, giving 1 h, 2 min and 6
        // s, shown as "01:02:06".
        long hours = TimeUnit.MILLISECONDS.toHours(absMillis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(absMillis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(absMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(absMillis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(absMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(absMillis));
        String timeText;
        // The hour field appears only when there is at least one hour. For example, 61,499 ms
        // rounds to 61,000 and shows "01:01".
        if (hours > 0L) {
            timeText = String.format("%s%02d:%02d:%02d", Arrays.copyOf(new Object[]{sign, hours, minutes, seconds}, 4));
        } else {
            timeText = String.format("%s%02d:%02d", Arrays.copyOf(new Object[]{sign, minutes, seconds}, 3));
        }

        ((ActivityTimeTimerBinding) this.getBinding()).timeTv.setText(timeText);
        Logger.Companion.d("TIME : " + timeText + "(" + remainingMillis + ")");
        ((ActivityTimeTimerBinding) this.getBinding()).progressBar.setProgress((int) remainingMillis);
    }

    /**
     * Builds the PiP window's two buttons as broadcasts to TimeTimerBroadCastReceiver, each
     * carrying the current timer. It applies them with setPictureInPictureParams so an open PiP
     * window updates at once, and returns them for enterPictureInPictureMode.
     */
    public final PictureInPictureParams buildPictureInPictureParams() {
        Intent pauseIntent = new Intent(this, TimeTimerBroadCastReceiver.class);
        pauseIntent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_PAUSE_ACTION");
        pauseIntent.putExtra("TIMER_INFO", this.timerInfo);
        Intent resumeIntent = new Intent(this, TimeTimerBroadCastReceiver.class);
        resumeIntent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_RESUME_ACTION");
        resumeIntent.putExtra("TIMER_INFO", this.timerInfo);
        Intent restartIntent = new Intent(this, TimeTimerBroadCastReceiver.class);
        restartIntent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_RESTART_ACTION");
        restartIntent.putExtra("TIMER_INFO", this.timerInfo);
        Intent stopIntent = new Intent(this, TimeTimerBroadCastReceiver.class);
        stopIntent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_STOP_ACTION");
        stopIntent.putExtra("TIMER_INFO", this.timerInfo);
        // Request codes 1 to 4 keep the pending intents apart, because they share a receiver.
        // With FLAG_UPDATE_CURRENT the TIMER_INFO extra is
        // refreshed. API 31 and up require a mutability flag.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(this, 2, resumeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 3 creates or refreshes the restart broadcast, which is not added to the PiP
        // actions.
        PendingIntent.getBroadcast(this, 3, restartIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 4, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ArrayList<RemoteAction> actions = new ArrayList<>();
        Object remainingValue = ((TimeTimerViewModel) this.getViewModel()).getRemainingTime().getValue();
        RemoteAction mainAction;
        RemoteAction stopAction;
        // The pair chosen depends only on the state, since both remaining-time branches build the
        // same pair. State 2 gives pause and stop, and any other state, null included, gives
        // resume and stop.
        if (((Number) remainingValue).longValue() > 0L) {
            Integer state = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
            if (state == null || state.intValue() != 2) {
                mainAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_play_arrow_24), this.getString(R.string.resume), this.getString(R.string.resume), resumePendingIntent);
                stopAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_cancel_24), this.getString(R.string.stop), this.getString(R.string.stop), stopPendingIntent);
                actions.add(mainAction);
                actions.add(stopAction);
            } else {
                mainAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_pause_24), this.getString(R.string.pause), this.getString(R.string.pause), pausePendingIntent);
                stopAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_cancel_24), this.getString(R.string.stop), this.getString(R.string.stop), stopPendingIntent);
                actions.add(mainAction);
                actions.add(stopAction);
            }
        } else {
            Integer state = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
            if (state == null || state.intValue() != 2) {
                mainAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_play_arrow_24), this.getString(R.string.resume), this.getString(R.string.resume), resumePendingIntent);
                stopAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_cancel_24), this.getString(R.string.stop), this.getString(R.string.stop), stopPendingIntent);
                actions.add(mainAction);
                actions.add(stopAction);
            } else {
                mainAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_pause_24), this.getString(R.string.pause), this.getString(R.string.pause), pausePendingIntent);
                stopAction = new RemoteAction(Icon.createWithResource(this, R.drawable.ic_baseline_cancel_24), this.getString(R.string.stop), this.getString(R.string.stop), stopPendingIntent);
                actions.add(mainAction);
                actions.add(stopAction);
            }
        }

        // The PiP window is sized 16:9.
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setActions(actions)
                .setAspectRatio(new Rational(16, 9));
        // Seamless resize was added to the builder in API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setSeamlessResizeEnabled(true);
        }

        PictureInPictureParams params = builder.build();
        this.setPictureInPictureParams(params);
        return params;
    }

    /**
     * The system calls this on entering and leaving PiP, and all layout and flag changes are left
     * to updatePipMode.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Logger.Companion.d("onPictureInPictureModeChanged : " + isInPictureInPictureMode);
        this.updatePipMode(isInPictureInPictureMode);
    }

    /**
     * Pressing Home or switching apps gives the chance to shrink a running timer into PiP.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.Companion.d("onUserLeaveHint");
        this.minimizeToPip();
    }

    /**
     * The button's selection is toggled first, and full screen is set to the opposite of it. A
     * selected button means the controls are visible, matching applyControlsVisibility.
     */
    public final void onClickFullScreen(View view) {
        view.setSelected(!view.isSelected());
        ((TimeTimerViewModel) this.getViewModel()).setFullScreen(!view.isSelected());
    }

    /**
     * Uses the same confirm-or-finish logic as the back button.
     */
    public final void onClickExit(View view) {
        backPressedCallback.handleOnBackPressed();
    }

    /**
     * The rotate button is selected in landscape, so its selection tells the view model which way
     * it is now facing.
     */
    public final void onClickRotate(View view) {
        boolean isOrientation = view.isSelected();
        ((TimeTimerViewModel) this.getViewModel()).changeOrientation(isOrientation);
    }

    /**
     * Asks the service to pause in state 2 and to start in any other state, null included, and
     * sends the current timer either way.
     */
    public final void onClickTimeStartPause(View v) {
        Intent intent = new Intent(this, TimeTimerService.class);
        intent.putExtra("TIMER_INFO", this.timerInfo);
        Integer state = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
        if (state == null || state.intValue() != 2) {
            intent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_START_ACTION");
        } else {
            intent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_PAUSE_ACTION");
        }

        // From API 26 the service is started as a foreground service so it may keep running after
        // the screen is gone.
        if (Build.VERSION.SDK_INT >= 26) {
            this.startForegroundService(intent);
        } else {
            this.startService(intent);
        }

    }

    /**
     * A null view means the call came from the back dialog, which has already confirmed, so stop
     * is sent at once. A click from the real button asks first.
     */
    public final void onClickTimeStop(View view) {
        if (view == null) {
            Intent intent = new Intent(this, TimeTimerService.class);
            intent.putExtra("TIMER_INFO", this.timerInfo);
            intent.setAction("com.meldatro.apps.timetimer.TIME_TIMER_STOP_ACTION");
            if (Build.VERSION.SDK_INT >= 26) {
                this.startForegroundService(intent);
            } else {
                this.startService(intent);
            }
        } else {
            // The confirmation appears only in state 1 or 2. In state 0 or null the click is
            // ignored.
            Integer state = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
            if (state == null || state.intValue() != 2) {
                Integer currentState = ((TimeTimerViewModel) this.getViewModel()).getTimerState().getValue();
                if (currentState == null || currentState.intValue() != 1) {
                    return;
                }
            }
            MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.message(R.string.timer_stop_message, null, null);
            dialog.positiveButton(R.string.stop, null, it -> onStopConfirmed(this, it));
            dialog.negativeButton(android.R.string.cancel, null, null);
            dialog.show();
        }
    }

    /**
     * The visibility button is selected while the time is hidden, and that selection is passed on
     * to the view model as it is.
     */
    public final void onClickTimTextVisibleInvisible(View view) {
        boolean isTimeTextShown = view.isSelected();
        ((TimeTimerViewModel) this.getViewModel()).changeTimeTextShow(isTimeTextShown);
    }

    /**
     * Lets the view model know when the screen stops being in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((TimeTimerViewModel) this.getViewModel()).onActivityPause();
    }

    /**
     * Lets the view model know when the screen is back in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((TimeTimerViewModel) this.getViewModel()).onActivityResume();
    }

    /**
     * Dialogs and system bars can bring the bars back, so hideSystemUi runs again each time the
     * window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.hideSystemUi();
        }

    }
}
