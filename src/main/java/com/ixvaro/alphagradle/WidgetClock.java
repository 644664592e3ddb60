/*
 * Hands all clock widget work to WidgetClockReceiver: an update sends the shared timer broadcast,
 * and removing widgets can stop the minute alarm.
 */
package com.ixvaro.alphagradle;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class WidgetClock extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.sendBroadcast(WidgetClockReceiver.timerIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        if (am != null) {
            int[] ids = am.getAppWidgetIds(new ComponentName(context, getClass()));
            // An empty or null id list means no clock widget of this provider is placed, so the
            // pending alarm is cancelled and no further ticks occur.
            if (ids == null || ids.length <= 0) {
                WidgetClockReceiver.cancelAlarm(context);
            }
        }
    }

}
