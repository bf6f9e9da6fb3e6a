// Stand-in for the platform's data entity base class: gives the primary key.
package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's data entity base class: gives the primary key.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
