/*
 * Robolectric tests that drive MainActivity and the widgets through Home with no service running.
 * They start the activity, sign in and hand over a day's JSON through the bridge. They then check
 * the texts, bars and tap intents of widgets bound to ids 1 to 5, the URL the WebView loads,
 * Notifier.visible, the back callback and the shortcut intents.
 */
package ru.lanmevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.window.OnBackInvokedCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/** Widgets fed by the web app's bridge, the start, back and the shortcuts; no service needed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Equals MainActivity's base only when the api.base property is set; without that property
     * this gives "null/".
     */
    static final String BASE = System.getProperty("api.base") + "/";
    /**
     * The device's local date, which the widgets take as today; Locale.US keeps the digits ASCII.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /** Signs in through the bridge with one widget of each kind placed, ids 1 to 5. */
    private static MainActivity.Bridge signedIn() {
        MainActivity.Bridge bridge = Home.bridge(Home.start(Home.launcher()));
        Home.place(1, WidgetSmall.class);
        Home.place(2, WidgetWide.class);
        Home.place(3, WidgetQuick.class);
        Home.place(4, WidgetMini.class);
        Home.place(5, WidgetCamera.class);
        bridge.setToken("T");
        return bridge;
    }

    private static String day(String date, int kcal, int norm, int streak) {
        // Mirrors the day JSON with protein 45 and fat 80 fixed. pct is the integer kcal*100/norm,
        // and 0 when norm is 0; for example, 1500 of 2000 gives 75.
        return "{\"date\":\"" + date + "\",\"kcal\":" + kcal + ",\"protein\":45,\"fat\":80,\"meals\":3,"
                + "\"norm\":" + norm + ",\"pct\":" + (norm > 0 ? kcal * 100 / norm : 0)
                + ",\"norms\":{\"protein\":60,\"fat\":70},\"streak\":" + streak + "}";
    }

    private static Bitmap badge() {
        // Widget 4 is the WidgetMini, whose ring is an ImageView holding a drawn bitmap; it is
        // compared pixel by pixel before and after a save.
        return ((BitmapDrawable) ((ImageView) Home.view(4).findViewById(R.id.ring)).getDrawable()).getBitmap();
    }

    @Test
    public void widgetsShowTheDayTheWebAppHandsOver() throws Exception {
        MainActivity.Bridge bridge = signedIn();
        Home.update(WidgetCamera.class, 5);
        // Taken before any day is saved, while the ring still shows the dash.
        Bitmap dash = badge();
        bridge.save(day(TODAY, 1500, 2000, 3));

        assertEquals("Осталось ~500 ккал", Home.text(1, R.id.sub));
        assertEquals("Сегодня · 75% нормы", Home.text(2, R.id.title));
        assertEquals("Белки  45 / 60 г", Home.text(2, R.id.p_lbl));
        // Fat of 80 g against a 70 g norm is 114%, yet the bar reads 100.
        assertEquals(100, ((ProgressBar) Home.view(2).findViewById(R.id.f_bar)).getProgress());
        assertEquals("🔥 3 дня подряд", Home.text(3, R.id.streak));
        // Built with WidgetData.num so the expected text follows its number format, whatever
        // grouping it uses for 1500.
        assertEquals("Сегодня " + WidgetData.num(1500) + " из " + WidgetData.num(2000) + " ккал",
                Home.text(3, R.id.sub));
        assertFalse("the badge shows the kcal, not the dash", badge().sameAs(dash));
        // Each tap starts MainActivity with the action as its "do" extra; a root tap gives home on
        // the small and mini widgets and cam on the camera widget.
        assertEquals(".MainActivity home", Home.tapDo(1, R.id.root));
        assertEquals(".MainActivity cam", Home.tapDo(2, R.id.btn_cam));
        assertEquals(".MainActivity voice", Home.tapDo(2, R.id.btn_voice));
        assertEquals(".MainActivity cam", Home.tapDo(3, R.id.btn_cam));
        assertEquals(".MainActivity home", Home.tapDo(4, R.id.root));
        assertEquals(".MainActivity cam", Home.tapDo(5, R.id.root));
    }

    @Test
    public void signingOutShowsSignInAndDropsTheDay() {
        MainActivity.Bridge bridge = signedIn();
        bridge.save(day(TODAY, 1500, 2000, 3));
        bridge.setToken(null);
        assertEquals("Войдите в приложение", Home.text(1, R.id.sub));
        assertEquals("Войдите в приложение", Home.text(2, R.id.left));
        assertEquals("Войдите в приложение", Home.text(3, R.id.sub));
        bridge.setToken("T");
        // Signing in again shows the loading text rather than the old 1500 kcal, which shows that
        // sign-out dropped the saved day.
        assertEquals("Обновляю…", Home.text(1, R.id.sub));
    }

    @Test
    public void phraseAndStreakFollowTheDay() {
        MainActivity.Bridge bridge = signedIn();
        bridge.save(day("2000-01-01", 1500, 2000, 3));
        // A day whose date is not today counts as empty, so the whole norm of 2000 is left and no
        // meals are shown.
        assertEquals("Осталось ~" + WidgetData.num(2000) + " ккал", Home.text(1, R.id.sub));
        assertEquals("Сегодня ещё нет записей", Home.text(3, R.id.sub));
        bridge.save(day(TODAY, 2300, 2000, 21));
        // 2300 against a norm of 2000 is 300 over.
        assertEquals("Перебор ~300 ккал", Home.text(1, R.id.sub));
        assertEquals("🔥 21 день подряд", Home.text(3, R.id.streak));
        bridge.save(day(TODAY, 300, 0, 11));
        // A norm of 0 asks for the profile, and the wide widget's title drops the percentage.
        assertEquals("Заполните профиль — покажу норму", Home.text(1, R.id.sub));
        assertEquals("Сегодня", Home.text(2, R.id.title));
        // The word follows Russian plural rules: 3 дня, 21 день, 11 and 12 дней; a streak of 0
        // gives the start prompt instead.
        assertEquals("🔥 11 дней подряд", Home.text(3, R.id.streak));
        bridge.save(day(TODAY, 300, 0, 12));
        assertEquals("🔥 12 дней подряд", Home.text(3, R.id.streak));
        bridge.save(day(TODAY, 300, 0, 0));
        assertEquals("🔥 Начните серию сегодня", Home.text(3, R.id.streak));
    }

    @Test
    public void opensTheWebAppWithTheActionOfLauncherAndWidget() throws Exception {
        ActivityController<MainActivity> main = Home.start(Home.launcher());
        assertEquals(BASE, Home.url(main));
        Home.bridge(main).setToken("T");
        Home.place(2, WidgetWide.class);
        Home.update(WidgetWide.class, 2);
        // Both a fresh start and an intent delivered to the running activity load the action; the
        // root tap carries home and loads the bare base.
        assertEquals(BASE + "?do=voice", Home.url(Home.start(Home.tap(2, R.id.btn_voice))));
        main.newIntent(Home.tap(2, R.id.btn_cam));
        assertEquals(BASE + "?do=cam", Home.url(main));
        main.newIntent(Home.tap(2, R.id.root));
        assertEquals(BASE, Home.url(main));
    }

    @Test
    public void bridgeTellsTheNotifierWhileTheChatIsShown() {
        ActivityController<MainActivity> main = Home.start(Home.launcher());
        Home.bridge(main).chat(true);
        assertTrue(Notifier.visible);
        main.pause();
        assertFalse(Notifier.visible);
        main.resume();
        assertTrue(Notifier.visible);
        Home.bridge(main).chat(false);
        assertFalse(Notifier.visible);
    }

    @Test
    public void backGoesBackInTheWebAppThenLeaves() {
        // What android:enableOnBackInvokedCallback sets on a device; Robolectric's manifest reader skips it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        ActivityController<MainActivity> main = Home.start(Home.launcher());
        // Two history entries let the first back go back once; after that goBack the shadow has no
        // earlier entry, so the second back finishes.
        shadowOf(Home.web(main)).pushEntryToHistory(BASE);
        shadowOf(Home.web(main)).pushEntryToHistory(BASE + "#meal");
        // This is the callback MainActivity registered in onCreate, so this path does not pass
        // through onBackPressed.
        OnBackInvokedCallback back = main.get().getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        back.onBackInvoked();
        assertEquals(1, shadowOf(Home.web(main)).getGoBackInvocations());
        assertFalse(main.get().isFinishing());
        back.onBackInvoked();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void shortcutsOpenTheWebAppWithTheirAction() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        XmlResourceParser xml = res.getXml(R.xml.shortcuts);
        String urls = "";
        // Walks the shortcuts XML and starts one activity per intent tag in file order, expecting
        // cam and then voice.
        for (int t = xml.next(); t != XmlPullParser.END_DOCUMENT; t = xml.next()) {
            if (t == XmlPullParser.START_TAG && xml.getName().equals("intent")) {
                urls += Home.url(Home.start(Intent.parseIntent(res, xml, xml))) + " ";
            }
        }
        assertEquals(BASE + "?do=cam " + BASE + "?do=voice ", urls);
    }
}
