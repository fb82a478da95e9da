/*
 * Robolectric check that launching the main activity leaves a week of pending alarms, every one
 * aimed at the adhan receiver.
 */
package com.alberel.noor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSchedulesTheWeek() {
        // setup() drives the activity through onCreate, so scheduling has already run when get()
        // returns.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<ScheduledAlarm> week = shadowOf(a.getSystemService(AlarmManager.class))
                .getScheduledAlarms();
        // A range rather than an exact count lets the total vary with the time of day the test
        // runs.
        assertTrue(week.size() >= 30 && week.size() <= 35);
        for (ScheduledAlarm s : week) {
            // Each PendingIntent must name AdhanReceiver as its target class.
            assertEquals(AdhanReceiver.class.getName(),
                    shadowOf(s.operation).getSavedIntent().getComponent().getClassName());
        }
    }
}
