/*
 * Drives a minute-by-minute clock. Each timer broadcast writes the current time into every placed
 * clock widget, then books a one-shot alarm for the start of the next minute, which fires the same
 * broadcast again. Rescheduling cancels any pending alarm first, so only one tick is queued at a
 * time.
 */
package com.ixvaro.alphagradle;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixvaro.beach.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Schedules minute updates and updates widget text with current time
 */
public class WidgetClockReceiver extends BroadcastReceiver {

    /**
     * 24-hour hours and minutes, so 9:05 pm is shown as 21:05.
     */
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The same Intent, request code 1 and FLAG_ONE_SHOT must be used everywhere so cancelAlarm
     * finds the PendingIntent that scheduleNextUpdate created.
     */
    public static final Intent timerIntent = new Intent("com.alivewallpaperappinfo.ACTION_TIMER");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Redraw first, then reschedule; without the reschedule the one-shot alarm would not
        // repeat and the clock would stop.
        updateWidgets(context, Calendar.getInstance());
        scheduleNextUpdate(context);
    }

    public static void updateWidgets(Context context, Calendar cal) {
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        if (am != null) {
            int[] ids = am.getAppWidgetIds(new ComponentName(context, WidgetClock.class));
            // Each widget gets its own RemoteViews with only the time text set; with no widgets
            // placed the loop does nothing.
            for (int widgetId : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_digitalclock);
                views.setTextViewText(R.id.Time, timeFormat.format(cal.getTime()));
                am.updateAppWidget(widgetId, views);
            }
        }
    }

    public static void cancelAlarm(Context context) {
        // With FLAG_NO_CREATE this returns null instead of creating an entry when no matching
        // PendingIntent exists, so nothing is cancelled then.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, timerIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup no
            // longer finds it.
            sender.cancel();
        }

    }

    public static void scheduleNextUpdate(Context context) {
        final Calendar mCalendar = Calendar.getInstance();
        // Rounds up to the next whole minute: at 10:42:37.500 the seconds and milliseconds are
        // zeroed to 10:42:00.000, and adding one minute gives 10:43:00.000.
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        mCalendar.add(Calendar.MINUTE, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        cancelAlarm(context);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, timerIntent, PendingIntent.FLAG_ONE_SHOT);
        // RTC uses wall-clock time and does not wake a sleeping device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // in KitKat set() would not fire exactly on the given time to help in saving battery
            setExactAlarm(alarmManager, AlarmManager.RTC, mCalendar.getTimeInMillis(), sender);
        } else {
            alarmManager.set(AlarmManager.RTC, mCalendar.getTimeInMillis(), sender);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setExactAlarm(AlarmManager manager, int type, long triggerAtMillis, PendingIntent operation) {
        manager.setExact(type, triggerAtMillis, operation);
    }

}
