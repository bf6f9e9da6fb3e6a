// Stand-in for the tax base module's org F7 helper.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the tax base module's org F7 helper: limits the pick to the permitted tax orgs.
 */
public class OrgUtils {

    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, Object a, Object b, Object c) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true)) {
            ids.add(row.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>();
        if (evt.getCustomQFilters() != null) {
            filters.addAll(evt.getCustomQFilters());
        }
        filters.add(new QFilter("id", "in", ids));
        evt.setCustomQFilters(filters);
    }
}
