/*
 * Gives the entity numbers of two draft models and two exchange-record models, and maps each draft
 * model to its record model.
 */
package kd.taxc.tcetr.common.constant;

import java.util.HashMap;

public class DraftConstant {

    // 生产企业新起草模型
    public static final String DRAFT_SCQY_ENTITY = "tcetr_manufacturer_draft";
    // 外贸企业新起草模型
    public static final String DRAFT_WMQY_ENTITY = "tcetr_ckts_dgdj";
    // 生产企业新往来模型
    public static final String WFRECORD_SCQY_ENTITY = "tcetr_wfrecord_scqy";
    // 外贸往来企业新往来模型
    public static final String WFRECORD_WMQY_ENTITY = "tcetr_updownwfrecord";

    /**
     * Keyed by draft entity number, with two entries; double-brace initialization makes this an
     * anonymous HashMap subclass.
     */
    public static final HashMap<String, String> DRAFT_WFRECORD_MAP = new HashMap<String, String>() {{
            put(DRAFT_SCQY_ENTITY, WFRECORD_SCQY_ENTITY);
            put(DRAFT_WMQY_ENTITY, WFRECORD_WMQY_ENTITY);
    }};
}
