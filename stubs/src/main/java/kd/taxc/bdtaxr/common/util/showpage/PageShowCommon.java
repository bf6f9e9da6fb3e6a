// Stand-in for the tax base module's page opener.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the tax base module's page opener: bills, forms and bill lists through the parent
 * view; the close callback of a bill or form goes to the plug-in with actionId = formId.
 */
public class PageShowCommon {

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView parent,
                                Map<String, Object> params, OperationStatus status, IFormPlugin plugin) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (pkId != null) {
            p.setPkId(pkId);
        }
        if (status != null) {
            p.setStatus(status);
        }
        open(p, formId, showType, parent, params, plugin);
    }

    public static void showForm(ShowType showType, String formId, IFormView parent, Map<String, Object> params,
                                IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        open(p, formId, showType, parent, params, plugin);
    }

    public static void showBillList(ShowType showType, String formId, IFormView parent, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        open(p, formId, showType, parent, params, null);
    }

    private static void open(FormShowParameter p, String formId, ShowType showType, IFormView parent, Map<String, Object> params,
                             IFormPlugin plugin) {
        p.getOpenStyle().setShowType(showType);
        if (params != null) {
            p.setCustomParams(new HashMap<>(params));
        }
        if (plugin != null) {
            p.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        parent.showForm(p);
    }
}
