// Stand-in for the platform's base data field property (also user fields).
package kd.bos.entity.property;

/**
 * Stand-in for the platform's base data field property (also user fields).
 */
public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String type, String refEntity, Object defValue) {
        super(name, type, refEntity, defValue);
    }
}
