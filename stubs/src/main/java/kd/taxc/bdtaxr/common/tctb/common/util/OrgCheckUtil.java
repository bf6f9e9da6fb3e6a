// Stand-in for the tax base module's org check of a form.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * Stand-in for the tax base module's org check of a form: is the org a tax org the user may use,
 * and the default org of the form.
 */
public class OrgCheckUtil {

    /** True when the org is rejected (blank, not a tax org, or not permitted); the reason is shown. */
    public static boolean check(IFormView view, String orgId, String appId, Object unused) {
        String msg = null;
        if (orgId == null || !orgId.trim().matches("\\d+") || Long.parseLong(orgId.trim()) == 0L) {
            msg = "请选择税务组织。";
        } else if (!TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(Long.parseLong(orgId.trim())).getData()) {
            msg = "当前组织不是税务组织，请前往基础资料进行配置。";
        } else if (!PermissionUtils.hasOrgPerm(Long.parseLong(orgId.trim()))) {
            msg = "您没有该税务组织的权限。";
        }
        if (msg != null && view != null) {
            view.showErrorNotification(msg);
        }
        return msg != null;
    }

    /** Sets the form's "org" to the given org when it is among permOrgs, else to the first; null when none. */
    public static Long setDefaultOrg(IFormView view, Long orgId, DynamicObjectCollection permOrgs) {
        if (permOrgs == null || permOrgs.isEmpty()) {
            return null;
        }
        Long chosen = permOrgs.get(0).getLong("id");
        for (DynamicObject row : permOrgs) {
            if (orgId != null && orgId.longValue() == row.getLong("id")) {
                chosen = orgId;
            }
        }
        view.getModel().setValue("org", chosen);
        return chosen;
    }
}
