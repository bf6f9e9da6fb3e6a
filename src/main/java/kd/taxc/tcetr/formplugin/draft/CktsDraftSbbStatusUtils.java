/*
 * Static helpers that write declaration-form links and status back onto draft records, picking the
 * draft entity from a type key. Each method does nothing for a null or empty id list. Otherwise it
 * loads only the fields it changes, sets them on every loaded draft and saves them through
 * SaveServiceHelper.update.
 */
package kd.taxc.tcetr.formplugin.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class CktsDraftSbbStatusUtils {

    /**
     * Only the drawback and etrscsum type keys are mapped to draft entities.
     */
    private static final Map<String, String> TYPETOPAGEMAP = new HashMap<String, String>() {
        {
            put("drawback", "tcetr_ckts_dgdj");
            put("etrscsum", "tcetr_manufacturer_draft");
        }
    };

    /**
     * 更新底稿申报状态
     */
    public static void updateDeclareStatus(String type, List<Object> sbbids, String declarestatus) {
        // Drafts are found by sbbid, so every draft linked to the given declaration forms gets the
        // new status.
        if (CollectionUtils.isNotEmpty(sbbids)) {
            QFilter sbbidsFilter = new QFilter("sbbid","in",sbbids);
            DynamicObject[] drafts =
                    BusinessDataServiceHelper.load(TYPETOPAGEMAP.get(type), "sbbid,declarestatus", sbbidsFilter.toArray());
            for (DynamicObject draft : drafts) {
                draft.set("declarestatus", declarestatus);
            }
            SaveServiceHelper.update(drafts);
        }
    }

    /**
     * Links the drafts with the given primary keys to one declaration form by storing its id and
     * bill number.
     */
    public static void updateDraftSbbMess(String type, List<Object> pkids, Long sbbid, String sbbbillno) {
        if (CollectionUtils.isNotEmpty(pkids)) {
            QFilter idsFilter = new QFilter("id", "in", pkids);
            DynamicObject[] drafts =
                    BusinessDataServiceHelper.load(TYPETOPAGEMAP.get(type), "sbbid,sbbbillno", idsFilter.toArray());
            for (DynamicObject draft : drafts) {
                draft.set("sbbid", sbbid);
                draft.set("sbbbillno", sbbbillno);
            }
            SaveServiceHelper.update(drafts);
        }
    }

    /**
     * 重新生成申报表，底稿清空申报数据
     */
    public static void deleteSbbMess(String type, List<Object> sbbids) {
        if (CollectionUtils.isNotEmpty(sbbids)) {
            // Matches drafts whose sbbid or whose own id is in the list, then resets them to sbbid
            // 0, declarestatus editing and an empty sbbbillno, which is the state the list
            // plugin's checks treat as undeclared.
            QFilter sbbidsFilter = new QFilter("sbbid","in",sbbids).or(new QFilter("id","in",sbbids));
            DynamicObject[] drafts =
                    BusinessDataServiceHelper.load(TYPETOPAGEMAP.get(type), "sbbid,declarestatus,sbbbillno", sbbidsFilter.toArray());
            for (DynamicObject draft : drafts) {
                draft.set("sbbid", 0L);
                draft.set("declarestatus", "editing");
                draft.set("sbbbillno", "");
            }
            SaveServiceHelper.update(drafts);
        }
    }
}
