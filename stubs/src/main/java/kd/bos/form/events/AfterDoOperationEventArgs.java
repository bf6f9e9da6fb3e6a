// Stand-in for the platform's AfterDoOperationEventArgs: an operation of a page has run.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Raised after an operation; the source is the FormOperate.
 */
public class AfterDoOperationEventArgs extends EventObject {

    private final String operateKey;

    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
