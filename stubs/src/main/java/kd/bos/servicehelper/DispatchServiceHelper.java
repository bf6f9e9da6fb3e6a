// Stand-in for the platform's remote service dispatcher: the tpo TaxRefundInfoService over the store
// entity tpo_taxrefundinfo.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Calls a business service of another application by name. Known: tpo TaxRefundInfoService
 * addTaxRefundInfo(List of refund maps) and deleteTaxRefundInfo(List of declaration numbers); both
 * answer {"success": boolean, "data": [{"failnum": declaration number, "errormsg": text}]}.
 */
public class DispatchServiceHelper {

    private static final String REFUND_ENTITY = "tpo_taxrefundinfo";

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        if ("tpo".equals(appId) && "TaxRefundInfoService".equals(serviceName)) {
            if ("addTaxRefundInfo".equals(methodName)) {
                return addTaxRefundInfo((List<Map<String, Object>>) paras[0]);
            }
            if ("deleteTaxRefundInfo".equals(methodName)) {
                return deleteTaxRefundInfo((List<String>) paras[0]);
            }
        }
        throw new KDBizException("No service " + appId + "." + serviceName + "." + methodName);
    }

    /**
     * Saves one refund record per map (keys are the fields of tpo_taxrefundinfo); a map without org or
     * declaration number fails.
     */
    private static Map<String, Object> addTaxRefundInfo(List<Map<String, Object>> infos) {
        List<Map<String, Object>> fails = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> info : infos) {
            if (info.get("org") == null || info.get("declarenum") == null) {
                fails.add(fail(info.get("declarenum"), "org and declarenum are required"));
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(REFUND_ENTITY);
            info.forEach(record::set);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return result(fails);
    }

    /**
     * Deletes the refund records of each declaration number, unless one of them is already refunded
     * (refundstatus "1") or vouchered (voucherstatus "1").
     */
    private static Map<String, Object> deleteTaxRefundInfo(List<String> declareNums) {
        List<Map<String, Object>> fails = new ArrayList<>();
        for (String num : declareNums) {
            QFilter byNum = new QFilter("declarenum", "=", num);
            QFilter done = new QFilter("refundstatus", "=", "1").or(new QFilter("voucherstatus", "=", "1"));
            if (QueryServiceHelper.exists(REFUND_ENTITY, new QFilter[] {byNum, done})) {
                fails.add(fail(num, "The refund of " + num + " is already refunded or vouchered."));
            } else {
                DeleteServiceHelper.delete(REFUND_ENTITY, new QFilter[] {byNum});
            }
        }
        return result(fails);
    }

    private static Map<String, Object> fail(Object num, String message) {
        Map<String, Object> fail = new HashMap<>();
        fail.put("failnum", String.valueOf(num));
        fail.put("errormsg", message);
        return fail;
    }

    private static Map<String, Object> result(List<Map<String, Object>> fails) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", fails.isEmpty());
        result.put("data", fails);
        return result;
    }
}
