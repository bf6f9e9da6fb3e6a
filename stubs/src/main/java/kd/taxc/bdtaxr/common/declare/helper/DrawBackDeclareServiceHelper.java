// Stand-in for the tax base module's declaration id source.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.orm.DataStore;

/**
 * Stand-in for the tax base module's declaration id source: a new id from the store's sequence.
 */
public class DrawBackDeclareServiceHelper {

    public static Long generateSBBId(Object unused) {
        return DataStore.nextId();
    }
}
