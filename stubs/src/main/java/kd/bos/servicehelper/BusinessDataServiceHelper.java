// Stand-in for the platform's business data service over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: new objects (with combo defaults) and whole objects
 * loaded from the in-memory store (the select list is not needed: the whole object is loaded).
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        // each object once, as a load by a set of primary keys gives it
        List<DynamicObject> list = new ArrayList<>();
        Set<String> loaded = new HashSet<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.load(type.getName(), pk);
            if (obj != null && loaded.add(String.valueOf(obj.getPkValue()))) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.load(type.getName(), pk);
    }
}
