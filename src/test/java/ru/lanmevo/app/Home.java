/*
 * Test helpers over Robolectric's shadows of a single application. start sets up MainActivity, and
 * web finds its WebView, from which url and bridge read the last loaded page and the "App" object.
 * place binds a widget id to a provider and update makes that provider render; view, text and tap
 * then read or click what the AppWidgetManager shadow holds for the id. runJob runs one Notifier
 * job to its end, waiting through await.
 */
package ru.lanmevo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowJobService;

/**
 * The host's part, for the tests and Launch: the launcher, the home screen (placing widgets,
 * sending one provider its update with a real pending result, as Robolectric's own broadcast
 * would reach every provider) and JobScheduler running the Notifier job.
 */
final class Home {
    private Home() {}

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup() runs the lifecycle through resume, so the page load and the bridge exist when it
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
    }

    static WebView web(ActivityController<MainActivity> main) {
        // Relies on setContentView(web) making the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    static String url(ActivityController<MainActivity> main) {
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    static MainActivity.Bridge bridge(ActivityController<MainActivity> main) {
        return (MainActivity.Bridge) shadowOf(web(main)).getJavascriptInterface("App");
    }

    static void place(int id, Class<? extends AppWidgetProvider> kind) {
        // Only binds the id; nothing is drawn until the provider sends views for it.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), kind));
    }

    /** Delivers APPWIDGET_UPDATE and waits until the provider finishes its pending result. */
    static void update(Class<? extends AppWidgetProvider> kind, int... ids) throws Exception {
        AppWidgetProvider provider = kind.getDeclaredConstructor().newInstance();
        // A fresh pending result, so a provider that calls goAsync() has one to take.
        BroadcastReceiver.PendingResult result =
                new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        provider.setPendingResult(result);
        provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app(), kind))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // If goAsync took it, this waits up to 30 s for the future that finish() completes; a
        // provider that finishes synchronously leaves the result in place and is not waited for.
        if (provider.getPendingResult() == null) { // taken by goAsync()
            ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().get(30, TimeUnit.SECONDS);
        }
        // Runs whatever the provider posted to the main thread before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(int id) {
        // The view last rendered from the RemoteViews sent for this id.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String text(int id, int viewId) {
        return ((TextView) view(id).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the widget; gives the intent of the activity that it starts. */
    static Intent tap(int id, int viewId) {
        view(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent off the queue, so each tap's intent is read only once.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String tapDo(int id, int viewId) {
        Intent started = tap(id, viewId);
        return started.getComponent().getShortClassName() + " " + started.getStringExtra("do");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 400 tries (about 20 s), then fails with "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** One run of the scheduled Notifier job; waits for jobFinished. */
    static void runJob() throws InterruptedException {
        Notifier job = Robolectric.setupService(Notifier.class);
        // Called with null job parameters; true means the work goes on in the background, so the
        // wait for jobFinished follows.
        assertTrue(job.onStartJob(null));
        await(((ShadowJobService) Shadow.extract(job))::getIsJobFinished);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
