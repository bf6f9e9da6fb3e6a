/*
 * Lists manufacturer drafts and turns a selection of them into a new declaration. When the list is
 * opened with the linkDraft or viewHistory flag, filterContainerInit presets the organization and
 * tax-period filters from the caller's custom parameters, and setFilter keeps only rows whose
 * sbbbillno equals the passed declarenumber. After a successful gesbb operation, afterDoOperation
 * reloads the selected drafts. It requires them all to share one organization and one tax month,
 * and it refuses if an etrscsum declaration already exists for that pair. Otherwise it opens the
 * declaration edit page in a new main tab with the draft keys and period.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcetr.business.sbb.DeclareService;

import org.apache.commons.lang3.StringUtils;

public class ManufactureDraftListPlugin extends AbstractListPlugin {
    private static final String GESBB = "gesbb";

    @Override
    public void registerListener(EventObject e) {
        // Registers item-click handling on the toolbar container; the draft generation itself is
        // handled in afterDoOperation.
        this.addItemClickListeners("toolbarap ");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both flags default to false, so a list opened without them shows the ordinary,
        // unfiltered defaults.
        Boolean isLinkDraft = (Boolean)customParams.getOrDefault("linkDraft", Boolean.FALSE);
        Boolean isViewHistory = (Boolean)customParams.getOrDefault("viewHistory", Boolean.FALSE);
        Object orgId = customParams.get("orgid");
        // A missing sbny becomes an empty string, which later makes every non-organization column
        // skip the period default.
        String sbny = customParams.get("sbny") != null ? (String)customParams.get("sbny") : "";

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (isLinkDraft || isViewHistory) {
            for (FilterColumn filterColumn : filterColumnList) {
                // The organization default applies only when an orgid was passed and the column is
                // the common filter on org.name; every other column falls through to the period
                // logic.
                if (orgId != null && filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {
                    filterColumn.setDefaultValue(orgId.toString());
                } else {
                    if (StringUtils.isEmpty(sbny)) continue;
                    Date startdate = DateUtils.stringToDate(sbny);
                    // The period filter spans from the parsed sbny date to the last day of that
                    // same month, so the list covers the declaration month.
                    Date enddate = DateUtils.getLastDateOfMonth(startdate);
                    if (filterColumn.getFieldName().equals("taxperiod")) {
                        filterColumn.setDefaultValues(new Object[]{DateUtils.format(startdate), DateUtils.format(enddate)});
                    }
                }
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isLinkDraft = (Boolean)customParams.getOrDefault("linkDraft", Boolean.FALSE);
        Boolean isViewHistory = (Boolean)customParams.getOrDefault("viewHistory", Boolean.FALSE);
        if (isLinkDraft || isViewHistory) {
            // Each row shown in link or history mode must belong to the declaration whose number
            // the caller passed as declarenumber.
            qFilters.add(new QFilter("sbbbillno", "=", customParams.get("declarenumber")));
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (GESBB.equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            // Drafts are reloaded by primary key so that the organization and tax period are read
            // from stored data, not from the list columns.
            DynamicObject[] manufacturerDrafts = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("tcetr_manufacturer_draft"));
            // Each key is the organization id and the tax month joined by an underscore. Two
            // drafts of organization 100 in the same month share one key. A third draft for that
            // organization in another month adds a second key, and that triggers the error below.
            Map<String, List<DynamicObject>> groups = Arrays.stream(manufacturerDrafts).collect(Collectors.groupingBy(s -> String.format("%s_%s", s.getString("org.id"), DateUtils.format(s.getDate("taxperiod"), "yyyyMM"))));
            if (groups.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("同【税务组织】，同【所属税期】，才能生成申报表", "ManufactureDraftListPlugin_0", "taxc-tcetr", new Object[0]));
                return;
            }
            // Reading index 0 relies on the operation having produced at least one selected draft.
            // Because every draft shares the same group, the first one stands for all of them.
            long orgId = manufacturerDrafts[0].getLong("org.id");
            Date taxperiod = manufacturerDrafts[0].getDate("taxperiod");
            // The lookup uses an empty batch number and the etrscsum type. Any existing record
            // stops generation, so one organization and month can hold only one such declaration.
            DynamicObject existingDeclare = DeclareService.queryDeclareMain(orgId, taxperiod, "", "etrscsum");
            if (null != existingDeclare) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织【%1$s】已存在【%2$s】的申报表,请勿重复生成", "ManufactureDraftListPlugin_1", "taxc-tcetr", new Object[0]), manufacturerDrafts[0].getDynamicObject("org").getString("name"), DateUtils.format(taxperiod, "yyyy-MM")));
                return;
            }

            // The edit page receives every selected draft key together with the shared
            // organization and the period as a Date. The createsbb flag tells it to build a new
            // declaration of template type etrscsum.
            Map<String, Object> param = new HashMap(16);
            param.put("pkids", selectedRows.getPrimaryKeyValues());
            param.put("orgid", orgId);
            param.put("sbny", taxperiod);
            param.put("createsbb", Boolean.TRUE);
            param.put("templatetype", "etrscsum");
            param.put("type", "etrscsum");

            String declareText = ResManager.loadKDString("申报", "ManufactureDraftListPlugin_2", "taxc-tcetr", new Object[0]);
            // The tab caption is the display name mapped for etrscsum followed by the localized
            // word for declaration.
            param.put("customCaption", TemplateTypeConstant.getNsrtypemap().get("etrscsum") + declareText);
            PageShowCommon.showForm(ShowType.MainNewTabPage, "tcetr_declare_edit", this.getView(), param, this);
        }

    }
}
