// Stand-in for the tax base module's org licence check of a form.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Stand-in for the tax base module's org licence check of a form. No licence exists here, so it
 * always refuses: it shows the refusal, disables the form's fields and sets the page cache flag
 * LICENCE_REFUSED ("licence_refused" = "true"), on which the form runtime refuses every operation
 * but refresh and close before any plug-in sees it.
 */
public class LicenseCheckServiceHelper {

    public static final String LICENCE_REFUSED = "licence_refused";
    public static final String MESSAGE = "当前组织未获得本应用的许可，无法使用此功能。";

    private static final String REFUSAL_SHOWN = "licence_refusal_shown";

    public static void checkOrgAuth(IDataModel model, IFormView view) {
        refuse(model, view);
        view.getPageCache().put(LICENCE_REFUSED, "true");
    }

    /** Shows the refusal (once per view) and disables the form's fields. */
    public static void refuse(IDataModel model, IFormView view) {
        if (!"true".equals(view.getPageCache().get(REFUSAL_SHOWN))) {
            view.getPageCache().put(REFUSAL_SHOWN, "true");
            view.showErrorNotification(MESSAGE);
        }
        if (model != null && model.getDataEntityType() != null) {
            Map<String, IDataEntityProperty> fields = model.getDataEntityType().getAllFields();
            view.setEnable(Boolean.FALSE, fields.keySet().toArray(new String[0]));
        }
    }
}
