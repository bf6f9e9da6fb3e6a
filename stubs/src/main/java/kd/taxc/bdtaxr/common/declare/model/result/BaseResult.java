// Stand-in for the tax base module's declaration page answer.
package kd.taxc.bdtaxr.common.declare.model.result;

/**
 * Stand-in for the tax base module's declaration page answer: its code (OK when saved).
 */
public class BaseResult {

    public static final String OK = "0000";

    private final String code;

    public BaseResult(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
