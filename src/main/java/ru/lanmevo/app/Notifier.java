/*
 * Polls the server for messages newer than a locally stored sequence number and shows all new ones
 * as a single notification per run. schedule registers a persisted periodic job once, and each job
 * run calls check on a background thread. check reads the token and the notify_seq threshold from
 * shared preferences and always saves the server's returned seq before deciding whether to call
 * show. markSeen and the static visible flag reuse check only to advance the threshold without
 * notifying. On the first run the stored threshold is 0, so only the mark is made.
 */
package ru.lanmevo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Периодически опрашивает /api/app/notify — сервер возвращает сообщения новее
 * локального порога; новые сообщения сводятся в одно уведомление за запуск job'а.
 * При первом запуске проверка только делает отметку «просмотрено до».
 */
public class Notifier extends JobService {
    /**
     * schedule compares pending jobs against this id, so repeated calls keep the existing job
     * instead of replacing it.
     */
    private static final int JOB_ID = 4201;
    /**
     * The stored threshold is appended directly, e.g. seen 12 gives a query ending in after=12.
     */
    private static final String API =
            System.getProperty("api.base", "https://app-backend.example") + "/api/app/notify?after=";
    /**
     * Holds the token that check reads and the notify_seq threshold that it writes.
     */
    private static final String PREFS = "dd_widget";
    private static final String CHANNEL = "dd_messages";
    /** Чат видим на экране — пушить бессмысленно, только отметка «просмотрено». */
    static volatile boolean visible;

    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        try {
            for (JobInfo job : js.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) return;
            }
            // The period is 15 * 60 * 1000 = 900000 ms, the job runs on any network, and it is
            // persisted across reboots.
            int result = js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, Notifier.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000)
                    .setPersisted(true)
                    .build());
            if (result == JobScheduler.RESULT_FAILURE) {
                Log.w("DDNotifier", "Notification job was not scheduled; will retry on next launch");
            }
        } catch (SecurityException e) {
            // The exception is caught so that a denied permission does not crash the caller.
            Log.w("DDNotifier", "Notification job permission denied", e);
        }
    }

    /** Открыли чат — всё показанное помечаем просмотренным. */
    static void markSeen(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // check does blocking network I/O, so it runs on its own thread, and notify=false means
        // only the threshold moves.
        new Thread(() -> check(app, false)).start();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context ctx = getApplicationContext();
        new Thread(() -> {
            // While the chat is visible the threshold still advances, so those messages are never
            // notified later.
            check(ctx, !visible);
            // check catches Exception, so the job is also reported finished after network or JSON
            // failures.
            jobFinished(params, false);
        }).start();
        // Returning true tells the scheduler that work continues on the thread started above.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks for a reschedule; the running thread is not interrupted and may still finish.
        return true;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private static void check(Context ctx, boolean notify) {
        String token = prefs(ctx).getString("token", "");
        if (token.isEmpty()) return;
        // A missing value gives 0, which the notify condition below treats as "first run: record
        // only".
        int seen = prefs(ctx).getInt("notify_seq", 0);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(API + seen).openConnection();
            con.setRequestProperty("X-App-Token", token);
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            // Any non-200 status leaves the threshold unchanged, so the next run asks again from
            // the same point.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            JSONObject o = new JSONObject(read(con.getInputStream()));
            // Saved before show, so messages dropped there (no permission, no manager) are not
            // fetched again; if the seq field is absent, the old value is kept.
            prefs(ctx).edit().putInt("notify_seq", o.optInt("seq", seen)).apply();
            JSONArray items = o.optJSONArray("items");
            // Shows something only when notifying, when a threshold existed before this run and
            // when at least one item arrived.
            if (notify && seen > 0 && items != null && items.length() > 0) {
                show(ctx, items);
            }
        } catch (Exception ignored) {
            // сеть/JSON — тихо; следующий запуск job'а повторит с тем же порогом
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static void show(Context ctx, JSONArray items) {
        // On Android 13+ the notification is skipped without POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel again with the same id does not duplicate it, so this runs on
            // every show.
            nm.createNotificationChannel(NotificationApiHelper.createChannel(CHANNEL, "Сообщения бота", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String last = items.optJSONObject(items.length() - 1).optString("text");
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (int i = 0; i < items.length(); i++) style.addLine(items.optJSONObject(i).optString("text"));
        // Request code 7 with FLAG_UPDATE_CURRENT makes each notification reuse one PendingIntent
        // carrying the extra do=chat.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7,
                new Intent(ctx, MainActivity.class)
                        .putExtra("do", "chat")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationApiHelper.createBuilder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Друг-диетолог")
                .setContentText(last)
                .setStyle(items.length() > 1 ? style : new Notification.BigTextStyle().bigText(last))
                .setNumber(items.length())
                .setContentIntent(pi)
                .setAutoCancel(true);
        // The fixed id 1 replaces the previous notification rather than stacking new ones.
        nm.notify(1, b.build());
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        // The response body is decoded as UTF-8 after the loop reads to end of stream.
        return b.toString("UTF-8");
    }
}
