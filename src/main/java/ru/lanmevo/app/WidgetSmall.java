/*
 * Small ring-and-phrase widget; an update starts a background fetch, and goAsync's finish runs
 * once all widgets are redrawn.
 */
package ru.lanmevo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** «Маленький»: кольцо и фраза. */
public class WidgetSmall extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        WidgetData.refresh(c, goAsync()::finish);
    }
}
