// Stand-in for the tax base module's template types.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tax base module's template types: declaration type to its display name.
 */
public class TemplateTypeConstant {

    public static final String DRAWBACK = "drawback";
    public static final String ETRSCSUM = "etrscsum";

    public static Map<String, String> getNsrtypemap() {
        Map<String, String> map = new HashMap<>(4);
        map.put(DRAWBACK, "外贸企业出口退税申报");
        map.put(ETRSCSUM, "生产企业出口退税申报");
        return map;
    }
}
