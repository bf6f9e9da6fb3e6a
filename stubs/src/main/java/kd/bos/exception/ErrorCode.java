// Stand-in for the platform's error code: a code and a message text.
package kd.bos.exception;

/**
 * Stand-in for the platform's error code: a code and a message text.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
