// Stand-in for the platform's resource manager: returns the given text (formatted when args are given).
package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: returns the given text (formatted when args are given).
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text != null && args != null && args.length > 0 ? String.format(text, args) : text;
    }
}
