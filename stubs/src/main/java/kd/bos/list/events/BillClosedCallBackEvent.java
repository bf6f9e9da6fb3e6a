// Stand-in for the platform's BillClosedCallBackEvent: a bill opened from a list has closed.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

/**
 * Close of a bill opened from a list, with the bill's close callback (may be null) and returned data.
 */
public class BillClosedCallBackEvent extends EventObject {

    private final CloseCallBack closeCallBack;

    private final Object returnData;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object returnData) {
        super(source);
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }
}
