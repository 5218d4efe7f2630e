/*
 * Keeps the widgets' shared state in one private preferences file: a token and the cached JSON for
 * the current day. setToken and save write that cache, and refresh fetches a fresh day with the
 * token on a background thread. Each of these ends in updateAll, which rebuilds every placed
 * widget. The builders small, wide, mini and quick read the cache through data and loggedIn, draw
 * the calorie ring into bitmaps, and attach intents that open MainActivity with the requested
 * action.
 */
package ru.lanmevo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Общая логика виджетов рациона: токен + кэш JSON сегодняшнего дня (SharedPreferences).
 */
final class WidgetData {

    /**
     * Name of the preferences file; every read and write of "token" and "data" goes through prefs
     * with this name, in private mode.
     */
    private static final String PREFS = "dd_widget";
    /**
     * Read once at class load: the "api.base" system property, or the built-in default, with the
     * widget path appended.
     */
    private static final String API =
            System.getProperty("api.base", "https://service.example") + "/api/app/widget";

    private WidgetData() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null token is stored as an empty string, so getString never yields null for it and
     * loggedIn treats null and empty alike.
     */
    static void setToken(Context ctx, String token) {
        SharedPreferences.Editor e = prefs(ctx).edit().putString("token", token == null ? "" : token);
        if (token == null || token.isEmpty()) e.remove("data"); // при выходе прячем прежние цифры
        e.apply();
        // Redraws at once, so widgets switch between logged-in and logged-out views without
        // waiting for a refresh.
        updateAll(ctx);
    }

    /**
     * Stores the text as given; it is parsed only later, in data, so malformed JSON just makes the
     * widgets fall back.
     */
    static void save(Context ctx, String json) {
        prefs(ctx).edit().putString("data", json).apply();
        updateAll(ctx);
    }

