// Stand-in for the platform's OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Stand-in for the platform's OperationResult: success, message, validation and error infos,
 * validate errors by key, success pk ids and bill count of one operation.
 */
public class OperationResult extends AbstractOperationResult {

    private boolean success;
    private boolean showMessage = true;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> validateInfos = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private final ValidateResults validateResult = new ValidateResults();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** Validation infos of the validators, then the validate errors by key, then the error infos. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateInfos);
        validateResult.errors.forEach((key, list) -> list.forEach(r ->
                all.add(new ValidationErrorInfo("", "", 0, 0, key, "", r.getMessage(), ErrorLevel.Error))));
        all.addAll(errorInfos);
        return all;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errorInfos.add(info);
    }

    /** Used by the operation runtime for the messages of the validators. */
    public void addValidateInfo(ValidationErrorInfo info) {
        validateInfos.add(info);
    }

    public ValidateResults getValidateResult() {
        return validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /**
     * Validate errors grouped by key.
     */
    public static class ValidateResults {

        private final Map<String, List<ValidateResult>> errors = new LinkedHashMap<>();

        public void addValidateError(String key, ValidateResult result) {
            errors.computeIfAbsent(key, k -> new ArrayList<>()).add(result);
        }

        public List<ValidateResult> getValidateErrors(String key) {
            return errors.getOrDefault(key, new ArrayList<>());
        }
    }
}
