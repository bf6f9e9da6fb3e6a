// Stand-in for the tax base module's tax-org reader.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the tax base module's tax-org reader: taxpayer number and name of a bastax_taxorg record.
 */
public class TaxOrgUtil {

    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString("unifiedsocialcode");
    }

    public static String getTaxpayer(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString("taxpayer");
    }
}
