// Stand-in for the platform's base of operation and validation results (AbstractOperationResult).
package kd.bos.entity.operate;

/**
 * Stand-in for the platform's base of operation and validation results: carries a message.
 */
public class AbstractOperationResult {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
