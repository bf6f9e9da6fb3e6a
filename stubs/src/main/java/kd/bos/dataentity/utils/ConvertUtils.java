// Part of the stand-in data layer: value conversions and comparison.
package kd.bos.dataentity.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Value conversions shared by the stand-in data layer (DynamicObject getters and setters, QFilter).
 */
public class ConvertUtils {

    /** A number as BigDecimal (null or blank text gives null; a DynamicObject gives its id). */
    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static int toInt(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? 0 : d.intValue();
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null || v instanceof Boolean) {
            return Boolean.TRUE.equals(v);
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** Text of a value (BigDecimal without exponent, a date as yyyy-MM-dd HH:mm:ss). */
    public static String toStr(Object v) {
        v = plain(v);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** A date from a Date, epoch millis, LocalDate(Time) or text yyyy-MM-dd[ HH:mm[:ss]] / yyyy-MM. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        String pattern = s.length() >= 19 ? "yyyy-MM-dd HH:mm:ss" : s.length() >= 16 ? "yyyy-MM-dd HH:mm"
                : s.length() >= 8 ? "yyyy-MM-dd" : "yyyy-MM";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }

    /**
     * Compares two values: dates as dates, numbers by value (text converted), booleans as booleans, else as
     * text. Gives null when they cannot be compared.
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return toDate(a).compareTo(toDate(b));
            }
            if (a instanceof Number || b instanceof Number) {
                return toDecimal(a).compareTo(toDecimal(b));
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(toBoolean(a), toBoolean(b));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    /** A referenced object stands for its id, a LocaleString for its text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }
}
