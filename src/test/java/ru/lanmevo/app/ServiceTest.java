/*
 * Tests WidgetData's refresh and the Notifier job against a separate Java process,
 * stubs/AppService.java, launched once per class on api.base's port. Before each test the data
 * file is rewritten to one account, T, with a 2000 kcal norm and a 450 kcal meal today, and the
 * notification permission is granted. Tests append lines with add, then trigger a widget update or
 * a job run, and check widget texts, the dd_widget preferences, posted notifications and the
 * scheduled job.
 */
package ru.lanmevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Refresh and the notifier against the service stand-in, started here at api.base. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Created once and kept across restarts, so the restart in
     * refreshKeepsTheCachedDayWhileTheServiceIsDown reuses the same file.
     */
    private static Path data;
    private static Process service;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startService() throws Exception {
        if (data == null) data = Files.createTempFile("service", ".txt");
        // api.base must name an explicit port, because URI.getPort gives -1 otherwise.
        String port = String.valueOf(URI.create(System.getProperty("api.base")).getPort());
        // Runs the single-file source with the java binary of the JVM that runs the tests.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/AppService.java", port, data.toString()).redirectErrorStream(true).start();
        // The first output line is the readiness signal; errors are merged into it, so a failed
        // start shows in the assertion message.
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        assertTrue("service: " + line, line != null && line.startsWith("listening"));
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.destroy();
        // Waits for the process to end so its port is free for a restart.
        service.waitFor();
    }

    @Before
    public void account() throws Exception {
        // 2000 − 450 leaves 1550 kcal, the figure the small widget is expected to show.
        Files.writeString(data, "account T 2000 100 70 250\nmeal T today 450 30 15 50\n");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void add(String line) throws Exception {
        Files.writeString(data, line + "\n", StandardOpenOption.APPEND);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("dd_widget", Context.MODE_PRIVATE);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void refreshShowsTheDayOrSignsOutOn401() throws Exception {
        // A meal yesterday plus today's meal makes a streak of 2.
        add("meal T today-1 1900 90 60 200");
        WidgetData.setToken(app, "T");
        Home.place(1, WidgetSmall.class);
        Home.place(2, WidgetQuick.class);
        // Only WidgetSmall is updated, yet the quick widget (id 2) also shows the day, so a
        // refresh redraws every bound widget.
        Home.update(WidgetSmall.class, 1);
        assertEquals("Осталось ~" + WidgetData.num(1550) + " ккал", Home.text(1, R.id.sub));
        assertEquals("🔥 2 дня подряд", Home.text(2, R.id.streak));

        // With no account line for T the service answers 401; the next refresh signs out, clearing
        // the token and the cached day and showing the sign-in text on widget 1 as well.
        Files.writeString(data, "account U 2000 100 70 250\n");
        Home.update(WidgetQuick.class, 2);
        assertEquals("Войдите в приложение", Home.text(1, R.id.sub));
        // Both keys must be absent or empty.
        assertEquals("", prefs().getString("token", "") + prefs().getString("data", ""));
    }

    @Test
    public void refreshKeepsTheCachedDayWhileTheServiceIsDown() throws Exception {
        WidgetData.setToken(app, "T");
        Home.place(1, WidgetSmall.class);
        Home.update(WidgetSmall.class, 1);
        // A failed connection, unlike a 401, keeps the cached day and the token.
        stopService();
        try {
            Home.update(WidgetSmall.class, 1);
            assertEquals("Осталось ~" + WidgetData.num(1550) + " ккал", Home.text(1, R.id.sub));
            assertEquals("T", prefs().getString("token", ""));
        } finally {
            // Restarted in finally so later tests and stopService still find a running process.
            startService();
        }
    }

    @Test
    public void notifierRecordsFirstThenSumsUpNewMessages() throws Exception {
        add("message T Первое");
        WidgetData.setToken(app, "T");
        // The first run only records the latest seq, 1, and posts nothing.
        Home.runJob();
        assertEquals(0, posted().size());

        add("message T Запишите обед");
        Home.runJob();
        Notification one = posted().get(0);
        assertEquals("Друг-диетолог", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Запишите обед", one.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(one.contentIntent).getSavedIntent();
        // The notification's tap reopens MainActivity with do=chat.
        assertEquals(AppTest.BASE + "?do=chat", Home.url(Home.start(tap)));

        add("message T Ужин?");
        add("message T Вода: 1,5 л");
        Home.runJob();
        // Two more messages still leave a single notification, which lists both as lines.
        assertEquals(1, posted().size());
        assertEquals("[Ужин?, Вода: 1,5 л]",
                Arrays.toString(posted().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    @Test
    public void nothingIsPostedWhileTheChatIsShownOrWithoutPermission() throws Exception {
        add("message T Первое");
        MainActivity.Bridge bridge = Home.bridge(Home.start(Home.launcher()));
        bridge.setToken("T");
        bridge.chat(true);
        // chat(true) calls Notifier.markSeen, which records seq 1 off the test thread; await waits
        // for that to happen.
        Home.await(() -> prefs().getInt("notify_seq", 0) == 1);
        add("message T Второе");
        Home.runJob();
        // With the chat shown, the job still advances seq, and nothing is posted (checked below).
        assertEquals(2, prefs().getInt("notify_seq", 0));

        bridge.chat(false);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        add("message T Третье");
        Home.runJob();
        // Without the permission, seq still advances to 3, and no notification is posted at any
        // point in this test.
        assertEquals(3, prefs().getInt("notify_seq", 0));
        assertEquals(0, posted().size());
    }

    @Test
    public void startSchedulesTheNotifierOnce() {
        Home.start(Home.launcher());
        Home.start(Home.launcher());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Two starts schedule only one pending job, which is periodic every 15 minutes (900,000
        // ms) and persisted.
        assertEquals(1, jobs.size());
        assertEquals(Notifier.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(15 * 60 * 1000, jobs.get(0).getIntervalMillis());
        assertTrue(jobs.get(0).isPersisted());
    }
}
