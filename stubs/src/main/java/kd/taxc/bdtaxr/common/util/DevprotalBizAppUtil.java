// Stand-in for the tax base module's app lookup.
package kd.taxc.bdtaxr.common.util;

/**
 * Stand-in for the tax base module's app lookup: the app id of an app number (the number itself,
 * as the metadata's "app" values are numbers).
 */
public class DevprotalBizAppUtil {

    public static String getTaxcAppByNumber(String appNumber) {
        return appNumber;
    }
}
