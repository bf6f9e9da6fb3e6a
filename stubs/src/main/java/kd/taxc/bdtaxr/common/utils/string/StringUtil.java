// Stand-in for the tax base module's second string helper (package utils).
package kd.taxc.bdtaxr.common.utils.string;

/**
 * Stand-in for the tax base module's second string helper (package utils).
 */
public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
