/*
 * Builds the rows of the purchase-detail fetch: one map per VAT purchase row of each draft named
 * in "pkids". The drafts come from DrawBackOutFetchDataPlugin.loadDrafts, so both fetches see the
 * same drafts in the same order. Each map is keyed by "tcetr_drawback_in_detail#" plus a field
 * name. Its goods code comes from the goods row that shares the purchase row's link number.
 */
package kd.taxc.tcetr.formplugin.sbb.fetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 外贸企业进货明细取数: one row per VAT purchase row (entryentity) of the drafts whose ids come
 * comma-joined in the extend parameter "pkids".
 */
public class DrawBackInFetchDataPlugin {

    /**
     * Every map key is this prefix followed by a field name, so changing it renames all keys of
     * every row.
     */
    private static final String PREFIX = "tcetr_drawback_in_detail#";

    public List<Map<String, Object>> query(BussinessParamsVo paramsVo) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject draft : DrawBackOutFetchDataPlugin.loadDrafts(paramsVo)) {
            // 商品代码取关联号相同的出口货物行的海关商品编码
            Map<String, DynamicObject> hscodeMap = new HashMap<>(16);
            for (DynamicObject out : draft.getDynamicObjectCollection("outentryentity")) {
                // putIfAbsent keeps the first goods row of each link number, so when two goods
                // rows share a link number, the earlier row's HS code wins.
                hscodeMap.putIfAbsent(out.getString("goodsglh"), out.getDynamicObject("hscode"));
            }
            for (DynamicObject row : draft.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> map = new HashMap<>(16);
                // 关联号、税种、凭证种类、进货凭证号、供货方纳税人识别号、开票日期
                map.put(PREFIX + "billno", row.getString("zzsglh"));
                map.put(PREFIX + "taxtype", "");
                map.put(PREFIX + "vouchertype", row.getString("pzzl"));
                map.put(PREFIX + "voucherno", row.getString("jhpzh"));
                map.put(PREFIX + "nsrsbh", row.getString("ghfnsrsbh"));
                map.put(PREFIX + "invoicedate", row.getDate("kprq"));
                // A purchase row whose link number matches no goods row gets a null goods code.
                map.put(PREFIX + "goodsno", hscodeMap.get(row.getString("zzsglh")));
                map.put(PREFIX + "goodsname", row.getString("spmc"));
                map.put(PREFIX + "zzsunit", row.getString("zzsunit"));
                // 进货数量、计税金额、法定征税税率、退税率、进货计量单位
                map.put(PREFIX + "amount", row.getBigDecimal("jhsl"));
                map.put(PREFIX + "jsje", row.getBigDecimal("jsje"));
                map.put(PREFIX + "taxrate", row.getBigDecimal("taxrateprop"));
                map.put(PREFIX + "rebaterate", row.getBigDecimal("edrateprop"));
                map.put(PREFIX + "remark", "");
                map.put(PREFIX + "unit", row.getDynamicObject("jhjldw"));
                result.add(map);
            }
        }
        return result;
    }
}
