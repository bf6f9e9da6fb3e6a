// Stand-in for the tax base module's declaration page answer.
package kd.taxc.bdtaxr.common.declare.model.result;

/**
 * Stand-in for the tax base module's declaration page answer: code (OK or FAIL) and message.
 */
public class BaseResult {

    public static final String OK = "0000";
    public static final String FAIL = "9999";

    private String code;
    private String message;

    public BaseResult() {
    }

    public BaseResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
