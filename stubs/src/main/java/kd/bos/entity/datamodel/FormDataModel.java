// Stand-in for the platform's form data model: the page's entity object, its entries and change events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

/**
 * Data model over one DynamicObject of the page's entity. setValue converts through DynamicObject.set;
 * a change to a different value marks the data changed and, outside beginInit/endInit, is reported to
 * the listener (before = true, then false), which hands it to the plug-ins. Entry fields are found
 * through the entity type; a sub-entry is read under the current row of its parent entry.
 */
public class FormDataModel extends AbstractFormDataModel {

    private final MainEntityType type;

    private final BiConsumer<Boolean, PropertyChangedArgs> listener;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private DynamicObject data;

    private int initLevel;

    private boolean dataChanged;

    public FormDataModel(MainEntityType type, BiConsumer<Boolean, PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    /**
     * Starts new data: a new object of the entity type with its default values, a bill number as a
     * coding rule gives one, and the current org in the entity's main org field ("mainorg").
     */
    public void createNewData() {
        setData(new DynamicObject(type));
        String billno = type.getMeta().getString("billno");
        if (billno != null && !billno.isEmpty()) {
            data.set(billno, type.getName().toUpperCase() + "-" + DataStore.nextId());
        }
        String mainOrg = type.getMeta().getString("mainorg");
        if (mainOrg != null && RequestContext.get().getOrgId() != 0L) {
            data.set(mainOrg, RequestContext.get().getOrgId());
        }
    }

    /** Replaces the data (a loaded bill). */
    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, currentRows.getOrDefault(entry, 0));
    }

    /** An entry field of a row the entry does not have reads as null. */
    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : currentRows.getOrDefault(entry, 0));
    }

    /** Setting an entry field of a row the entry does not have does nothing. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry != null && (rowIndex < 0 || rowIndex >= getEntryRowCount(entry))) {
            return;
        }
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        if (prop == null) {
            target.set(key, value);
            dataChanged = true;
            return;
        }
        DynamicObject scratch = new DynamicObject(target.getDynamicObjectType());
        scratch.set(key, value);
        Object newValue = scratch.get(key);
        Object oldValue = target.get(key);
        if (sameValue(oldValue, newValue)) {
            return;
        }
        if (entry != null) {
            currentRows.put(entry, rowIndex);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(prop,
                new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)});
        boolean fire = initLevel == 0 && listener != null;
        if (fire) {
            listener.accept(true, args);
        }
        target.set(key, newValue);
        dataChanged = true;
        if (fire) {
            listener.accept(false, args);
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The entry holding the field, or null for a header field (or a key the entity does not know). */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(key) instanceof FieldProp) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The property of a field of the header or any entry, or null. */
    public IDataEntityProperty findProperty(String key) {
        for (EntityType t : type.getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) instanceof EntryProp) {
            return data.getDynamicObjectCollection(entryKey);
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(entryKey) instanceof EntryProp) {
                DynamicObjectCollection parents = getEntryEntity(e.getKey());
                int row = currentRows.getOrDefault(e.getKey(), 0);
                return row < parents.size() ? parents.get(row).getDynamicObjectCollection(entryKey)
                        : new DynamicObjectCollection();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Map<String, Object> values : setter.getRows()) {
            DynamicObject row = getEntryRowEntity(entryKey, createNewEntryRow(entryKey));
            values.forEach(row::set);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** Removes the rows of the main entries that hold no value (blank, zero, false) in any field. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                data.getDynamicObjectCollection(p.getName()).removeIf(row -> {
                    for (IDataEntityProperty f : row.getDynamicObjectType().getProperties()) {
                        String name = f.getName();
                        Object v = row.get(name);
                        if (f instanceof FieldProp && !"id".equals(name) && !"seq".equals(name) && v != null
                                && !"".equals(v) && !Boolean.FALSE.equals(v)
                                && !(v instanceof Number && new BigDecimal(v.toString()).signum() == 0)) {
                            return false;
                        }
                    }
                    return true;
                });
            }
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getContextVariable(String key) {
        return null;
    }
}
