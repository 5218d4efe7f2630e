/*
 * Shows the service's web page in a WebView and loads it with the "do" extra of whichever intent
 * starts or reaches the activity, added as ?do= unless that extra is absent or home. The page
 * reaches the app through Bridge: the token and the day JSON go to WidgetData, and chat visibility
 * goes to Notifier. The chat field is shared by the bridge and the lifecycle, so Notifier.visible
 * is true only while the chat is shown and the activity is resumed.
 */
package ru.lanmevo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

/**
 * Веб-приложение сервиса в WebView. Виджеты, ярлыки и уведомление открывают его с действием
 * «do» (home, cam, voice, chat), которое уходит странице параметром ?do=.
 */
public class MainActivity extends Activity {
    /**
     * Always ends in a slash, so open() can append "?do=" straight after it; tests set api.base,
     * and otherwise the built-in default is used.
     */
    private static final String BASE =
            System.getProperty("api.base", "https://service.example") + "/";
    private WebView web;
    /** Чат открыт на странице; пока активити на паузе, Notifier об этом не знает. */
    private volatile boolean chat;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Ссылки сервиса открываются здесь же, а не во внешнем браузере.
        web.setWebViewClient(new WebViewClient());
        // The page sees this object as window.App, and Home.bridge looks it up by the same name.
        web.addJavascriptInterface(new Bridge(), "App");
        setContentView(web);
        open(getIntent());
        Notifier.schedule(this);
        WidgetData.refresh(this, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
            // On API 33 and up, back can arrive through this dispatcher instead of onBackPressed,
            // so both routes lead to back().
            NotificationApiHelper.getBackDispatcher(this)
                    .registerOnBackInvokedCallback(
                            OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the newest intent rather than the one that first started the
        // activity.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String action = intent.getStringExtra("do");
        // For example, "cam" loads BASE + "?do=cam", while "home" or no extra loads BASE alone;
        // Uri.encode keeps a value such as "a&b" as one parameter ("a%26b").
        web.loadUrl(action == null || action.equals(WidgetData.DO_HOME)
                ? BASE
                : BASE + "?do=" + Uri.encode(action));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cleared the flag, so a chat that stayed open counts as visible again.
        Notifier.visible = chat;
    }

    @Override
    protected void onPause() {
        Notifier.visible = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /** Назад по истории страницы, а с первой страницы — выход. */
    private void back() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    /** Мост для страницы: window.App.*. */
    final class Bridge {
        /** Вход (токен) или выход (пустая строка / null). */
        @JavascriptInterface
        public void setToken(String token) {
            WidgetData.setToken(MainActivity.this, token);
        }

        /** JSON сегодняшнего дня для виджетов. */
        @JavascriptInterface
        public void save(String json) {
            WidgetData.save(MainActivity.this, json);
        }

        /** Чат показан или скрыт. */
        @JavascriptInterface
        public void chat(boolean shown) {
            // Bridge methods are called on a WebView thread rather than the main one, which is why
            // the field that onResume reads is volatile.
            chat = shown;
            Notifier.visible = shown;
            if (shown) Notifier.markSeen(MainActivity.this);
        }
    }
}
