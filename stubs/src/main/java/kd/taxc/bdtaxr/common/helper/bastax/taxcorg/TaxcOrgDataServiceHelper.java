// Stand-in for the tax base module's tax-org service over the store entity bastax_taxorg (field org).
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's tax-org service over the store entity bastax_taxorg (field org).
 */
public class TaxcOrgDataServiceHelper {

    public static final String TAXORG = "bastax_taxorg";

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(long orgId) {
        return TaxResult.ok(QueryServiceHelper.exists(TAXORG, new QFilter[]{new QFilter("org", "=", orgId)}));
    }

    /** The tax org record of the org (data null when there is none). */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(TAXORG, "id,org,unifiedsocialcode,taxpayer",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return TaxResult.ok(rows == null || rows.length == 0 ? null : rows[0]);
    }
}
