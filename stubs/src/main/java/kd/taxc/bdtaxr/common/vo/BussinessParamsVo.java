// Stand-in for the tax base module's parameters of a declaration fetch plug-in.
package kd.taxc.bdtaxr.common.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tax base module's parameters of a declaration fetch plug-in.
 */
public class BussinessParamsVo {

    private Map<String, Object> extendParams = new HashMap<>();

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
