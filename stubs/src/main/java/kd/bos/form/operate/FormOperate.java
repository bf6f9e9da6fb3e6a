// Stand-in for the platform's FormOperate: an operation invoked on a page (key, option, entity, name).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

/**
 * An operation invoked on a page; the source of the before/after operation events.
 */
public class FormOperate {

    private final String operateKey;

    private final OperateOption option;

    private final String entityId;

    private final LocaleString operateName;

    public FormOperate(String operateKey, OperateOption option, String entityId, LocaleString operateName) {
        this.operateKey = operateKey;
        this.option = option;
        this.entityId = entityId;
        this.operateName = operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return entityId;
    }

    public LocaleString getOperateName() {
        return operateName;
    }
}
