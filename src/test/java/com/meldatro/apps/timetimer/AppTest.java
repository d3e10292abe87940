package com.meldatro.apps.timetimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity;

import model.TimerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import viewmodel.TimerStateViewModel;

/** What the tests share: the app as Android starts it, the timer screen opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(TedPermissionProvider.class);
    }

    @After
    public void stopApp() {
        DefaultContextExtKt.stopKoin();
    }

    protected static TimerInfo timer(int hour, int minute, int second, int color) {
        return new TimerInfo("Tea", hour, minute, second, color);
    }

    protected TimerStateViewModel sharedState() {
        return KoinJavaComponent.get(TimerStateViewModel.class);
    }

    protected ActivityController<TimeTimerActivity> openTimer(TimerInfo info, boolean fromNotification) {
        Intent intent = new Intent(app, TimeTimerActivity.class).putExtra("TIMER_INFO", info);
        if (fromNotification) {
            intent.putExtra("TIME_TIMER", true);
        }
        return Robolectric.buildActivity(TimeTimerActivity.class, intent).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
