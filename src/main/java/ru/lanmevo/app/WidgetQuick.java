/*
 * Square streak widget; on update it starts a background refresh and keeps the broadcast alive
 * until every widget is redrawn.
 */
package ru.lanmevo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** «Квадрат»: стрик + короткая строка + кнопка камеры. */
public class WidgetQuick extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        WidgetData.refresh(c, goAsync()::finish);
    }
}
