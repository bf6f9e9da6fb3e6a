// Stand-in for the platform's field property: name, metadata type, referenced entity, default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's field property: name, metadata type (text, integer, long, decimal, boolean,
 * date, datetime, combo, basedata, org, user), referenced entity of base data fields and default value.
 */
public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String refEntity;
    private final Object defValue;

    public FieldProp(String name, String type, String refEntity, Object defValue) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.defValue = defValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefValue() {
        return defValue;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
