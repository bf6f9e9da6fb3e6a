/*
 * Builds the rows of the export-detail fetch: one map per goods row of each draft named in
 * "pkids", keyed by "tcetr_drawback_out_detail#" plus a field name. loadDrafts parses the
 * comma-joined ids, loads the drafts in one call and sorts them back into the order the ids were
 * given. It is package-visible so the purchase-detail fetch reuses it.
 */
package kd.taxc.tcetr.formplugin.sbb.fetch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 外贸企业出口明细取数: one row per goods row (outentryentity) of the drafts whose ids come
 * comma-joined in the extend parameter "pkids".
 */
public class DrawBackOutFetchDataPlugin {

    private static final String DRAFT_ENTITY = "tcetr_ckts_dgdj";
    private static final String PREFIX = "tcetr_drawback_out_detail#";

    public List<Map<String, Object>> query(BussinessParamsVo paramsVo) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject draft : loadDrafts(paramsVo)) {
            for (DynamicObject row : draft.getDynamicObjectCollection("outentryentity")) {
                Map<String, Object> map = new HashMap<>(16);
                DynamicObject hscode = row.getDynamicObject("hscode");
                // 关联号、出口发票号、报关单号、出口日期
                map.put(PREFIX + "billno", row.getString("goodsglh"));
                map.put(PREFIX + "invoiceno", row.getString("goodsitemno"));
                map.put(PREFIX + "customsno", row.getString("goodsecdnum"));
                map.put(PREFIX + "certificateno", "");
                map.put(PREFIX + "exportdate", row.getDate("ckrq1"));
                // 商品代码、名称取海关商品编码，计量单位为第一法定单位
                map.put(PREFIX + "goodsno", hscode);
                // A goods row without an HS code gives a null goodsno and an empty goods name
                // instead of failing.
                map.put(PREFIX + "goodsname", Optional.ofNullable(hscode).map(h -> h.getString("name")).orElse(""));
                map.put(PREFIX + "unit", row.getDynamicObject("unit1"));
                map.put(PREFIX + "exportamount", row.getBigDecimal("exportqty"));
                map.put(PREFIX + "fobusd", row.getBigDecimal("fobprice"));
                map.put(PREFIX + "declaregoods", null);
                map.put(PREFIX + "businesstype", null);
                map.put(PREFIX + "remark", "");
                result.add(map);
            }
        }
        return result;
    }

    /**
     * The drafts of the "pkids" extend parameter, in the order of the ids.
     */
    static List<DynamicObject> loadDrafts(BussinessParamsVo paramsVo) {
        Object pkIds = paramsVo.getExtendParams() == null ? null : paramsVo.getExtendParams().get("pkids");
        // No extend parameters, no "pkids" key or a blank value all give an empty list, and query
        // then returns no rows.
        if (pkIds == null || pkIds.toString().trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Blank pieces, as from "5, ,7" or a trailing comma, are dropped; a piece that is not a
        // number makes Long.valueOf throw NumberFormatException.
        Object[] ids = Arrays.stream(pkIds.toString().split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(Long::valueOf).toArray();
        DynamicObject[] drafts = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(DRAFT_ENTITY));
        List<DynamicObject> sorted = new ArrayList<>(Arrays.asList(drafts));
        List<Object> order = Arrays.asList(ids);
        // indexOf matches the Long boxed from getLong against the parsed Long ids by equals, so
        // with pkids "7,5" draft 7 sorts before draft 5, whatever order load returns them in.
        sorted.sort((a, b) -> Integer.compare(order.indexOf(a.getLong("id")), order.indexOf(b.getLong("id"))));
        return sorted;
    }
}
