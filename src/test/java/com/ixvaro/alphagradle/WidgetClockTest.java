/*
 * Tests the clock widget. A placed widget shows the current time and schedules an RTC alarm at the
 * next whole minute. The alarm is cancelled when the last widget is deleted and kept while another
 * widget remains. Deletions are delivered straight to a new WidgetClock's onReceive instead of
 * through the widget host.
 */
package com.ixvaro.alphagradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvaro.beach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetClockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Delivers ACTION_APPWIDGET_DELETED for one id directly to a new receiver.
     */
    private void delete(int id) {
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        new WidgetClock().onReceive(app, deleted);
    }

    @Test
    public void placedWidgetShowsTimeAndTicksEachMinute() {
        // Read before the widget is placed, so both expected values come from the same instant.
        long before = System.currentTimeMillis();
        int id = widgets.createWidget(WidgetClock.class, R.layout.widget_digitalclock);
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = widgets.getViewFor(id).findViewById(R.id.Time);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(before)), time.getText().toString());
        // The alarm is at the next minute boundary: at before = 125000 ms, 125000 / 60000 = 2, and
        // (2 + 1) × 60000 = 180000.
        assertEquals((before / 60000 + 1) * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // RTC does not wake the device, so the tick waits until the device is awake.
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
    }

    @Test
    public void alarmStopsWithTheLastWidget() {
        // The timer broadcast alone schedules one alarm even though no widget is placed yet.
        app.sendBroadcast(WidgetClockReceiver.timerIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // the home screen has removed the last widget
        delete(5);
        // With no widgets left, the deletion cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        int[] ids = widgets.createWidgets(WidgetClock.class, R.layout.widget_digitalclock, 2);
        shadowOf(Looper.getMainLooper()).idle();
        delete(ids[0]);
        // Deleting one of two widgets keeps the single alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