    /** Подтягивает свежий день по токену, после чего обновляет все виджеты. */
    static void refresh(Context ctx, Runnable done) {
        // The application context is captured because the thread outlives the caller.
        Context app = ctx.getApplicationContext();
        new Thread(
                        () -> {
                            // With no token the network step is skipped, but updateAll and the
                            // callback below still run.
                            String token = prefs(app).getString("token", "");
                            if (!token.isEmpty()) {
                                HttpURLConnection c = null;
                                try {
                                    c = (HttpURLConnection) new URL(API).openConnection();
                                    c.setRequestProperty("X-App-Token", token);
                                    c.setConnectTimeout(10000);
                                    c.setReadTimeout(15000);
                                    // getResponseCode sends the request; only 200 and 401 change
                                    // stored state, and any other status keeps the old cache.
                                    int code = c.getResponseCode();
                                    if (code == HttpURLConnection.HTTP_OK) {
                                        prefs(app).edit().putString("data", read(c.getInputStream())).apply();
                                    } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        // A rejected token clears both keys, so loggedIn turns
                                        // false and the widgets ask the user to sign in.
                                        prefs(app).edit().remove("token").remove("data").apply();
                                    }
                                } catch (Exception ignored) {
                                    // нет сети — покажем то, что было в кэше
                                } finally {
                                    if (c != null) c.disconnect();
                                }
                            }
                            // Runs after success, failure or no token alike, so widgets are always
                            // redrawn from whatever the cache now holds.
                            updateAll(app);
                            // The providers pass PendingResult.finish here, so their goAsync
                            // broadcast ends only after the redraw.
                            if (done != null) done.run();
                        })
                .start();
    }

    /**
     * Collects 4096-byte chunks until read reports end of stream, then decodes all bytes as UTF-8
     * at once, so multibyte characters split across chunks stay intact.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toString("UTF-8");
    }

    static void updateAll(Context ctx) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Provider classes to redraw; any class with no placed instances is skipped.
        Class<?>[] ps = {WidgetSmall.class, WidgetWide.class, WidgetQuick.class, WidgetMini.class};
        for (Class<?> c : ps) {
            int[] ids = m.getAppWidgetIds(new ComponentName(ctx, c));
            if (ids.length == 0) continue;
            // All instances of one provider share a single RemoteViews; a class not matched
            // earlier, here WidgetQuick, falls through to quick.
            m.updateAppWidget(
                    ids,
                    c == WidgetSmall.class
                            ? small(ctx)
                            : c == WidgetWide.class
                                    ? wide(ctx)
                                    : c == WidgetMini.class ? mini(ctx) : quick(ctx));
        }
    }

    /** Кэш текущего дня либо null (не залогинен / день еще не приходил). */
    private static JSONObject data(Context ctx) {
        try {
            // With nothing cached, the default empty string fails to parse and the catch returns
            // null, as it does for malformed JSON.
            JSONObject d = new JSONObject(prefs(ctx).getString("data", ""));
            // Прошла полночь, а день в кэше — вчерашний: пока не придёт свежий день,
            // показываем ноль по новому дню, а не вчерашние цифры как сегодняшние.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // Today is formatted in the device's default time zone; for a stale day the counters
            // are zeroed only in the returned object, while the stored JSON stays as it is until a
            // refresh replaces it.
            if (!today.equals(d.optString("date"))) {
                for (String k : new String[] {"kcal", "protein", "fat", "carbs", "meals"})
                    d.put(k, 0);
                // With a known norm, a stale day shows the whole norm left and zero percent, e.g.
                // norm 2000 gives left 2000 and pct 0; without a norm, left and pct keep their
                // cached values.
                if (d.optInt("norm") > 0) d.put("left", d.optInt("norm")).put("pct", 0);
            }
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A user counts as logged in whenever a non-empty token is stored, even before any day has
     * been cached.
     */
    private static boolean loggedIn(Context ctx) {
        return !prefs(ctx).getString("token", "").isEmpty();
    }

    private static final Locale RU = new Locale("ru");

    /**
     * Groups digits by the Russian locale, e.g. 12345 is printed with a grouping separator between
     * 12 and 345.
     */
    static String num(int n) {
        return String.format(RU, "%,d", n);
    }

    private static PendingIntent open(Context ctx, String action) {
        Intent i =
                new Intent(ctx, MainActivity.class)
                        .putExtra("do", action)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntents that differ only in extras count as the same, so each action gets its own
        // request code (camera 2, voice 3, any other 1); with one shared code, FLAG_UPDATE_CURRENT
        // would overwrite the "do" extra of the other buttons.
        int rc = action.equals(DO_CAM) ? 2 : action.equals(DO_VOICE) ? 3 : 1;
        return PendingIntent.getActivity(
                ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static final String DO_CAM = "cam", DO_VOICE = "voice", DO_HOME = "home";

    /**
     * Кольцо с цифрами в одну растровую картинку.
     */
    private static Bitmap ring(int kcal, int norm) {
        // A 300-pixel square; the stroke is 9% of it (27 px), and the arc rect is inset by half
        // the stroke plus 2 px (15.5 px) so the round stroke is not clipped at the edges.
        int s = 300;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        float st = s * 0.09f, inset = st / 2 + 2;
        RectF arc = new RectF(inset, inset, s - inset, s - inset);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(st);
        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setColor(0x40ffffff);
        cv.drawArc(arc, 0, 360, false, pt);
        // Progress is drawn only with a positive norm and intake, which also keeps the division
        // below from dividing by zero.
        if (norm > 0 && kcal > 0) {
            pt.setColor(kcal > norm ? 0xffffd4b0 : 0xffffffff); // перебор — другим цветом
            // Starts at the top (-90 degrees) and sweeps clockwise, capped at a full circle: kcal
            // 1500 of norm 2000 sweeps 270 degrees, and 2500 of 2000 sweeps 360.
            cv.drawArc(arc, -90, 360 * Math.min((float) kcal / norm, 1f), false, pt);
        }
        Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
        tx.setColor(0xffffffff);
        tx.setTextAlign(Paint.Align.CENTER);
        tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Totals of five digits or more get a smaller font (57 px instead of 72 px) so they fit
        // inside the ring.
        tx.setTextSize(s * (kcal >= 10000 ? 0.19f : 0.24f));
        cv.drawText(num(kcal), s / 2f, s / 2f + s * 0.05f, tx);
        tx.setTypeface(Typeface.DEFAULT);
        tx.setTextSize(s * 0.10f);
        tx.setAlpha(0xe1); // подпись чуть прозрачнее цифры
        // Caption under the number: "из" plus the norm when the norm is known, otherwise just the
        // unit.
        cv.drawText(norm > 0 ? "из " + num(norm) : "ккал", s / 2f, s / 2f + s * 0.19f, tx);
        return bmp;
    }

    /** Общая фраза «сколько еще влезет» либо перебор. */
    private static String leftText(JSONObject d) {
        int norm = d.optInt("norm"), kcal = d.optInt("kcal");
        // Without a norm no remainder can be computed, so the user is asked to fill in the profile
        // instead.
        if (norm <= 0) return "Заполните профиль — покажу норму";
        int left = norm - kcal;
        // The sign picks the phrase: with norm 2000, kcal 1800 gives left 200, while kcal 2300
        // gives -300 and the overage phrase with 300.
        return left >= 0 ? "Осталось ~" + num(left) + " ккал" : "Перебор ~" + num(-left) + " ккал";
    }

    /** «Маленький»: кольцо + фраза. */
    static RemoteViews small(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_small);
        JSONObject d = data(ctx);
        // Numbers are shown only when both a token and a parsed day exist; a token without a day
        // means a refresh is still pending.
        if (loggedIn(ctx) && d != null) {
            v.setImageViewBitmap(R.id.ring, ring(d.optInt("kcal"), d.optInt("norm")));
            v.setTextViewText(R.id.sub, leftText(d));
        } else {
            v.setImageViewBitmap(R.id.ring, ring(0, 0));
            v.setTextViewText(
                    R.id.sub, loggedIn(ctx) ? "Обновляю…" : "Войдите в приложение");
        }
        v.setOnClickPendingIntent(R.id.root, open(ctx, DO_HOME));
        return v;
    }

    /** «Большой»: кольцо + фраза + три полоски макросов + кнопки камеры и голоса. */
    static RemoteViews wide(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_wide);
        JSONObject d = data(ctx);
        // ok guards every read of d below, so d is never touched while it is null.
        boolean ok = loggedIn(ctx) && d != null;
        v.setImageViewBitmap(R.id.ring, ring(ok ? d.optInt("kcal") : 0, ok ? d.optInt("norm") : 0));
        // The percentage comes from the cached "pct" value and is not recomputed here; it is shown
        // only when a norm exists.
        v.setTextViewText(
                R.id.title,
                !ok
                        ? "Друг-диетолог"
                        : d.optInt("norm") > 0
                                ? "Сегодня · " + d.optInt("pct") + "% нормы"
                                : "Сегодня");
        v.setTextViewText(
                R.id.left,
                !ok ? (loggedIn(ctx) ? "Обновляю…" : "Войдите в приложение") : leftText(d));

        // Per-macro targets come from the nested "norms" object; without it every target is 0,
        // which drops the " / target" part and leaves the bars empty.
        JSONObject nr = ok ? d.optJSONObject("norms") : null;
        macro(v, R.id.p_lbl, R.id.p_bar, "Белки", ok ? d.optInt("protein") : 0,
                nr == null ? 0 : nr.optInt("protein"));
        macro(v, R.id.f_lbl, R.id.f_bar, "Жиры", ok ? d.optInt("fat") : 0,
                nr == null ? 0 : nr.optInt("fat"));
        macro(v, R.id.c_lbl, R.id.c_bar, "Углеводы", ok ? d.optInt("carbs") : 0,
                nr == null ? 0 : nr.optInt("carbs"));

        v.setOnClickPendingIntent(R.id.root, open(ctx, DO_HOME));
        v.setOnClickPendingIntent(R.id.btn_cam, open(ctx, DO_CAM));
        v.setOnClickPendingIntent(R.id.btn_voice, open(ctx, DO_VOICE));
        return v;
    }

    private static void macro(RemoteViews v, int label, int bar, String name, int got,
            int target) {
        v.setTextViewText(label, name + "  " + got + (target > 0 ? " / " + target : "") + " г");
        // Percent of target, rounded and capped at 100: 45 g of 60 g gives 75, and 90 g of 60 g
        // gives 100.
        v.setProgressBar(bar, 100,
                target > 0 ? Math.min(100, Math.round(got * 100f / target)) : 0, false);
    }

    /** «Круглый»: только кольцо. */
    static RemoteViews mini(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_mini);
        JSONObject d = data(ctx);
        // on covers both login and a parsed day; badge also uses it to show a dash in place of the
        // number.
        boolean on = loggedIn(ctx) && d != null;
        v.setImageViewBitmap(R.id.ring,
                badge(on ? d.optInt("kcal") : 0, on ? d.optInt("norm") : 0, on));
        v.setOnClickPendingIntent(R.id.root, open(ctx, DO_HOME));
        return v;
    }

    /**
     * Значок в одну растровую картинку: фон, кольцо и цифры рисуем сами.
     */
    private static Bitmap badge(int kcal, int norm, boolean on) {
        // A 240-pixel square: a gradient disc of radius 116 with an 8 px rim at radius 114, then a
        // ring inset by 16% (38.4 px) with a 7% stroke (16.8 px), drawn inside the rim.
        int s = 240;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(
                new LinearGradient(
                        0, 0, s, s, new int[] {0xff7c3aed, 0xffa855f7, 0xffec4899}, null,
                        Shader.TileMode.CLAMP));
        cv.drawCircle(s / 2f, s / 2f, s / 2f - 4, bg);
        Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(8);
        rim.setColor(0xffffffff);
        cv.drawCircle(s / 2f, s / 2f, s / 2f - 6, rim);

        float st = s * 0.07f, inset = s * 0.16f;
        RectF arc = new RectF(inset, inset, s - inset, s - inset);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(st);
        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setColor(0x45ffffff);
        cv.drawArc(arc, 0, 360, false, pt);
        // Same progress rule as ring: only with positive norm and kcal, capped at a full circle,
        // in another colour when intake exceeds the norm.
        if (norm > 0 && kcal > 0) {
            pt.setColor(kcal > norm ? 0xffffd4b0 : 0xffffffff);
            cv.drawArc(arc, -90, 360 * Math.min((float) kcal / norm, 1f), false, pt);
        }
        Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
        tx.setColor(0xffffffff);
        tx.setTextAlign(Paint.Align.CENTER);
        tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        String num = on ? num(kcal) : "—";
        // Text longer than five characters, such as a five-digit total with its separator, gets
        // the smaller size (36 px instead of 45.6 px).
        tx.setTextSize(s * (num.length() > 5 ? 0.15f : 0.19f));
        cv.drawText(num, s / 2f, s / 2f + s * 0.04f, tx);
        tx.setTypeface(Typeface.DEFAULT);
        tx.setTextSize(s * 0.09f);
        cv.drawText("ккал", s / 2f, s / 2f + s * 0.15f, tx);
        return bmp;
    }

    /** Только кнопка камеры. */
    static RemoteViews camera(Context ctx) {
        // Reads no cached data, so this view looks the same with or without a token.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_camera);
        v.setOnClickPendingIntent(R.id.root, open(ctx, DO_CAM));
        return v;
    }

    /** «Квадрат»: стрик + короткая строка + кнопка камеры. */
    static RemoteViews quick(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_quick);
        JSONObject d = data(ctx);
        if (!loggedIn(ctx) || d == null) {
            v.setTextViewText(R.id.streak, "Друг-диетолог");
            v.setTextViewText(
                    R.id.sub, loggedIn(ctx) ? "Обновляю…" : "Войдите в приложение");
        } else {
            // A missing or zero streak falls back to the invitation to start one.
            int streak = d.optInt("streak");
            v.setTextViewText(
                    R.id.streak,
                    streak > 0
                            ? "🔥 " + streak + " " + days(streak) + " подряд"
                            : "🔥 Начните серию сегодня");
            int kcal = d.optInt("kcal"), norm = d.optInt("norm");
            v.setTextViewText(
                    R.id.sub,
                    d.optInt("meals") == 0
                            ? "Сегодня ещё нет записей"
                            : "Сегодня "
                                    + num(kcal)
                                    + (norm > 0 ? " из " + num(norm) : "")
                                    + " ккал");
        }
        // голос остаётся только в «Большом»
        v.setViewVisibility(R.id.btn_cam, View.VISIBLE);
        v.setOnClickPendingIntent(R.id.root, open(ctx, DO_HOME));
        v.setOnClickPendingIntent(R.id.btn_cam, open(ctx, DO_CAM));
        return v;
    }

    /**
     * Picks the Russian plural for days: numbers ending in 1, except 11, take "день"; endings 2–4,
     * except 12–14, take "дня"; all others take "дней". So 21 gives "день", 23 gives "дня" and 12
     * gives "дней".
     */
    private static String days(int n) {
        int m = n % 10, c = n % 100;
        if (m == 1 && c != 11) return "день";
        if (m >= 2 && m <= 4 && (c < 12 || c > 14)) return "дня";
        return "дней";
    }
}
