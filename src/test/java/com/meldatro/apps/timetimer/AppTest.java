/*
 * Gives each Robolectric test the app, a fresh shared state, and ways to drive the service and the
 * timer screen as Android would. Robolectric creates the Application for each test, and its
 * onCreate starts Koin. stopApp destroys every service started here and stops Koin, so the next
 * test can start it again. waitFor bridges real time and Robolectric's paused main looper, which
 * the timer's posted ticks need in order to run.
 */
package com.meldatro.apps.timetimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.meldatro.apps.timetimer.services.timer.TimeTimerService;
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ServiceController;

import viewmodel.TimerStateViewModel;

/** What the tests share: the app as Android starts it, the timer screen opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    /**
     * Every controller built by startService, so stopApp can destroy each one.
     */
    private final List<ServiceController<TimeTimerService>> services = new ArrayList<>();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(TedPermissionProvider.class);
    }

    @After
    public void stopApp() {
        for (ServiceController<TimeTimerService> service : services) {
            service.destroy();
        }
        DefaultContextExtKt.stopKoin();
    }

    /** An intent as the screen, the notification or PiP sends it: action NAME with the timer. */
    protected Intent serviceIntent(String name, TimerInfo info) {
        // Example: name PAUSE gives the action ending in TIME_TIMER_PAUSE_ACTION.
        return new Intent(app, TimeTimerService.class)
                .setAction("com.meldatro.apps.timetimer.TIME_TIMER_" + name + "_ACTION").putExtra("TIMER_INFO", info);
    }

    /** Android creates the service for its first intent and hands later ones to the same service. */
    protected TimeTimerService startService(Intent intent) {
        // Each call builds and creates a new service. Its start id is the number of services
        // started so far, which is 1 for the first.
        ServiceController<TimeTimerService> service = Robolectric.buildService(TimeTimerService.class, intent).create();
        services.add(service);
        return service.startCommand(0, services.size()).get();
    }

    /** Idles the main looper while real time passes, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A condition still false after about 5 s fails the test with "timed out". Each round
        // sleeps 20 ms and then runs what other threads have posted to the main looper.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    protected static TimerInfo timer(int hour, int minute, int second, int color) {
        return new TimerInfo("Tea", hour, minute, second, color);
    }

    protected TimerStateViewModel sharedState() {
        // The same Koin single that the service and the screen use, so setting it here drives
        // both.
        return KoinJavaComponent.get(TimerStateViewModel.class);
    }

    protected ActivityController<TimeTimerActivity> openTimer(TimerInfo info, boolean fromNotification) {
        Intent intent = new Intent(app, TimeTimerActivity.class).putExtra("TIMER_INFO", info);
        if (fromNotification) {
            // Marks the screen as opened from the notification, as the service's content intent
            // does.
            intent.putExtra("TIME_TIMER", true);
        }
        // setup runs create, start, post-create and resume, and makes the window visible.
        return Robolectric.buildActivity(TimeTimerActivity.class, intent).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
