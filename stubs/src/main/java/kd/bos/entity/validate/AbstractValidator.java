// Stand-in for the platform's validator base (AbstractValidator).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the platform's validator base: sees the operation's data entities and records errors.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();
    private boolean fatal;

    public abstract void validate();

    /** Called by the operation runtime before validate(). */
    public void setContext(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        errorInfos.add(new ValidationErrorInfo(data.getBillPkId(), "", data.getDataEntityIndex(), 0, "", "", message, ErrorLevel.Error));
    }

    /** As addErrorMessage, and the whole operation stops. */
    public void addFatalErrorMessage(ExtendedDataEntity data, String message) {
        addErrorMessage(data, message);
        fatal = true;
    }

    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    public boolean hasFatalError() {
        return fatal;
    }
}
