// Stand-in for the tax base module's licence-checked form plug-in.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Stand-in for the tax base module's licence-checked form plug-in. No licence exists here: the form
 * shows the refusal and turns read-only on creation and binding, and every operation is cancelled.
 */
public abstract class AbstractLicenseCheckFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseCheckServiceHelper.refuse(getModel(), getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LicenseCheckServiceHelper.refuse(getModel(), getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        getView().showErrorNotification(LicenseCheckServiceHelper.MESSAGE);
        args.setCancel(true);
    }
}
