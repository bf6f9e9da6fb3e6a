// Stand-in for the platform's delete service: removes matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's delete service: removes matching records from the in-memory store.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
