/*
 * Adds the organization and date-range filters for the bills listed in three entry tabs of a
 * manual write-off page, reading every value from the page's data model. Each entry key picks its
 * own fields and date pair. entry_a filters org and exportdate by startdate and enddate. entry_b
 * filters org and authenticate_time by the input dates. entry_c filters taxorg and issuetime by
 * the export dates. Any other key leaves the caller's list unchanged.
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

public class WmqyWfManualExtServiceImpl implements IWfManualExtService {

    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        //页面参数
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        // An empty organization field yields id 0, so the query filters on organization 0 and
        // still runs.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElse(0L);
        // All six dates are read whatever the key; only the pair that belongs to the current entry
        // is used.
        Date startdate = (Date) model.getValue("startdate");
        Date enddate = (Date) model.getValue("enddate");
        Date inputstartdate = (Date) model.getValue("inputstartdate");
        Date inputenddate = (Date) model.getValue("inputenddate");
        Date exportstartdate = (Date) model.getValue("exportstartdate");
        Date exportenddate = (Date) model.getValue("exportenddate");

        if ("entry_a".equals(curEntryKey)) {
            //增加综申报出口（免抵出口）筛选过滤
            billFilters.add(new QFilter("org", "=", orgId));//组织
            billFilters.add(new QFilter("exportdate", ">=", startdate)
                    .and(new QFilter("exportdate", "<=", enddate == null ? null : DateUtils.getDayLast(enddate))));//出口时间范围
        } else if ("entry_b".equals(curEntryKey)) {
            //增加出口退（免）税计算_WMQY底稿筛选过滤
            billFilters.add(new QFilter("org", "=", orgId));//组织
            // As in the other branches, getDayLast is applied to the upper bound only and is
            // skipped when that end date is null.
            billFilters.add(new QFilter("authenticate_time", ">=", inputstartdate)
                    .and(new QFilter("authenticate_time", "<=", inputenddate == null ? null : DateUtils.getDayLast(inputenddate))));//认证时间范围
        } else if ("entry_c".equals(curEntryKey)) {
            //增加附加税（费）申报底稿（出口退（免）税计算的附加税）筛选过滤
            billFilters.add(new QFilter("taxorg", "=", orgId));//纳税组织
            billFilters.add(new QFilter("issuetime", ">=", exportstartdate)
                           .and(new QFilter("issuetime", "<=", exportenddate == null ? null : DateUtils.getDayLast(exportenddate))));//开票时间范围

        }
    }

    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        if ("entry_a".equals(curEntryKey) || "entry_b".equals(curEntryKey) || "entry_c".equals(curEntryKey)) {
        }
    }


}
