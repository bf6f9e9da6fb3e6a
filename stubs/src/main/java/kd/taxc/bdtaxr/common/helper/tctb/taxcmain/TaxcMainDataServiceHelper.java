// Stand-in for the tax base module's tax main data service over the store entity tctb_taxmain.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's tax main data service over the store entity tctb_taxmain
 * (org, billstatus, enable, taxoffice).
 */
public class TaxcMainDataServiceHelper {

    public static final String TAXMAIN = "tctb_taxmain";

    /** Data true when the org's tax main record is audited (billstatus C) and enabled (enable 1). */
    public static TaxResult<Boolean> isTaxcMainByOrgId(long orgId) {
        return TaxResult.ok(QueryServiceHelper.exists(TAXMAIN, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C"), new QFilter("enable", "=", "1")}));
    }

    /** Tax office ids of the orgs' tax main records (zero ids left out). */
    public static TaxResult<List<Long>> queryTaxOfficeIdByOrgId(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAXMAIN, "taxoffice",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            long id = row.getLong("taxoffice");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return TaxResult.ok(ids);
    }
}
