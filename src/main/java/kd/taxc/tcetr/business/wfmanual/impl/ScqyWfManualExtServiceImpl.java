/*
 * Adds the organization and date-range filters for the bills listed in two entry tabs of a manual
 * write-off page, taking the values from the page's data model. addBillFilter appends to the
 * caller's list, choosing the organization field, the date field and the date pair by the entry
 * key; any other key adds no filter.
 */
package kd.taxc.tcetr.business.wfmanual.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ScqyWfManualExtServiceImpl implements IWfManualExtService {

    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        //页面参数
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no organization selected the id falls back to 0, so the filter becomes org = 0 and
        // is not dropped.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElse(0L);
        Date startdate = (Date) model.getValue("startdate");
        Date enddate = (Date) model.getValue("enddate");
        Date exportstartdate = (Date) model.getValue("exportstartdate");
        Date exportenddate = (Date) model.getValue("exportenddate");

        if ("entry_a".equals(curEntryKey)) {
            //增加综申报附加税（费）内层筛选过滤
            billFilters.add(new QFilter("org", "=", orgId));//组织
            // Only the upper bound passes through DateUtils.getDayLast, and only when an end date
            // is set; a null end date goes into the filter as null.
            billFilters.add(new QFilter("exportdate", ">=", startdate)
                    .and(new QFilter("exportdate", "<=", enddate == null ? null : DateUtils.getDayLast(enddate))));//时间范围
        } else if ("entry_b".equals(curEntryKey)) {
            //增加附加税（费）申报底稿（出口退（免）税计算的附加税）筛选过滤
            billFilters.add(new QFilter("taxorg", "=", orgId));//纳税组织
            billFilters.add(new QFilter("issuetime", ">=", exportstartdate)
                   .and(new QFilter("issuetime", "<=", exportenddate == null ? null : DateUtils.getDayLast(exportenddate))));//时间范围

        }
    }

    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        if ("entry_a".equals(curEntryKey) || "entry_b".equals(curEntryKey)) {
        }
    }


}
