/*
 * Refreshes the distribution-rate list when an edit form that DistributionRateEditPlugin tagged
 * with its close callback is closed.
 */
package kd.taxc.tcetr.formplugin.feed;

import kd.bos.form.CloseCallBack;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang.StringUtils;

public class DistributionRateListPlugin extends AbstractListPlugin {

    public static final String BILLLISTAP = "billlistap";

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        CloseCallBack closeCallBack = e.getCloseCallBack();
        // Callbacks with any other action id are ignored, so only closing the distribution-rate
        // edit form reloads the list.
        if (StringUtils.equals(DistributionRateEditPlugin.TCETR_DISTRIBUTION_RATE, closeCallBack.getActionId())) {
            BillList billlist = this.getControl(BILLLISTAP);
            billlist.refreshData();
        }
    }
}
