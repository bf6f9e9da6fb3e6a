// Stand-in for the tax base module's date helper.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the tax base module's date helper: formatting, parsing and month arithmetic.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYYMM = "yyyyMM";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", YYYY_MM_DD, "yyyy-MM", "yyyyMMdd", YYYYMM};

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, yyyy-MM, yyyyMMdd or yyyyMM; null for blank or other text. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        for (String p : PATTERNS) {
            Date d = stringToDate2(t, p);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public static Date stringToDate2(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** 23:59:59 of the given day. */
    public static Date getDayLast(Date date) {
        Calendar c = day(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = day(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = day(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** Last day of last month (00:00:00). */
    public static Date getLastMaxMonthDate() {
        return getLastDateOfMonth(addMonth(new Date(), -1));
    }

    /** Tax period kind of the span from start to end: "month", "quarter", "halfyear", "year", else "day". */
    public static String getTaxLimit(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
        boolean whole = s.get(Calendar.DAY_OF_MONTH) == 1
                && e.get(Calendar.DAY_OF_MONTH) == e.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (!whole) {
            return "day";
        }
        switch (months) {
            case 1: return "month";
            case 3: return "quarter";
            case 6: return "halfyear";
            case 12: return "year";
            default: return "day";
        }
    }
}
