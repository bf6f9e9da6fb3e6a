// Stand-in for the platform's business exception (unchecked).
package kd.bos.exception;

/**
 * Stand-in for the platform's business exception (unchecked).
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
