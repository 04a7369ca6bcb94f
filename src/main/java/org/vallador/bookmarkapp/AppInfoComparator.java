/*
 * Orders AppInfo entries by case-insensitive title through compare, or newest-first by update date
 * through compareDate. In both methods a null entry or a null field counts as equal.
 */
package org.vallador.bookmarkapp;

import java.util.Comparator;
import java.util.Date;

public class AppInfoComparator implements Comparator<AppInfo> {
    @Override
    public int compare(AppInfo data1, AppInfo data2) {
        int compare = 0;
        if (data1 != null && data2 != null) {
            CharSequence c1 = data1.getTitle();
            CharSequence c2 = data2.getTitle();
            if (c1 != null && c2 != null) {
                // Both titles are upper-cased, so "apple" and "Apple" compare as 0.
                String d1 = c1.toString().toUpperCase();
                String d2 = c2.toString().toUpperCase();

                compare = d1.compareTo(d2);
            }
        }

        return compare;
    }

    public int compareDate(AppInfo data1, AppInfo data2) {
        int compare = 0;
        if (data1 != null && data2 != null) {
            Date d1 = data1.getUpdateDate();
            Date d2 = data2.getUpdateDate();

            if (d1 != null && d2 != null) {
                // Date.compareTo returns -1, 0 or 1, so negating it cannot overflow. A later d1
                // gives 1, which becomes -1, so d1 sorts first.
                compare = d1.compareTo(d2);
                compare *= -1;
            }
        }

        return compare;
    }
}
