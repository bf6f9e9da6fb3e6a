// Stand-in for the platform's ClosedCallBackEvent: a page opened with a close callback has closed.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Close callback with its action id and the data the closed page returned.
 */
public class ClosedCallBackEvent extends EventObject {

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
