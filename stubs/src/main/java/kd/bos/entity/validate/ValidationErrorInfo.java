// Stand-in for the platform's ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Stand-in for the platform's ValidationErrorInfo: an error message of one data entity of an operation.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(Object pkValue, Object entryPkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
