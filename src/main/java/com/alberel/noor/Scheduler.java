/*
 * Schedules adhan broadcasts for the five daily prayers over the next seven days, reading the
 * master switch, per-prayer switches and saved coordinates from the "noor" preferences. For each
 * day, scheduleAll asks PrayerCalc for that day's times and turns each chosen time into an epoch
 * millisecond with atMinutes. It then cancels or sets one PendingIntent per prayer and day, built
 * by intentFor. Exact alarm-clock alarms are used when exactAllowed permits them, and inexact
 * idle-allowed alarms are used otherwise. The same slot/day request code is used both to cancel
 * and to set, so calling scheduleAll again replaces the earlier schedule.
 */
package com.alberel.noor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * يضبط تنبيهات الأذان لأوقات الصلوات الخمس للأيام القادمة،
 * باستخدام {@link AlarmManager#setAlarmClock} حين يُسمح بالإنذارات الدقيقة.
 */
public final class Scheduler {

    public static final String PREFS = "noor";
    /**
     * KEYS, NAMES and IDX are parallel arrays indexed by slot i (0–4), and intentFor reuses that
     * slot number.
     */
    public static final String[] KEYS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    public static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    // فهارس PrayerCalc: 0 فجر، 2 ظهر، 3 عصر، 4 مغرب، 5 عشاء.
    static final int[] IDX = {0, 2, 3, 4, 5};
    /** عدد الأيام الأمامية المجدولة. */
    private static final int DAYS_AHEAD = 7;

    private Scheduler() {}

    /**
     * يجدول أذان كل صلاة إن فُعّل كل من العامّ والصلاة، ويلغي إنذار الصلوات
     * المعطّلة أو التي فات وقتها.
     */
    public static void scheduleAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean adhanOn = p.getBoolean("adhan_on", true);
        double lat = Double.longBitsToDouble(
                p.getLong("lat", Double.doubleToLongBits(23.1316)));
        double lng = Double.longBitsToDouble(
                p.getLong("lng", Double.doubleToLongBits(35.6044)));

        for (int d = 0; d < DAYS_AHEAD; d++) {
            Calendar day = Calendar.getInstance();
            // day keeps the current time of day, and atMinutes later resets it to midnight before
            // adding the prayer minutes.
            day.add(Calendar.DAY_OF_YEAR, d);
            // That day's UTC offset at local noon in hours; for example, 10_800_000 ms gives 3.0.
            double tz = day.getTimeZone().getOffset(atMinutes(day, 720)) / 3_600_000.0;
            double[] t = PrayerCalc.times(day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE),
                    lat, lng, tz, 19.5, 17.5);

            for (int i = 0; i < KEYS.length; i++) {
                PendingIntent pi = intentFor(ctx, i, d, NAMES[i]);
                // Both the master switch and each per-prayer switch default to on when no value
                // has been saved.
                boolean on = adhanOn && p.getBoolean("adhan_" + KEYS[i], true);
                long when = atMinutes(day, t[IDX[i]]);

                // Alarms that are disabled, already past, or less than 45 s away are cancelled
                // instead of set, which also clears any alarm left by an earlier run for that slot
                // and day.
                if (!on || when <= System.currentTimeMillis() + 45_000L) {
                    am.cancel(pi);
                    continue;
                }

                try {
                    if (exactAllowed(am)) {
                        am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, pi), pi);
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                    }
                } catch (Exception ignored) {
                    // If the exact call throws, an inexact alarm is still attempted, and any
                    // second failure is silently dropped.
                    try {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                    } catch (Exception ignored2) {}
                }
            }
        }
    }

    /**
     * هل يمكن جدولة إنذارات دقيقة؟ في Android 12+ (API 31) يُسأل النظام عبر
     * canScheduleExactAlarms، وأي خطأ يُعدّ رفضًا.
     */
    static boolean exactAllowed(AlarmManager am) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try { return am.canScheduleExactAlarms(); } catch (Exception e) { return false; }
    }

    /** تجربة فورية: ينبّه بعد {@code sec} ثانية لاختبار الصوت والإشعار. */
    public static void scheduleTest(Context ctx, int sec) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Slot 99 gives request code 9900, which cannot collide with the prayer codes 0–406.
        PendingIntent pi = intentFor(ctx, 99, 0, "تجربة الأذان");
        long when = System.currentTimeMillis() + sec * 1000L;
        try {
            if (exactAllowed(am)) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, pi), pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (Exception ignored) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } catch (Exception ignored2) {}
        }
    }

    static long atMinutes(Calendar day, double minutes) {
        // A NaN time becomes Long.MAX_VALUE rather than a time of day.
        if (Double.isNaN(minutes)) return Long.MAX_VALUE;
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        // A lenient field: counts clock time even on a day the clock changes.
        c.set(Calendar.MINUTE, (int) Math.round(minutes));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: 754.6 minutes rounds to 755 and gives 12:35 local on that day.
        return c.getTimeInMillis();
    }

    static PendingIntent intentFor(Context ctx, int slot, int day, String name) {
        Intent i = new Intent(ctx, AdhanReceiver.class);
        i.setAction("com.alberel.noor.ADHAN");
        i.putExtra("prayer", name);
        i.putExtra("slot", slot);
        // Because day is always below 100, every (slot, day) pair gets its own code; for example,
        // asr (slot 2) on day 3 gets 203.
        int code = slot * 100 + day;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so a stored
        // alarm always carries the latest prayer name.
        return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
