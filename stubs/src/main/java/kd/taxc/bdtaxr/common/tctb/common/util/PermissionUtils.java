// Stand-in for the tax base module's permission helper.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's permission helper. The orgs a user may use are the rows
 * {user, org} of the store entity perm_userorg; a user with no row there may use every org.
 */
public class PermissionUtils {

    public static final String USER_ORG = "perm_userorg";

    /** Temp file url to "appId/entityNumber/permItemId", as registered for downloads. */
    public static final Map<String, String> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(USER_ORG, "org",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    public static boolean hasOrgPerm(long orgId) {
        HasPermOrgResult result = getAllPermOrgs(null);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }

    public static void putTempFilePermissionCache(String url, String appId, String entityNumber, String permItemId) {
        TEMP_FILE_PERMISSIONS.put(url, appId + "/" + entityNumber + "/" + permItemId);
    }
}
