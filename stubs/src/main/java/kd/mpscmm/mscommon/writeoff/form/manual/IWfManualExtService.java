// Stand-in for the write-off engine's manual page extension interface.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * Business extension of a manual write-off page: extra bill filters per grid, row adjustments,
 * job parameters and messages.
 */
public interface IWfManualExtService {

    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap);

    /**
     * Adjusts the rows read for a grid before they are created; nothing by default.
     */
    default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
    }

    /**
     * Puts the page's write-off type id ("wfTypeId"), org id ("org"), form ("formId") and cached page
     * filters ("writeOffPageFilter", grid key to filter text) into the auto write-off parameters.
     */
    default void putWfParam(Map<String, Object> extParam, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject wfType = (DynamicObject) model.getValue("writeofftype");
        DynamicObject org = (DynamicObject) model.getValue("org");
        extParam.put("formId", view.getEntityId());
        extParam.put("wfTypeId", wfType == null ? null : wfType.getLong("id"));
        extParam.put("org", org == null ? null : org.getLong("id"));
        String pageFilter = view.getPageCache().get("writeOffPageFilter");
        if (pageFilter != null && !pageFilter.isEmpty()) {
            extParam.put("writeOffPageFilter", JSON.parseObject(pageFilter));
        }
    }

    /**
     * The error shown when the filters of a bill lack an organisation field or a date field.
     */
    default String wfQueryCheckMessage(String entityDisplayName, String entityNumber) {
        return String.format("The filter of %s (%s) must contain an organization field and a date field.",
                entityDisplayName, entityNumber);
    }

    /**
     * The page filter text of a grid when the page has none (format of FilterGridControlUtils): none
     * by default, the extension's addBillFilter adds the org and date conditions.
     */
    default String addDefaultPageFilterConditon(IFormView view, String curEntryKey) {
        return "";
    }
}
