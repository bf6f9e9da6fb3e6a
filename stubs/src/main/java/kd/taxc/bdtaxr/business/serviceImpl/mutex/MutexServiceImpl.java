// Stand-in for the tax base module's edit lock over the store entity bos_datalock.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the tax base module's edit lock over the store entity bos_datalock
 * (objectid, entitykey, operationkey, groupid, user, locktime): one lock per data object.
 */
public class MutexServiceImpl {

    public static final String DATALOCK = "bos_datalock";

    private Map<String, String> lockInfo;

    /** Keys dataObjId, entityKey, operationKey, groupId. */
    public void setMutexLockInfo(Map<String, String> lockInfo) {
        this.lockInfo = lockInfo;
    }

    /** Takes the lock for the current user; false when another user holds the object's lock. */
    public boolean setMutexLock() {
        String objectId = lockInfo.get("dataObjId");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject held = getMutexData(new QFilter("objectid", "=", objectId));
        if (held != null) {
            return held.getLong("user.id") == userId;
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(DATALOCK);
        lock.set("objectid", objectId);
        lock.set("entitykey", lockInfo.get("entityKey"));
        lock.set("operationkey", lockInfo.get("operationKey"));
        lock.set("groupid", lockInfo.get("groupId"));
        lock.set("user", userId);
        lock.set("locktime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{lock});
        return true;
    }

    /** The first lock record matching the filter, or null. */
    public static DynamicObject getMutexData(QFilter filter) {
        DynamicObject[] locks = BusinessDataServiceHelper.load(DATALOCK,
                "id,objectid,entitykey,operationkey,groupid,user,locktime", new QFilter[]{filter});
        return locks == null || locks.length == 0 ? null : locks[0];
    }

    /** Deletes the user's lock of the object for the operation. */
    public static void releaseMutexLock(String dataObjId, String operationKey, long userId) {
        DeleteServiceHelper.delete(DATALOCK, new QFilter[]{new QFilter("objectid", "=", dataObjId),
                new QFilter("operationkey", "=", operationKey), new QFilter("user", "=", userId)});
    }
}
