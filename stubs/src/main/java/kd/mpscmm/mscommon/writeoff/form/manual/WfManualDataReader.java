// Stand-in for the write-off engine's manual page data reader: reads the bills of one grid.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;

/**
 * Reads the bills of entityNumber that match the bill filters and the write-off configuration
 * filters: one grid row per row of the entry named by the main write-off field (e.g.
 * "entryentity.qty"), or per bill when the main field is a header field.
 */
public class WfManualDataReader {

    private final String entityNumber;
    private final String wfMainField;
    private final String wfCfgFilter;
    private final String wfCfgCFilter;
    private List<QFilter> billFilters = new ArrayList<>();

    public WfManualDataReader(String entityNumber, String wfMainField, String wfCfgFilter, String wfCfgCFilter,
            String curEntryKey, String writeOffTypeEntryId) {
        this.entityNumber = entityNumber;
        this.wfMainField = wfMainField;
        this.wfCfgFilter = wfCfgFilter;
        this.wfCfgCFilter = wfCfgCFilter;
    }

    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }

    /**
     * Rows of at most maxSize bill rows: each bill field of formFields goes to its grid field
     * (billFormFieldMap), a write-off field's companion grid field (wfFieldAssistField) gets the same
     * value.
     */
    public TableValueSetter createTableValueSetter(List<String> formFields, Map<String, String> billFormFieldMap,
            Map<String, String> wfFieldAssistField, int maxSize) {
        String mainField = wfMainField == null ? "" : wfMainField.replace("@@A", "");
        String entryKey = mainField.contains(".") ? mainField.substring(0, mainField.lastIndexOf('.')) : null;
        EntityType entryType = entryKey == null ? null : EntityMetadataCache.getDataEntityType(entityNumber).getEntryType(entryKey);
        Map<String, String> columns = new LinkedHashMap<>();
        StringBuilder select = new StringBuilder("id");
        for (String field : formFields) {
            String formField = billFormFieldMap.get(field);
            if (formField == null) {
                continue;
            }
            boolean inEntry = entryType != null && entryType.getProperty(field) != null;
            select.append(',').append(inEntry ? entryKey + "." + field : field).append(" as ").append(field);
            columns.put(formField, field);
            String assist = wfFieldAssistField == null ? null : wfFieldAssistField.get(field);
            if (assist != null) {
                columns.put(assist, field);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : billFilters) {
            if (filter != null) {
                filters.add(filter);
            }
        }
        for (String text : new String[] {wfCfgFilter, wfCfgCFilter}) {
            QFilter filter = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, text);
            if (filter != null) {
                filters.add(filter);
            }
        }
        TableValueSetter setter = new TableValueSetter(columns.keySet().toArray(new String[0]));
        for (DynamicObject bill : QueryServiceHelper.query(entityNumber, select.toString(), filters.toArray(new QFilter[0]), "id", maxSize)) {
            setter.addRow(columns.values().stream().map(bill::get).toArray());
        }
        return setter;
    }
}
