// Stand-in for the platform's combo field property (with its default value).
package kd.bos.entity.property;

/**
 * Stand-in for the platform's combo field property (with its default value).
 */
public class ComboProp extends FieldProp {

    public ComboProp(String name, String type, String refEntity, Object defValue) {
        super(name, type, refEntity, defValue);
    }
}
