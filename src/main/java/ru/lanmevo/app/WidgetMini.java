/*
 * Round single-ring widget; each update fetches the day in the background and keeps the broadcast
 * open through goAsync until all widgets are redrawn.
 */
package ru.lanmevo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** «Круглый»: одно кольцо. */
public class WidgetMini extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        WidgetData.refresh(c, goAsync()::finish);
    }
}
