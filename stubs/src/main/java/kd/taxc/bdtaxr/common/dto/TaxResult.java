// Stand-in for the tax base module's service answer.
package kd.taxc.bdtaxr.common.dto;

/**
 * Stand-in for the tax base module's service answer: success flag, message and data.
 */
public class TaxResult<T> {

    private boolean success;
    private String message;
    private T data;

    public TaxResult() {
    }

    public TaxResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(true, null, data);
    }

    public static <T> TaxResult<T> fail(String message, T data) {
        return new TaxResult<>(false, message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
