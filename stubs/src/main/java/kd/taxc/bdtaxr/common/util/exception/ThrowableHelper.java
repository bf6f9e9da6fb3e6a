// Stand-in for the tax base module's exception helper.
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the tax base module's exception helper: the stack trace as text.
 */
public class ThrowableHelper {

    public static String toString(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
