// Stand-in for the platform's dynamic object serializer (JSON text).
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's dynamic object serializer: objects to a JSON text (references by id, dates
 * as epoch millis, entries as row lists) and back.
 */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object obj : objs) {
            list.add(toMap((DynamicObject) obj));
        }
        return JSON.toJSONString(list);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objs = new Object[array.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = fromMap(type, array.getJSONObject(i));
        }
        return objs;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toMap(row)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    private static DynamicObject fromMap(DynamicObjectType type, JSONObject map) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!map.containsKey(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                JSONArray rows = map.getJSONArray(p.getName());
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    col.add(fromMap(((EntryProp) p).getItemType(), rows.getJSONObject(i)));
                }
            } else {
                obj.set(p, map.get(p.getName()));
            }
        }
        return obj;
    }
}
