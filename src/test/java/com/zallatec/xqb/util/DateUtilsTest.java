/*
 * Checks DateUtils.relativeTimeText against a fixed now: a 40-day gap reads in days, and an exact
 * two-hour gap reads in hours with "0分钟" still written.
 */
package com.zallatec.xqb.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The relative time texts of DateUtils (it logs through android.util.Log, hence Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /** Forty days read in days, exactly two hours in hours. */
    @Test
    public void relativeTimeOfLongGapsAndWholeHours() {
        Date now = new Date();
        // 40L keeps the product in long; in int, 40 * 24 * 3600 * 1000 = 3,456,000,000 would
        // overflow Integer.MAX_VALUE.
        assertEquals("40天前", DateUtils.relativeTimeText(new Date(now.getTime() - 40L * 24 * 3600 * 1000), now));
        assertEquals("2小时0分钟前", DateUtils.relativeTimeText(new Date(now.getTime() - 2L * 3600 * 1000), now));
    }
}
