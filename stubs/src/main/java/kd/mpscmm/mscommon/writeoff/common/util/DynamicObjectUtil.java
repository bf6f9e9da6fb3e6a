// Stand-in for the write-off engine's field path helper.
package kd.mpscmm.mscommon.writeoff.common.util;

/**
 * Field path helpers.
 */
public class DynamicObjectUtil {

    /**
     * The text after the last '.' ("entryentity.amount" gives "amount"), or the key itself.
     */
    public static String getLastKey(String key) {
        return key == null ? null : key.substring(key.lastIndexOf('.') + 1);
    }
}
