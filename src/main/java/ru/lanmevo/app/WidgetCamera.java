/*
 * Widget provider that, on each update, applies the views built by WidgetData.camera to all given
 * widget ids in one call.
 */
package ru.lanmevo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Виджет с кнопкой камеры; разметку собирает WidgetData.camera. */
public class WidgetCamera extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        manager.updateAppWidget(ids, WidgetData.camera(context));
    }
}
