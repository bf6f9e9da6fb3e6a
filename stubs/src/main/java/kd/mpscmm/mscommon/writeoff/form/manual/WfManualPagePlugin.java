// Stand-in for the write-off engine's manual write-off page plug-in: fills the page cache from the
// chosen write-off type and loads the grids on "query".
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.consts.WfManualConst;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;

/**
 * The write-off type comes from the custom param wftypenumber or wfGroupNum (first type of the
 * msmod_recordtypegroup), else from the form's field writeofftype, which is set to it. Its bill
 * entries (msmod_writeofftype.writeoffbillentry, in order) become the grids entry_a, entry_b, ...
 * and fill the page cache: wfcount, entrybillmap, entryfilterstrmap, entrycfilterstrmap,
 * writeOffTypeEntryIdsMap, entrywfmainfieldmap and entrywffieldmap (the source columns of the
 * entry's sbs_billfieldmapping). The "query" operation reads the bills into the grids, with the
 * filters of the page's IWfManualExtService plug-in.
 */
public class WfManualPagePlugin extends AbstractFormPlugin {

    private static final String WRITEOFFTYPE = "writeofftype";

    @Override
    public void afterCreateNewData(EventObject e) {
        Long wfTypeId = getParamWfTypeId();
        DynamicObject wfType = (DynamicObject) getModel().getValue(WRITEOFFTYPE);
        if (wfTypeId == null && wfType != null) {
            wfTypeId = wfType.getLong("id");
        }
        if (wfTypeId == null) {
            return;
        }
        if (wfType == null || wfType.getLong("id") != wfTypeId) {
            getModel().setValue(WRITEOFFTYPE, wfTypeId);
        }
        fillPageCache(wfTypeId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (WRITEOFFTYPE.equals(e.getProperty().getName())) {
            DynamicObject wfType = (DynamicObject) getModel().getValue(WRITEOFFTYPE);
            if (wfType != null) {
                fillPageCache(wfType.getLong("id"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("query".equals(e.getOperateKey()) && (e.getOperationResult() == null || e.getOperationResult().isSuccess())) {
            loadGrids();
        }
    }

    private Long getParamWfTypeId() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object number = params.get("wftypenumber");
        if (number == null && params.get("wfGroupNum") != null) {
            DynamicObjectCollection types = QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype.number",
                    new QFilter[] {new QFilter("number", "=", params.get("wfGroupNum"))}, "entryentity.seq");
            if (types.isEmpty()) {
                throw new WfWarnException("The write-off type group " + params.get("wfGroupNum") + " does not exist.");
            }
            number = types.get(0).getString("entryentity.wftype.number");
        }
        if (number == null) {
            return null;
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("msmod_writeofftype",
                new QFilter[] {new QFilter("number", "=", number)}, null, 1);
        if (ids.isEmpty()) {
            throw new WfWarnException("The write-off type " + number + " does not exist.");
        }
        return Long.valueOf(ids.get(0).toString());
    }

    private void fillPageCache(long wfTypeId) {
        DynamicObject wfType = BusinessDataServiceHelper.loadSingle(wfTypeId, "msmod_writeofftype");
        Map<String, String> bills = new HashMap<>();
        Map<String, String> filters = new HashMap<>();
        Map<String, String> cFilters = new HashMap<>();
        Map<String, String> entryIds = new HashMap<>();
        Map<String, String> mainFields = new HashMap<>();
        Map<String, List<String>> wfFields = new HashMap<>();
        DynamicObjectCollection rows = wfType.getDynamicObjectCollection("writeoffbillentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String key = "entry_" + (char) (WfManualConst.MIN_SUFFIX + i);
            bills.put(key, row.getString("writeoffbilltype"));
            filters.put(key, row.getString("billfilter"));
            cFilters.put(key, row.getString("billcfilter"));
            entryIds.put(key, String.valueOf(row.getLong("id")));
            mainFields.put(key, row.getString("wfmainfield"));
            DynamicObject mapping = row.getDynamicObject("wfmapping");
            wfFields.put(key, mapping == null ? new ArrayList<>() : QueryServiceHelper.query("sbs_billfieldmapping",
                    "colsmap.sourcebillcol", new QFilter[] {new QFilter("id", "=", mapping.getLong("id"))}).stream()
                    .map(c -> c.getString("colsmap.sourcebillcol")).collect(Collectors.toList()));
        }
        IPageCache cache = getPageCache();
        cache.put("wfcount", String.valueOf(rows.size()));
        cache.put("entrybillmap", JSON.toJSONString(bills));
        cache.put("entryfilterstrmap", JSON.toJSONString(filters));
        cache.put("entrycfilterstrmap", JSON.toJSONString(cFilters));
        cache.put("writeOffTypeEntryIdsMap", JSON.toJSONString(entryIds));
        cache.put("entrywfmainfieldmap", JSON.toJSONString(mainFields));
        cache.put("entrywffieldmap", JSON.toJSONString(wfFields));
    }

    /**
     * Reads each grid's bills: configuration filters, the page filter (page cache
     * "writeOffPageFilter" or the extension's default) and the extension's bill filters.
     */
    private void loadGrids() {
        String count = getPageCache().get("wfcount");
        if (count == null) {
            return;
        }
        IWfManualExtService ext = getExtService();
        Map<String, String> bills = cacheMap("entrybillmap");
        Map<String, String> pageFilters = cacheMap("writeOffPageFilter");
        for (int i = 0; i < Integer.parseInt(count); i++) {
            String suffix = "_" + (char) (WfManualConst.MIN_SUFFIX + i);
            String entryKey = "entry" + suffix;
            String entityNumber = bills.get(entryKey);
            String pageFilter = pageFilters.get(entryKey);
            if ((pageFilter == null || pageFilter.isEmpty()) && ext != null) {
                pageFilter = ext.addDefaultPageFilterConditon(getView(), entryKey);
            }
            List<QFilter> billFilters = new ArrayList<>();
            billFilters.add(FilterGridControlUtils.filterTextToQfilter(entityNumber, pageFilter));
            Map<String, Object> pageData = new HashMap<>();
            pageData.put("model", getModel());
            pageData.put("view", getView());
            if (ext != null) {
                ext.addBillFilter(entryKey, entityNumber, billFilters, pageData);
            }
            // grid field "qty_a" shows bill field "qty"
            Map<String, IDataEntityProperty> billFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
            Map<String, String> billFormFieldMap = new HashMap<>();
            List<String> formFields = new ArrayList<>();
            for (IDataEntityProperty property : getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
                String name = property.getName();
                String field = name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : null;
                if (field != null && billFields.containsKey(field)) {
                    formFields.add(field);
                    billFormFieldMap.put(field, name);
                }
            }
            WfManualDataReader reader = new WfManualDataReader(entityNumber, cacheMap("entrywfmainfieldmap").get(entryKey),
                    cacheMap("entryfilterstrmap").get(entryKey), cacheMap("entrycfilterstrmap").get(entryKey), entryKey,
                    cacheMap("writeOffTypeEntryIdsMap").get(entryKey));
            reader.setBillFilters(billFilters);
            TableValueSetter setter = reader.createTableValueSetter(formFields, billFormFieldMap, null,
                    WriteOffParamManager.create().getMaxQuerySize());
            getModel().beginInit();
            getModel().deleteEntryData(entryKey);
            if (setter.getCount() > 0) {
                if (ext != null) {
                    ext.dealFieldsValueByBiz(setter, entryKey);
                }
                ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(entryKey, setter);
            }
            getModel().endInit();
            getView().updateView(entryKey);
        }
    }

    private IWfManualExtService getExtService() {
        FormViewPluginProxy proxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof IWfManualExtService) {
                return (IWfManualExtService) plugin;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> cacheMap(String key) {
        String value = getPageCache().get(key);
        return value == null || value.isEmpty() ? new HashMap<>() : JSON.parseObject(value, Map.class);
    }
}
