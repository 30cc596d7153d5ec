/*
 * Counts whole calendar days between two millisecond timestamps in the device's default time zone.
 * It compares day-of-year values and adds full year lengths when the years differ, so argument
 * order does not change the result.
 */
package io.belnetia.common.util;

import java.util.Calendar;

public class DateUtils {
    public static int daysBetween(long beginTimestamp, long endTimestamp) {
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTimeInMillis(beginTimestamp);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(endTimestamp);
        int begin = calendarBegin.get(Calendar.DAY_OF_YEAR);
        int end = calendarEnd.get(Calendar.DAY_OF_YEAR);
        int beginYear = calendarBegin.get(Calendar.YEAR);
        int endYear = calendarEnd.get(Calendar.YEAR);

        // Each full year from beginYear up to, but not including, endYear adds 365 or 366 days
        // under the Gregorian leap rule. The day-of-year difference then corrects for the partial
        // years. Example: day 365 of 2023 to day 1 of 2024 gives 365 + (1 - 365) = 1.
        if (beginYear < endYear) {
            int count = 0;
            for (int i = beginYear; i < endYear; i++) {
                if (((i % 4) == 0 && (i % 100) != 0) || (i % 400) == 0)
                    count += 366;
                else
                    count += 365;
            }
            return Math.abs(count + (end - begin));
        } else if (beginYear > endYear) {
            int count = 0;
            for (int i = endYear; i < beginYear; i++) {
                if (((i % 4) == 0 && (i % 100) != 0) || (i % 400) == 0)
                    count += 366;
                else
                    count += 365;
            }
            return Math.abs(count + (begin - end));
        }
        // Within the same year only the day-of-year difference counts, made non-negative by
        // Math.abs.
        return Math.abs(end - begin);
    }
}
