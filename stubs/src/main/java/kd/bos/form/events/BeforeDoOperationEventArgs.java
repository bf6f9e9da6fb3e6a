// Stand-in for the platform's BeforeDoOperationEventArgs: an operation is about to run (may cancel).
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised before an operation; the source is the FormOperate. A plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
