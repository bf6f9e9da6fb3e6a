// Stand-in for the tax base module's check answer.
package kd.taxc.bdtaxr.common.vo;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the tax base module's check answer: success, message and an optional operation result.
 */
public class ValidDataResultVo {

    private final Boolean success;
    private final String message;
    private final OperationResult operationResult;

    private ValidDataResultVo(Boolean success, String message, OperationResult operationResult) {
        this.success = success;
        this.message = message;
        this.operationResult = operationResult;
    }

    public static ValidDataResultVo fail(String message) {
        return new ValidDataResultVo(Boolean.FALSE, message, null);
    }

    public static ValidDataResultVo fail(String message, OperationResult operationResult) {
        return new ValidDataResultVo(Boolean.FALSE, message, operationResult);
    }

    public static ValidDataResultVo success() {
        return new ValidDataResultVo(Boolean.TRUE, null, null);
    }

    public static ValidDataResultVo success(String message) {
        return new ValidDataResultVo(Boolean.TRUE, message, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
