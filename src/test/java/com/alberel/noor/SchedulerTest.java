/*
 * Drives Scheduler through Robolectric's alarm and notification shadows, using preferences the
 * test writes itself for a Cairo location. Each test schedules alarms, then either inspects the
 * saved PendingIntents or fires the earliest alarm and reads the single notification the receiver
 * posted. Together they cover the master switch, a per-prayer switch, exact-alarm mode, a
 * daylight-saving change, repeat scheduling and the five-second trial alarm.
 */
package com.alberel.noor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.LocalDate;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    private List<ScheduledAlarm> schedule(boolean adhanOn) {
        // Coordinates are stored as the raw long bits of the doubles, and adhan_asr is off in
        // every run. commit() writes synchronously, so scheduleAll sees these values.
        ctx.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("lat", Double.doubleToLongBits(30.0444))
                .putLong("lng", Double.doubleToLongBits(31.2357))
                .putBoolean("adhan_asr", false)
                .putBoolean("adhan_on", adhanOn)
                .commit();
        Scheduler.scheduleAll(ctx);
        return alarms.getScheduledAlarms();
    }

    /** يطلق أقرب تنبيه ويعيد الإشعار الوحيد الذي نشره. */
    private Notification fireNext() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper delivers the fired broadcast, so the notification is posted
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void weekOfAlarmsWithoutSwitchedOffPrayer() {
        List<ScheduledAlarm> week = schedule(true);
        long now = System.currentTimeMillis();
        // This range sits below MainActivityTest's 30–35 because one prayer is switched off here.
        assertTrue(week.size() >= 24 && week.size() <= 28);
        for (ScheduledAlarm a : week) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertTrue(shadowOf(a.operation).isBroadcast());
            assertNotEquals(Scheduler.NAMES[2], i.getStringExtra("prayer"));
            // Every trigger must fall within the next seven days (86,400,000 ms per day).
            assertTrue(a.triggerAtTime > now && a.triggerAtTime < now + 7 * 86_400_000L);
            // With exact alarms not granted, no alarm carries AlarmClockInfo.
            assertNull(a.getAlarmClockInfo());
        }
        // A second call must leave the count unchanged, so rescheduling replaces alarms instead of
        // adding to them.
        Scheduler.scheduleAll(ctx);
        assertEquals(week.size(), alarms.getScheduledAlarms().size());
    }

    @Test
    public void clockChangeKeepsPrayerInstants() {
        TimeZone was = TimeZone.getDefault();
        LocalDate on = LocalDate.now().plusDays(3), off = on.plusDays(99);
        // SimpleTimeZone months are zero-based, hence the -1. Daylight time starts three days
        // ahead, so the scheduled week crosses a clock change.
        TimeZone.setDefault(new SimpleTimeZone(0, "DST", on.getMonthValue() - 1,
                on.getDayOfMonth(), 0, 0, off.getMonthValue() - 1, off.getDayOfMonth(), 0, 0));
        try {
            Map<String, Long> utc = new HashMap<>();
            for (ScheduledAlarm a : schedule(true)) {
                // The trigger modulo one day gives its UTC time of day. Each prayer's first value
                // is kept, and later days must stay within 30 minutes of it, which a one-hour
                // shift would break.
                long t = a.triggerAtTime % 86_400_000L;
                String k = shadowOf(a.operation).getSavedIntent().getStringExtra("prayer");
                assertTrue(Math.abs(utc.computeIfAbsent(k, x -> t) - t) < 1_800_000L);
            }
        } finally {
            // Restores the default zone so later tests run in the normal zone.
            TimeZone.setDefault(was);
        }
    }

    @Test
    public void masterSwitchOffSchedulesNothing() {
        assertTrue(schedule(false).isEmpty());
    }

    @Test
    public void exactAlarmsAreAlarmClocks() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With exact alarms allowed, every alarm must carry AlarmClockInfo.
        for (ScheduledAlarm a : schedule(true)) assertNotNull(a.getAlarmClockInfo());
    }

    @Test
    public void adhanAlarmPostsPrayerWithSound() {
        schedule(true);
        String prayer = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getStringExtra("prayer");
        Notification n = fireNext();
        assertEquals(prayer, n.extras.getString(Notification.EXTRA_TITLE));
        // Looks up the channel the receiver created, using the id stored on the notification.
        NotificationChannel ch = nm.getNotificationChannel(n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertNotNull(ch.getSound());
    }

    @Test
    public void testAlarmPostsTrialAfterFiveSeconds() {
        Scheduler.scheduleTest(ctx, 5);
        assertEquals(1, alarms.getScheduledAlarms().size());
        long ahead = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // Time passes between scheduling and reading the clock, so the lead only has to be above 3
        // s and at most 5 s.
        assertTrue(ahead > 3_000 && ahead <= 5_000);
        Notification n = fireNext();
        assertEquals("تجربة الأذان", n.extras.getString(Notification.EXTRA_TITLE));
        // The trial notification must be the one posted under id 99.
        assertEquals(n, shadowOf(nm).getNotification(99));
    }
}
