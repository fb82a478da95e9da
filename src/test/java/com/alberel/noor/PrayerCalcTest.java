/*
 * Checks PrayerCalc against fixed reference minutes for Cairo, and checks that unreachable
 * twilight angles give NaN at a high northern latitude at midsummer.
 */
package com.alberel.noor;

import static org.junit.Assert.*;

import org.junit.Test;

public class PrayerCalcTest {

    @Test
    public void cairoMatchesReference() {
        double[] t = PrayerCalc.times(2025, 1, 15, 30.0444, 31.2357, 2, 19.5, 17.5);
        double[] want = {320.6, 411.7, 724.5, 898.3, 1037.5, 1119.2};
        // A two-minute tolerance absorbs the approximate solar formulas.
        for (int i = 0; i < want.length; i++) assertEquals(want[i], t[i], 2);
    }

    @Test
    public void unreachedAngleIsNaN() {
        double[] t = PrayerCalc.times(2025, 6, 21, 64.1466, -21.9426, 0, 19.5, 17.5);
        assertTrue(Double.isNaN(t[0]));
        assertTrue(Double.isNaN(t[5]));
        assertEquals(175.2, t[1], 2);
        // Sunset above 1440 minutes falls past local midnight.
        assertEquals(1444.1, t[4], 2);
        assertFalse(Double.isNaN(t[3]));
    }
}
