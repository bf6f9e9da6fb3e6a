// Stand-in for the write-off engine's filter-grid helper: turns filter texts into QFilters.
package kd.mpscmm.mscommon.writeoff.common.util;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ConvertUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;

/**
 * Filter text format: a JSON array of conditions joined by "and", each
 * {"field": "org", "op": "=", "value": 1} (field paths as in QFilter, e.g. "entryentity.qty"; op any
 * QFilter operator; dates as "yyyy-MM-dd[ HH:mm:ss]"). A blank text or "[]" means no condition.
 */
public class FilterGridControlUtils {

    /**
     * The page filter of a grid; a blank text gives the constant filter "1 = 1".
     */
    public static QFilter filterTextToQfilter(String entityNumber, String filterText) {
        QFilter filter = crFilterTextToQfilter(entityNumber, filterText);
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }

    /**
     * A filter of the write-off configuration; a blank text gives null.
     */
    public static QFilter crFilterTextToQfilter(String entityNumber, String filterText) {
        if (filterText == null || filterText.trim().isEmpty()) {
            return null;
        }
        JSONArray conditions = JSON.parseArray(filterText);
        QFilter result = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String field = condition.getString("field");
            QFilter filter = new QFilter(field, condition.getString("op"), toValue(entityNumber, field, condition.get("value")));
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static Object toValue(String entityNumber, String field, Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields()
                .get(DynamicObjectUtil.getLastKey(field));
        if (!(property instanceof DateTimeProp)) {
            return value;
        }
        String text = (String) value;
        try {
            return ConvertUtils.toDate(text);
        } catch (IllegalArgumentException e) {
            throw new WfWarnException("Bad date in filter: " + text);
        }
    }
}
