/*
 * Runs the whole start by hand and prints what a user would see: the main screen takes the time,
 * the timer screen sends START, and the service counts down. Robolectric only records the activity
 * and service that a component starts, so each next step is built from the recorded intent. Native
 * graphics mode lets the screen draw real pixels for the saved picture.
 */
package com.meldatro.apps.timetimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldatro.apps.timetimer.services.timer.TimeTimerService;
import com.meldatro.apps.timetimer.ui.main.main.MainActivity;
import com.meldatro.apps.timetimer.ui.timer.TimeTimerActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by hand (not part of the test run): plays the host's part as Android would.
 * mvn -B test -Dtest=StartExample -Dtime="HOURS MINUTES SECONDS"
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {
    @Test
    public void run() throws Exception {
        // Padding with two underscores makes at least three tokens: "0 2" becomes 0, 2 and _, so
        // the seconds field is left empty, which MainActivity reads as 0.
        String[] time = (System.getProperty("time", "0 0 5").trim() + " _ _").split("\\s+");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] fields = {R.id.hourEdit, R.id.minuteEdit, R.id.secondEdit};
        for (int i = 0; i < 3; i++) {
            ((EditText) main.findViewById(fields[i])).setText(time[i].equals("_") ? "" : time[i]);
        }
        main.findViewById(R.id.startButton).performClick();

        Intent screenIntent = shadowOf(main).getNextStartedActivity();
        TimeTimerActivity screen = Robolectric.buildActivity(TimeTimerActivity.class, screenIntent).setup().get();
        TextView timeText = screen.findViewById(R.id.timeTv);
        System.out.println("timer screen opened: " + timeText.getText());
        screen.findViewById(R.id.startPauseButton).performClick();

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        System.out.println("screen sent " + serviceIntent.getAction());
        // Start id 1, as for a service's first intent.
        Robolectric.buildService(TimeTimerService.class, serviceIntent).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Seven rounds, about a second apart in real time. Each round runs the main looper first,
        // so the service's ticks reach the screen and notification 1; before that notification
        // exists, "-" is printed.
        for (int second = 0; second <= 6; second++) {
            idle();
            Notification notification = shadowOf(notifications).getNotification(1);
            System.out.println("screen " + timeText.getText() + "   notification "
                    + (notification == null ? "-" : notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
            if (second == 2) {
                save(screen.getWindow().getDecorView(), "target/timer-screen.png");
            }
            Thread.sleep(1000);
        }
    }

    private static void save(View root, String path) throws Exception {
        // The decor view must be laid out, since createBitmap rejects a zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
