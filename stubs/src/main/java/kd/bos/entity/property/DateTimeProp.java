// Stand-in for the platform's date and date-time field property.
package kd.bos.entity.property;

/**
 * Stand-in for the platform's date and date-time field property.
 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String type, String refEntity, Object defValue) {
        super(name, type, refEntity, defValue);
    }
}
