// Stand-in for the platform's ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Stand-in for the platform's ValidationErrorInfo: an error message of one data entity of an operation.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final int dataEntityIndex;
    private final String message;

    public ValidationErrorInfo(Object pkValue, Object entryPkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
