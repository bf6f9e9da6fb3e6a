// Stand-in for the write-off engine's warning exception.
package kd.mpscmm.mscommon.writeoff.common.util;

/**
 * A write-off problem the user is warned about.
 */
public class WfWarnException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WfWarnException(String message) {
        super(message);
    }
}
