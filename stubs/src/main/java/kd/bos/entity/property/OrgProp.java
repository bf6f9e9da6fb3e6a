// Stand-in for the platform's organisation field property (base data of bos_org).
package kd.bos.entity.property;

/**
 * Stand-in for the platform's organisation field property (base data of bos_org).
 */
public class OrgProp extends BasedataProp {

    public OrgProp(String name, String type, String refEntity, Object defValue) {
        super(name, type, refEntity, defValue);
    }
}
