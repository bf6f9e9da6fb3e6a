// Stand-in for the platform's workflow service: the flowchart of a bill's process instance
// (store entity wf_processinstance, keyed by the bill's id in businesskey).
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Workflow views.
 */
public class WorkflowServiceHelper {

    /**
     * Opens the flowchart form wf_flowchart (custom params businesskey, processinstanceid) from the
     * page pageId; a bill without a process instance throws KDBizException.
     */
    public static void viewFlowchart(String pageId, Object pk, OpenStyle openStyle) {
        DynamicObject instance = QueryServiceHelper.queryOne("wf_processinstance", "id",
                new QFilter[] {new QFilter("businesskey", "=", String.valueOf(pk))});
        if (instance == null) {
            throw new KDBizException("The bill " + pk + " is not in a workflow.");
        }
        IFormView view = FormView.findView(pageId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_flowchart");
        parameter.getOpenStyle().setShowType(openStyle.getShowType());
        parameter.setCustomParam("businesskey", String.valueOf(pk));
        parameter.setCustomParam("processinstanceid", instance.getLong("id"));
        view.showForm(parameter);
    }
}
