// Stand-in for the tax base module's licence check service.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Stand-in for the tax base module's licence check service. No licence exists here, so every org
 * is refused: not successful, data TRUE (callers treat TRUE data as "check failed") and the message.
 */
public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Boolean> check(long orgId, String appNumber) {
        return TaxResult.fail(LicenseCheckServiceHelper.MESSAGE, Boolean.TRUE);
    }
}
