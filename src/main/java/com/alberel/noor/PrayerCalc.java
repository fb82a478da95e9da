package com.alberel.noor;

import java.time.LocalDate;

/**
 * يحسب أوقات الصلاة بصيغ الشمس التقريبية: الميل ومعادلة الزمن.
 * المخرجات بالدقائق بعد منتصف الليل المحلي: فجر، شروق، ظهر، عصر، مغرب، عشاء؛
 * وNaN لزاوية لا تبلغها الشمس ذلك اليوم.
 */
public final class PrayerCalc {

    private PrayerCalc() {}

    public static double[] times(int year, int month, int day, double lat, double lng,
                                 double tz, double fajrAngle, double ishaAngle) {
        // الأيام منذ J2000 عند الظهر المحلي تقريبًا.
        double n = LocalDate.of(year, month, day).toEpochDay() - 10957 - tz / 24;
        double g = Math.toRadians(357.529 + 0.98560028 * n);
        double q = 280.459 + 0.98564736 * n;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * n);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        double eqt = q / 15 - ra;
        eqt -= 24 * Math.round(eqt / 24);
        double decl = Math.asin(Math.sin(e) * Math.sin(l));
        double phi = Math.toRadians(lat);

        double noon = 12 + tz - lng / 15 - eqt;
        double rise = hourAngle(phi, decl, -0.833);
        // العصر: ظل الشيء مثله زائدًا ظل الزوال (الشافعي).
        double asr = hourAngle(phi, decl,
                Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.abs(phi - decl))))));
        double[] h = {noon - hourAngle(phi, decl, -fajrAngle), noon - rise, noon,
                noon + asr, noon + rise, noon + hourAngle(phi, decl, -ishaAngle)};
        for (int i = 0; i < h.length; i++) h[i] *= 60;
        return h;
    }

    /** الساعات بين الزوال وبلوغ الشمس ارتفاع {@code alt} درجة؛ NaN إن لم تبلغه. */
    private static double hourAngle(double phi, double decl, double alt) {
        double c = (Math.sin(Math.toRadians(alt)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        return Math.toDegrees(Math.acos(c)) / 15;
    }
}
