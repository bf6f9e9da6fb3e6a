// Stand-in for the platform's save service over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the platform's save service: save and update go straight to the in-memory store (ids and
 * bill number assigned in place); saveOperate runs the "save" operation with its plug-ins.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
    }

    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.update(obj);
        }
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}
