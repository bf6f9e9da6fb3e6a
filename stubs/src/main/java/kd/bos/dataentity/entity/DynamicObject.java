// Stand-in for the platform's dynamic object: values by property of its type, converted on set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ConvertUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the platform's dynamic object: values by property of its type, converted on set; dotted
 * paths read through references, "&lt;ref&gt;_id" reads or sets a reference id; remembers what was set.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private Object parent;
    private boolean loaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof FieldProp) {
                FieldProp f = (FieldProp) p;
                values.put(f.getName(), convert(f, f.getDefValue()));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (type.getProperty(name) != null || values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && refProp(name) != null) {
            Object ref = values.get(refProp(name).getName());
            return ref instanceof DynamicObject ? ConvertUtils.toLong(((DynamicObject) ref).getPkValue()) : 0L;
        }
        if (type.isStrict()) {
            throw new KDException("Entity " + type.getName() + " has no property " + name);
        }
        return null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && refProp(name) != null) {
            p = refProp(name);
        } else if (p == null && type.isStrict()) {
            throw new KDException("Entity " + type.getName() + " has no property " + name);
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    for (Object row : (Collection<?>) value) {
                        rows.add(((DynamicObject) row).copy());
                    }
                }
            }
        } else {
            value = p instanceof FieldProp ? convert((FieldProp) p, value) : value;
            values.put(p == null ? name : p.getName(), value);
        }
        changed.add(p == null ? name : p.getName());
    }

    /** Puts a value as it is, without conversion or remembering it as set (for the store). */
    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return ConvertUtils.toStr(get(name));
    }

    public long getLong(String name) {
        return ConvertUtils.toLong(get(name));
    }

    public int getInt(String name) {
        return ConvertUtils.toInt(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = ConvertUtils.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return ConvertUtils.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Names of the properties set since creation or loading. */
    public Set<String> getChangedProperties() {
        return changed;
    }

    /** Whether the object came whole from the store (loaded or saved). */
    public boolean isLoaded() {
        return loaded;
    }

    /** Marks the object (and its rows) as whole from the store, with nothing set since. */
    public void markLoaded() {
        loaded = true;
        changed.clear();
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DynamicObject::markLoaded);
            }
        }
    }

    /** Deep copy (entry rows and referenced objects copied too). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                    c.values.put(e.getKey(), rows);
                }
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
            } else {
                c.values.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).copy()
                        : v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        c.changed.addAll(changed);
        c.loaded = loaded;
        c.parent = parent;
        return c;
    }

    private FieldProp refProp(String idName) {
        IDataEntityProperty p = type.getProperty(idName.substring(0, idName.length() - 3));
        return p instanceof FieldProp && ((FieldProp) p).getRefEntity() != null ? (FieldProp) p : null;
    }

    private static Object convert(FieldProp p, Object v) {
        switch (p.getType() == null ? "" : p.getType()) {
            case "text":
            case "combo":
                return v == null ? "" : ConvertUtils.toStr(v);
            case "integer":
                return ConvertUtils.toInt(v);
            case "long":
                return ConvertUtils.toLong(v);
            case "decimal":
                BigDecimal d = ConvertUtils.toDecimal(v);
                return d == null ? BigDecimal.ZERO : d;
            case "boolean":
                return ConvertUtils.toBoolean(v);
            case "date":
            case "datetime":
                return ConvertUtils.toDate(v);
            case "basedata":
            case "org":
            case "user":
                return toRef(p.getRefEntity(), v);
            default:
                return v;
        }
    }

    /** The referenced object: loaded from the store by id, else the given object, else one with that id. */
    private static DynamicObject toRef(String refEntity, Object v) {
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        long id = ConvertUtils.toLong(pk);
        if (id == 0L) {
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        DynamicObject loaded = DataStore.load(refEntity, id);
        if (loaded != null) {
            return loaded;
        }
        if (v instanceof DynamicObject && refEntity.equals(((DynamicObject) v).getDynamicObjectType().getName())) {
            return (DynamicObject) v;
        }
        DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
        stub.values.put("id", id);
        return stub;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
