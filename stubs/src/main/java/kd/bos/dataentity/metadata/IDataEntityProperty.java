// Stand-in for the platform's property interface of an entity type.
package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform's property interface of an entity type.
 */
public interface IDataEntityProperty {

    String getName();
}
