// Stand-in for the platform's dynamic object type: a name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the platform's dynamic object type: a name and its properties. A plain instance (as built
 * for query results) is lenient: reading a property it lacks gives null.
 */
public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    /** Whether reading or writing a property the type lacks is an error (true for entity types). */
    public boolean isStrict() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
