// Stand-in for the platform's main entity type, built from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's main entity type: the type of a bill, base data, form or list, built from
 * its metadata file (metadata/&lt;number&gt;.json), which getMeta() returns whole.
 */
public class MainEntityType extends EntityType {

    private final JSONObject meta;

    public MainEntityType(JSONObject meta) {
        super(meta.getString("number"));
        this.meta = meta;
        build(meta, false);
    }

    public JSONObject getMeta() {
        return meta;
    }

    /** bill, basedata, form or list. */
    public String getKind() {
        return meta.getString("kind");
    }

    /** The entity whose data this form or list shows ("entity"), else its own number. */
    public String getDataEntityNumber() {
        String entity = meta.getString("entity");
        return entity == null || entity.isEmpty() ? getName() : entity;
    }

    public LocaleString getDisplayName() {
        String name = meta.getString("name");
        return new LocaleString(name == null ? getName() : name);
    }

    public String getAppId() {
        return meta.getString("app");
    }

    /** The fields of the entity and all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>(getFields());
        for (EntityType entry : getAllEntities().values()) {
            if (entry != this) {
                entry.getFields().forEach(map::putIfAbsent);
            }
        }
        return map;
    }

    /** This entity (under its own number) and every entry and sub-entry (under its key). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        collectEntities(map);
        return map;
    }
}
