// Stand-in for the platform's entity type (a bill, base data or one of its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;

/**
 * Stand-in for the platform's entity type (a bill, base data or one of its entries), built from the
 * "fields" and "entries" of a metadata file: implicit "id" (and "seq" on entry rows), fields, entries.
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** Adds the properties described by a metadata node ("fields", "entries"). */
    protected void build(JSONObject def, boolean entry) {
        addProperty(new FieldProp("id", "long", null, 0L));
        if (entry) {
            addProperty(new FieldProp("seq", "integer", null, 0));
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                JSONObject f = fields.getJSONObject(key);
                String type = f.getString("type");
                String ref = f.getString("ref");
                Object def0 = f.get("default");
                FieldProp p;
                if ("combo".equals(type)) {
                    p = new ComboProp(key, type, ref, def0);
                } else if ("date".equals(type) || "datetime".equals(type)) {
                    p = new DateTimeProp(key, type, ref, def0);
                } else if ("org".equals(type)) {
                    p = new OrgProp(key, type, ref == null ? "bos_org" : ref, def0);
                } else if ("user".equals(type)) {
                    p = new BasedataProp(key, type, ref == null ? "bos_user" : ref, def0);
                } else if ("basedata".equals(type)) {
                    p = new BasedataProp(key, type, ref, def0);
                } else {
                    p = new FieldProp(key, type == null ? "text" : type, ref, def0);
                }
                addProperty(p);
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType item = new EntityType(key);
                item.build(entries.getJSONObject(key), true);
                addProperty(new EntryProp(key, item));
            }
        }
    }

    @Override
    public boolean isStrict() {
        return true;
    }

    /** The fields of this entity (not of its entries), without the implicit id and seq. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** The entry type of the given key among this entity's entries and their sub-entries, or null. */
    public EntityType getEntryType(String entryKey) {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = ((EntryProp) p).getItemType();
                EntityType found = entryKey.equals(p.getName()) ? item : item.getEntryType(entryKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void collectEntities(Map<String, EntityType> map) {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                map.put(p.getName(), ((EntryProp) p).getItemType());
                ((EntryProp) p).getItemType().collectEntities(map);
            }
        }
    }
}
