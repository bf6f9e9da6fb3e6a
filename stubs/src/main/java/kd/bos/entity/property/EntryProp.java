// Stand-in for the platform's entry (row collection) property; its rows are of the item type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * Stand-in for the platform's entry (row collection) property; its rows are of the item type.
 */
public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
