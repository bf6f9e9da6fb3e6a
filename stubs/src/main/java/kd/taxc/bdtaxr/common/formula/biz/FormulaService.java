// Stand-in for the tax base module's formula service.
package kd.taxc.bdtaxr.common.formula.biz;

import kd.bos.form.IPageCache;

/**
 * Stand-in for the tax base module's formula service: cancelling drops the unsaved cell values the
 * declaration page pushed into the root page's cache ("showData"); reopening the page puts the
 * stored ones back.
 */
public class FormulaService {

    public static void cancel(IPageCache rootPageCache) {
        rootPageCache.remove("showData");
    }
}
