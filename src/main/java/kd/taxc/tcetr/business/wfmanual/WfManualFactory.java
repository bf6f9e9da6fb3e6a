/*
 * Maps write-off type ids to the manual write-off extension service for that enterprise type,
 * filled once in a static block; the two trade-enterprise ids each get their own instance of the
 * same implementation.
 */
package kd.taxc.tcetr.business.wfmanual;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.tcetr.business.wfmanual.impl.ScqyWfManualExtServiceImpl;
import kd.taxc.tcetr.business.wfmanual.impl.WmqyWfManualExtServiceImpl;
import kd.taxc.tcetr.common.constant.WriteOffConstant;

public class WfManualFactory {
	
	private static final Map<Long, IWfManualExtService> map = new HashMap<>();
    static {
    	//外贸企业
    	map.put(WriteOffConstant.WRITEOFF_WMQY, new WmqyWfManualExtServiceImpl());
    	//外贸企业
    	map.put(WriteOffConstant.WRITEOFF_WMQY_ELC, new WmqyWfManualExtServiceImpl());
    	//生产企业
		map.put(WriteOffConstant.WRITEOFF_SCQY, new ScqyWfManualExtServiceImpl());
    }
    
    /**
     * An id absent from the static block yields null.
     */
    public static IWfManualExtService getIWfManualExtService(Long writeOffId) {
        return map.get(writeOffId);
    }

}
