// Stand-in for the tax base module's org tree helper.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * Stand-in for the tax base module's org tree helper: permitted tax orgs and page cache reading.
 */
public class TreeUtils {

    /** bos_org rows (id, name, number) of the permitted orgs that are tax orgs, by number. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean taxOrgOnly) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TaxcOrgDataServiceHelper.TAXORG, "org", new QFilter[0])) {
            long id = row.getLong("org");
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)) {
                ids.add(id);
            }
        }
        QFilter filter = taxOrgOnly ? new QFilter("id", "in", ids)
                : perm.hasAllOrgPerm() ? null : new QFilter("id", "in", perm.getHasPermOrgs());
        return QueryServiceHelper.query("bos_org", "id,name,number",
                filter == null ? new QFilter[0] : new QFilter[]{filter}, "number");
    }

    /** The cached JSON value parsed as the class, or null when absent. */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> cls) {
        String value = pageCache.get(key);
        return value == null || value.isEmpty() ? null : JSON.parseObject(value, cls);
    }
}
