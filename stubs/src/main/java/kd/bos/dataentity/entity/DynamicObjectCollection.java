// Stand-in for the platform's row collection: a list of DynamicObject whose rows know their parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's row collection: a list of DynamicObject of one type; rows added to an
 * entry know the object that owns the entry as their parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
    }

    /** Adds a new row of the collection's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.setRaw("seq", size() + 1);
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        own(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        own(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::own);
        return super.addAll(rows);
    }

    private void own(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
    }
}
