/*
 * Wide widget with macro bars and input buttons; an update fetches the day off the main thread and
 * finishes the async broadcast afterwards.
 */
package ru.lanmevo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** «Большой»: кольцо + три полоски макросов + кнопки ввода. */
public class WidgetWide extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        WidgetData.refresh(c, goAsync()::finish);
    }
}
