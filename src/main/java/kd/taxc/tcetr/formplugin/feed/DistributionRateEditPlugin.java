/*
 * Edit form for a distribution-rate record, with dates that always run as whole months. For a new
 * record, afterCreateNewData picks a default organization and sets the period to twelve months
 * starting from the current month. Unless the main organization is being switched, the
 * organization comes from the parent list's org.id filter, or else from the current request
 * organization. setDefaultOrg keeps that organization only if it is a tax organization and
 * otherwise clears the field. propertyChanged snaps edited dates to month boundaries. A close
 * callback tagged with the form id lets DistributionRateListPlugin refresh its list when this form
 * closes.
 */
package kd.taxc.tcetr.formplugin.feed;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class DistributionRateEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

    public static final String TCETR_DISTRIBUTION_RATE = "tcetr_distribution_rate";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String ORG = "org";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgControl = this.getControl(ORG);
        // The organization field raises its F7 selection event on this plugin; beforeF7Select adds
        // no filter, so the lookup opens unchanged.
        orgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //切换主组织时不重设默认组织
        String isChangingMainOrg = (String)this.getModel().getContextVariable("isChangingMainOrg");
        // The context variable is compared with the string "true". Only the organization default
        // is skipped while switching the main organization; the dates below are still reset.
        if(!"true".equals(isChangingMainOrg)) {
            // The list is empty when the parent view is not a list or the parent list has no
            // org.id filter.
            List<Object> filterOrgIds = Optional.ofNullable(getView().getParentView())
                    .filter(IListView.class::isInstance)
                    .map(s -> ((IListView) s).getControlFilters())
                    .map(s -> s.getFilter("org.id"))
                    .orElseGet(() -> new ArrayList<>());
            // Only the first org.id filter value is used, and it must be a non-blank String that
            // parses as a long.
            if (!CollectionUtils.isEmpty(filterOrgIds) && filterOrgIds.size() > 0 && StringUtil.isNotBlank((String) filterOrgIds.get(0))) {
                String orgId = (String) filterOrgIds.get(0);
                setDefaultOrg(Long.parseLong(orgId));
            } else {
                //列表未过滤组织时，获取当前组织
                long defaultOrgId = RequestContext.get().getOrgId();
                setDefaultOrg(defaultOrgId);
            }
        }

        //默认当前日期本月
        Date startdate = DateUtils.getFirstDateOfMonth(new Date());
        // The end date is derived from the first day of the current month, giving the last day of
        // the eleventh month after it.
        this.getModel().setValue(STARTDATE, startdate);
        this.getModel().setValue(ENDDATE, getEndDate(startdate));

        //回调列表页刷新
        this.getView().getFormShowParameter().setCloseCallBack(new CloseCallBack(DistributionRateListPlugin.class.getName(), TCETR_DISTRIBUTION_RATE));
    }

    /**
     * 设置组织字段默认值
     * @param orgId
     */
    private void setDefaultOrg(long orgId) {
        //判断获取的组织是否存在于税务组织
        TaxResult<Boolean> existByOrgId = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(orgId);
        // A false result clears the field, so a non-tax organization taken from the filter or the
        // session never stays selected.
        if(existByOrgId.getData()){
            this.getModel().setValue(ORG, orgId);
        } else {
            this.getModel().setValue(ORG, null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();

        if (STARTDATE.equals(name)) {
            // A new start date is moved to the first of its month, and the end date is recomputed
            // from it, so changing the start always resets the period to twelve months.
            Date newValue = (Date)changeSet[0].getNewValue();
            this.getModel().setValue(STARTDATE, getStartDate(newValue));
            this.getModel().setValue(ENDDATE, getEndDate(newValue));
        }

        if (ENDDATE.equals(name)) {
            Date newValue = (Date)changeSet[0].getNewValue();
            // Editing the end date keeps the user's month but moves the date to that month's last
            // day; clearing it leaves the field null.
            this.getModel().setValue(ENDDATE, newValue != null ? DateUtils.getLastDateOfMonth(newValue) : null);
        }
    }

    /**
     * A null start returns null, which clears the end date.
     */
    private Date getEndDate(Date startdate) {
        if(startdate == null){
            return null;
        }
        // 起始月起满 12 个月的最后一天
        return DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.addYear(startdate, 1), -1));
    }

    private Date getStartDate(Date startdate) {
        if(startdate == null){
            return null;
        }
        return DateUtils.getFirstDateOfMonth(startdate);
    }
}
