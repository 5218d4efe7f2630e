/*
 * Runs once as a demonstration and prints to standard output. It starts MainActivity, optionally
 * with the "do" property, reports the URL and the permission request, grants the notification
 * permission and signs in with the token property. It then binds ids 1 to 5 to the widget kinds,
 * updates each one, prints every view's text or progress and where each tap leads, and saves a PNG
 * per widget. Finally it runs the Notifier job for the given number of rounds, printing each new
 * notification and handing its tap intent to the running activity.
 */
package ru.lanmevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host; not a test, outside the plain test run:
 * mvn -q test -Dtest=Launch -Dapi.base=http://127.0.0.1:8080 -Dtoken=T [-Ddo=cam] [-Drounds=6]
 * Does the host's part: the launcher start, the web app's sign-in through the bridge, one widget
 * of each kind with its update, and the scheduled Notifier job run a few rounds 5 s apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The list order fixes the ids: WidgetSmall is 1 through WidgetCamera at 5, the same as in
     * AppTest.
     */
    private static final List<Class<? extends AppWidgetProvider>> KINDS = List.of(
            WidgetSmall.class, WidgetWide.class, WidgetQuick.class, WidgetMini.class, WidgetCamera.class);

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = Home.launcher();
        if (System.getProperty("do") != null) launcher.putExtra("do", System.getProperty("do"));
        ActivityController<MainActivity> main = Home.start(launcher);
        System.out.println("MainActivity loads " + Home.url(main) + "; asks for "
                + Arrays.toString(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
        // Granted after the start so that the request is still seen, and before any job round.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Home.bridge(main).setToken(System.getProperty("token", "T"));

        // All ids are bound first; each kind is then updated for its own id only.
        for (int i = 1; i <= KINDS.size(); i++) Home.place(i, KINDS.get(i - 1));
        for (int i = 1; i <= KINDS.size(); i++) Home.update(KINDS.get(i - 1), i);
        for (int i = 1; i <= KINDS.size(); i++) {
            String name = KINDS.get(i - 1).getSimpleName();
            System.out.println("\n" + name + ":");
            show(i, Home.view(i));
            save(Home.view(i), "target/widget-" + name + ".png");
        }

        int rounds = Integer.getInteger("rounds", 6);
        System.out.println("\nNotifier job, " + rounds + " rounds 5 s apart:");
        Notification last = null;
        for (int r = 1; r <= rounds; r++) {
            // There is no wait before the first round; the 5 s pauses leave time to append message
            // lines to the service's data file.
            if (r > 1) Thread.sleep(5000);
            Home.runJob();
            System.out.println("round " + r + (r == 1 ? ": seq recorded; add a message line to the data file now" : ""));
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                // last holds the notification printed before, so the same object returned again is
                // not printed twice.
                if (n == last) continue;
                last = n;
                Bundle x = n.extras;
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                System.out.println("  notification: " + x.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + x.getCharSequence(Notification.EXTRA_TEXT)
                        + (x.containsKey(Notification.EXTRA_TEXT_LINES) ? " | lines "
                                + Arrays.toString(x.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) : "")
                        + " | tap opens " + tap.getComponent().getShortClassName() + " do=" + tap.getStringExtra("do"));
                // Delivers the tap as a new intent, so the next line shows the URL it makes the
                // activity load.
                main.newIntent(tap);
                System.out.println("  MainActivity loads " + Home.url(main));
            }
        }
    }

    /** Texts, bars and pictures of a widget's views, and where a tap on each leads. */
    private static void show(int widget, View v) {
        // Views without an id print with an empty name.
        String name = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView) System.out.println("  " + name + ": " + ((TextView) v).getText());
        if (v instanceof ProgressBar) System.out.println("  " + name + ": " + ((ProgressBar) v).getProgress() + " %");
        if (v instanceof ImageView) System.out.println("  " + name + ": picture");
        if (v.hasOnClickListeners()) {
            // Taps every clickable view; Home.tap consumes the intent it starts.
            Intent tap = Home.tap(widget, v.getId());
            System.out.println("  tap on " + name + " opens " + tap.getComponent().getShortClassName()
                    + " do=" + tap.getStringExtra("do"));
        }
        // Children are visited depth first, after the view itself.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            show(widget, ((ViewGroup) v).getChildAt(i));
        }
    }

    private static void save(View v, String file) throws Exception {
        // Widgets with a voice button are drawn 800 by 400, and all the others 400 by 400.
        int h = 400, w = v.findViewById(R.id.btn_voice) != null ? 2 * h : h;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // The path is relative to the working directory, so target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
