package kd.taxc.tcetr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.DataStore;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Lays a fresh store, form runtime and job runtime for a test, as user 1 in org 1, loaded with one
 * records file; and tries an operation of a page from just behind its licence check.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(String recordsFile) {
        DataStore.reset();
        FormDriver.reset();
        JobForm.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
        DataStore.loadJson(recordsFile);
    }

    /**
     * Runs an operation of a page as the form runtime runs one that the licence check lets through:
     * the plug-ins' beforeDoOperation (may cancel), the operation on the page's data, its result
     * shown, then their afterDoOperation.
     */
    public static void operateBehindLicence(IFormView view, String operateKey) {
        FormOperate operate = new FormOperate(operateKey, OperateOption.create(), view.getEntityId(), new LocaleString(operateKey));
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        view.getService(FormViewPluginProxy.class).getPlugIns().forEach(p -> plugins.add((AbstractFormPlugin) p));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, view.getEntityId(),
                new DynamicObject[] {view.getModel().getDataEntity()}, operate.getOption());
        view.showOperationResult(result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
    }
}
