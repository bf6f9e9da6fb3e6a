/*
 * List plugin for drafts. When the list is opened as a linked draft or history view, it pre-fills
 * the org and declaration-month filter columns and restricts the list to the batch passed in the
 * custom parameters. After the gesbb operation succeeds, it validates the selected records. Only
 * if every check passes does it open tcetr_wmqy_declare_query in a new tab in add-new status,
 * passing the selection, org, month and batch as parameters. The checks run in a fixed order, and
 * each shows its own message and stops at the first failure: selection present, status, not yet
 * declared, a single org/month/batch group, no existing declaration for that group, and a
 * selection that covers every undeclared draft of the group.
 */
package kd.taxc.tcetr.formplugin.draft;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcetr.business.draft.CktsDraftService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 出口退税申报
 *
 */
public class CktsDraftListPlugin extends AbstractListPlugin {

    /**
     * Operation key whose successful completion triggers the declaration checks.
     */
    private static final String GESBB = "gesbb";

    /**
     *  订阅事件
     */
    @Override
    public void registerListener(EventObject e){
        addItemClickListeners("toolbarap ");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Both flags default to false when absent; either one turns on the default filters here
        // and the sbpc filter in setFilter.
        Boolean isLinkDraft = (Boolean) customParams.getOrDefault("linkDraft", Boolean.FALSE);
        Boolean isViewHistory = (Boolean) customParams.getOrDefault("viewHistory", Boolean.FALSE);
        Object org = customParams.get("orgid");
        // sbny, when present, must be a date string that DateUtils.stringToDate can parse; an
        // empty value skips the month range.
        String sbny = customParams.get("sbny") != null ? (String) customParams.get("sbny") : "";
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (isLinkDraft || isViewHistory) {
            for (FilterColumn filterColumn : filterColumnList) {
                // The org.name common column receives the org id as its default value.
                if (org != null && filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {
                    filterColumn.setDefaultValue(org.toString());
                } else if (StringUtils.isEmpty(sbny)) {
                    continue;
                }else{
                    // The range runs from the parsed date to the last day of that month; it is
                    // computed per column but applied only to the sbny column.
                    Date startdate = DateUtils.stringToDate(sbny);
                    Date enddate = DateUtils.getLastDateOfMonth(startdate);
                    if (filterColumn.getFieldName().equals("sbny")) {
                        filterColumn.setDefaultValues(new Object[]{DateUtils.format(startdate), DateUtils.format(enddate)});
                    }
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Boolean isLinkDraft = (Boolean) customParams.getOrDefault("linkDraft", Boolean.FALSE);
        Boolean isViewHistory = (Boolean) customParams.getOrDefault("viewHistory", Boolean.FALSE);
        if (isLinkDraft || isViewHistory) {
            // Adds an equality filter on sbpc from the custom parameters, so the list shows a
            // single batch.
            qFilters.add(new QFilter("sbpc", "=", customParams.get("sbpc")));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs only after gesbb succeeds; every failing check returns before the declaration page
        // opens.
        if (GESBB.equals(evt.getOperateKey())) {
            if (evt.getOperationResult().isSuccess()) {
                BillList billlist = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CktsDraftListPlugin_0", "taxc-tcetr", new Object[0]));
                    return;
                }
                DynamicObject[] tcetrCktsDgdj =
                        BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("tcetr_ckts_dgdj"));
                // Any record whose billstatus is not C blocks generation.
                boolean hasUnAudit = Arrays.stream(tcetrCktsDgdj).anyMatch(s -> !"C".equals(s.getString("billstatus")));
                if (hasUnAudit) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有已审核的数据可以生成申报表。", "CktsDraftListPlugin_1", "taxc-tcetr", new Object[0]));
                    return;
                }
                // A non-empty sbbbillno on any selected record means a declaration form already
                // exists for it.
                boolean isDeclared = Arrays.stream(tcetrCktsDgdj).anyMatch(s -> StringUtils.isNotEmpty(s.getString("sbbbillno")));
                if (isDeclared) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("申报表已生成，请勿重复操作。", "CktsDraftListPlugin_2", "taxc-tcetr", new Object[0]));
                    return;
                }
                // Groups records by org id, sbny formatted as yyyyMM and sbpc, joined with
                // underscores; more than one key means the selection mixes orgs, months or
                // batches.
                Map<String, List<DynamicObject>> groups = Arrays.stream(tcetrCktsDgdj).collect(Collectors
                        .groupingBy(s -> String.format("%s_%s_%s", s.getString("org.id"), DateUtils.format(s.getDate("sbny"), "yyyyMM"), s.getString("sbpc"))));
                if (groups.size() > 1) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("同【税务组织】，同【申报年月】和【申报批次】，才能生成申报表。", "CktsDraftListPlugin_3", "taxc-tcetr", new Object[0]));
                    return;
                }
                // All records share one group key at this point, so the first record's org, month
                // and batch stand for the whole selection.
                long orgId = tcetrCktsDgdj[0].getLong("org.id");
                Date sbny = tcetrCktsDgdj[0].getDate("sbny");
                String sbpc = tcetrCktsDgdj[0].getString("sbpc");
                // Asks draftFilter for drafts of the same org, month and batch that already carry
                // both a sbbbillno and a non-zero sbbid; any match lists its sbbbillno values in
                // the error.
                DynamicObjectCollection hasDeclareds = CktsDraftService.draftFilter(orgId, sbny, sbpc,s->StringUtil.isNotEmpty(s.getString("sbbbillno")) && s.getLong("sbbid")!=0L);
                if (hasDeclareds != null & hasDeclareds.size() > 0) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("该组织申报年月【%1$s】，批次【%2$s】的申报表已经生成【%3$s】，如需再次申报请修改申报批次。",
                                    "CktsDraftListPlugin_5", "taxc-tcetr", new Object[0]),
                            DateUtils.format(sbny, "yyyy-MM"), sbpc, hasDeclareds.stream()
                                    .map(s -> s.getString("sbbbillno")).collect(Collectors.joining(","))));
                    return;
                }

                // Collects the group's undeclared drafts (empty sbbbillno and zero sbbid); their
                // count must equal the selection size, so every such draft of the batch has to be
                // selected together.
                DynamicObjectCollection canDeclare = CktsDraftService.draftFilter(orgId, sbny, sbpc,s->StringUtil.isEmpty(s.getString("sbbbillno")) && s.getLong("sbbid")==0L);
                if (canDeclare.size() != tcetrCktsDgdj.length) {
                   List<Long> pkIds = Arrays.stream(tcetrCktsDgdj).map(s->s.getLong("id")).collect(Collectors.toList());
                   // Names, by billno and comma-joined, the undeclared drafts of this batch that
                   // were left out of the selection.
                   String billnos = canDeclare.stream().filter(s->!pkIds.contains(s.getLong("id"))).map(s->s.getString("billno")).collect(Collectors.joining(","));
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("底稿编号为%1$s为【%2$s申报年月】【%3$s批次】的底稿，如无需本次申报，请修改申报批次。",
                                    "CktsDraftListPlugin_4", "taxc-tcetr", new Object[0]),billnos,DateUtils.format(sbny, "yyyy-MM"),sbpc));
                    return;
                }
                // pkids are the list's selected primary keys, and sbny is passed as the Date
                // loaded from the first record.
                Map<String,Object> param = new HashMap<>(16);
                param.put("pkids",selectedRows.getPrimaryKeyValues());
                param.put("orgid",orgId);
                param.put("sbny",sbny);
                param.put("sbpc",sbpc);
                param.put("createsbb",Boolean.TRUE);
                param.put("templatetype","drawback");
                param.put("type","drawback");
                // The declaration page opens in ADDNEW status, with this plugin passed along to
                // showBill.
                PageShowCommon.showBill(ShowType.MainNewTabPage,"tcetr_wmqy_declare_query",null,getView(),param, OperationStatus.ADDNEW,this);
            }
        }
    }
}
