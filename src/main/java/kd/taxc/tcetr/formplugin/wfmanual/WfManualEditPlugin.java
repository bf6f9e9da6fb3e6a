/*
 * Drives a foreign-trade document write-off form: it fills a default org and date range, validates
 * the query and write-off operations, and after a successful "wfauto1" operation starts a realtime
 * background job that runs the automatic write-off. The job parameters come from model fields and
 * from JSON maps in the page cache (wfcount, entrybillmap, entryfilterstrmap, entrycfilterstrmap,
 * writeOffTypeEntryIdsMap, entrywffieldmap, entrywfmainfieldmap, writeOffPageFilter), which this
 * class reads but never writes. Each grid is addressed by an index that becomes a suffix and an
 * entry key, and before dispatch every grid's filters must reference both an org field and a
 * date-time field. When the job's progress form closes, closedCallBack reports the outcome,
 * reloads every grid through bindEntryData on success, and re-enables the auto button that was
 * disabled at launch. Bill filters can be extended per write-off type through the
 * IWfManualExtService that WfManualFactory returns.
 */
package kd.taxc.tcetr.formplugin.wfmanual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.consts.WfManualConst;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.mpscmm.mscommon.writeoff.form.manual.WfManualDataReader;
import kd.mpscmm.mscommon.writeoff.form.manual.WfManualPluginExtHandler;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcetr.business.wfmanual.WfManualFactory;

/**
 * @Description 外贸单证自动核销
 */
public class WfManualEditPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    private static final Log log = LogFactory.getLog(WfManualEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the org field's F7 listener, so that beforeF7Select narrows the
        // orgs offered to the user.
        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new form the org is set first, from the entry parameter or the current org, and
        // then the query and export date ranges, plus the input range on the smart-allocation
        // form.
        super.afterCreateNewData(e);
        //设置默认组织、默认区间
        setDefaultOrg();
        setDateRange();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the close of the job progress form opened by dispatch with callback id "wfauto1" is
        // handled; other close events pass through untouched.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("wfauto1")) {
            // The returned map carries string flags: "taskend" must be the text "true" rather than
            // a Boolean, and "taskinfo" holds the job's TaskInfo as JSON.
            HashMap<String, Object> result = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            if (result != null && "true".equals(result.get("taskend")) && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtil.isNotBlank(taskInfoStr)) {
                    // 反序列化 后台任务数据
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // Only a finished task with non-empty data is reported; that data is itself
                    // JSON, and its "success" entry is compared with the text "true".
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtil.isNotBlank(data)) {
                            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            if ("true".equals(dataMap.get("success"))) {
                                String s = ResManager.loadKDString("外贸自动核销任务运行结束，请查看核销记录。", "WfManualEditPlugin_5", "taxc-tcetr", new Object[0]);
                                log.info("外贸自动核销任务运行结束："+result.get("taskinfo"));
                                this.getView().showSuccessNotification(s, Integer.valueOf(5000));
                                // On success the grids are reloaded so they reflect the data after
                                // the job; bindEntryData throws if the write-off scheme has been
                                // cleared in the meantime.
                                bindEntryData();
                            } else {
                                // A failed run shows the job's own "message" entry, or a generic
                                // failure text when the job supplied none.
                                String message = (String)dataMap.getOrDefault("message", ResManager.loadKDString("外贸自动核销任务运行失败，请查看日志。", "WfManualEditPlugin_9", "taxc-tcetr", new Object[0]));
                                this.getView().showErrorNotification(message);
                            }
                        }
                    }

                }
            }
            // Runs on every close of this job form, whatever the outcome or payload, and undoes
            // the disable done in generateWfRecord so the user can launch another run.
            this.getView().setEnable(Boolean.TRUE, new String[]{"btnautowf1"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        OperationResult result = event.getOperationResult();
        // If the platform operation itself failed, no job is started.
        if (!result.isSuccess()) {
            return;
        }
        if ("wfauto1".equals(key)) {
            generateWfRecord(key, result, event);
        }
    }

    private void generateWfRecord(String key, OperationResult result, AfterDoOperationEventArgs event) {
        // From here the auto button stays disabled until closedCallBack or the catch block below
        // re-enables it, so a second job cannot be launched while one runs.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btncurwf"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"btnautowf1"});
        // Validation runs before dispatch, so a missing scheme or a grid without org and date
        // filters stops the launch with a message and no job is started.
        try {
            // 后端参数校验
            checkFilterData();
            if ("wfauto1".equals(key)) {
                //自动核销后台任务
                startAutoManual();
            }
        } catch (Exception e) {
            // Any exception, including the KDBizException validation messages, becomes a
            // notification, a failed operation result and a failure entry in the application log.
            log.error("核销失败：", e);
            String errorMsgByExp = getErrorMsgByExp(e);
            this.getView().showErrorNotification(errorMsgByExp);
            // The platform operation had already succeeded, so its result is flipped to failed
            // here and its own message is hidden, leaving the notification as the only text shown.
            result.setSuccess(false);
            result.setShowMessage(false);
            insertAppLogInfo(false, errorMsgByExp, event);
            // The button is re-enabled here because closedCallBack only fires when a job form
            // opened by dispatch closes.
            this.getView().setEnable(Boolean.TRUE, new String[]{"btnautowf1"});
        }
    }

    private void startAutoManual() {
        // 构建传参 map
        Map<String, Object> schemaMap = buildSchemaSortTypeConfigMap();
        // 核销时间
        Date wfDate = new Date();
        // The getters in this method throw KDBizException when a required field is empty: the
        // scheme in buildSchemaSortTypeConfigMap and the write-off type in getWfTypeByForm.
        // generateWfRecord reports that exception. The write-off time is the moment of launch.
        Map<String, Object> extParam = new HashMap<>(16);
        putWfParam(extParam, this.getView());
        Long wfTypeByForm = getWfTypeByForm();
        Map<String, Map<String, String>> conditionsMap = getConditionsMap();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // An empty org is passed as id 0 and an empty name rather than null, so the job parameters
        // always hold both keys.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElse(0L);
        String orgName = Optional.ofNullable(org).map(s -> s.getString("name")).orElse("");
        // The callback id "wfauto1" and this class name make the platform route the job form's
        // close back to closedCallBack above.
        sendJobMsg(orgName,orgId, wfTypeByForm, schemaMap, wfDate, conditionsMap, extParam, "wfauto1", "kd.taxc.tcetr.formplugin.wfmanual.WfManualEditPlugin");
    }

        public void sendJobMsg(String orgName,Long org, Long wfTypeByForm, Map<String, Object> schemaMap, Date wfDate, Map<String, Map<String, String>> conditionsMap, Map<String, Object> extParam, String callbackId, String callBackClassName) {
        // All values travel in the job's parameter map. The write-off time is turned into text
        // with the pattern yyyy-MM-dd HH:mm:ss, so seconds are kept but milliseconds are dropped.
        Map<String, Object> businessParams = new HashMap<>();
        businessParams.put("wfTypeByForm", wfTypeByForm);
        businessParams.put("schemaMap", schemaMap);
        businessParams.put("wfDate", DateUtils.format(wfDate,"yyyy-MM-dd HH:mm:ss"));
        businessParams.put("conditionsMap", conditionsMap);
        businessParams.put("extParam", extParam);
        businessParams.put("org", org);
        businessParams.put("orgName", orgName);
        // The server-side task class and the click handler class are fixed here; only the callback
        // id and the callback class come from the caller.
        dispatch(this.getView(), businessParams, ResManager.loadKDString("外贸自动核销任务","WfManualEditPlugin_4", "taxc-tcetr"),
                "kd.taxc.tcetr.business.wfmanual.WmAutoWfTask",
                callbackId, callBackClassName, "kd.taxc.tcetr.formplugin.wfmanual.MyTaskClick");
    }

    public static void dispatch(IFormView formview, Map<String, Object> params, String taskName, String taskClassName, String callbackId, String callBackClassName, String clickClassName) {
        // Builds a realtime job with a fresh random id, run as the current user, under the app of
        // the form that launched it. The progress form can be sent to the background but not
        // stopped. Its caption is always the fixed task text, while taskName only names the job.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(formview.getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        // The close callback carries callbackId as its action id, and that is the value
        // closedCallBack tests.
        CloseCallBack closeCallBack = new CloseCallBack(callBackClassName, callbackId);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("外贸自动核销任务","WfManualEditPlugin_4", "taxc-tcetr"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        // A blank click class leaves the job form's click class unset.
        if (StringUtil.isNotBlank(clickClassName)) {
            jobFormInfo.setClickClassName(clickClassName);
        }
        JobForm.dispatch(jobFormInfo, formview);
    }

    private Long getWfTypeByForm() {
        // 获取核销类型
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        // The write-off type is mandatory for the automatic run; its id goes into the job
        // parameters as wfTypeByForm.
        if (wfType == null) {
            throw new KDBizException(ResManager.loadKDString("核销类别不能为空。","WfManualEditPlugin_19", "taxc-tcetr"));
        }
        return wfType.getLong("id");
    }

    private String getPageFilter(String curEntryKey) {
        // 值：进行核销的业务单据（ENTRYBILLMAP）, Key为entry_ax
        Map<String, String> entryBillMap = getCacheValue("entrybillmap");
        // 值: 页面过滤条件 Key为entry_ax
        String filterText = getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        // Builds the serialized page filter that getConditionsMap sends to the job for one grid.
        // Unlike filterDeal, it leaves out the configuration filters, which travel separately as
        // wfTypeFilter and wfTypeCFilter. The page filter text comes from the cache, or from the
        // default when none is cached, and is parsed against the bill entity mapped to this grid.
        String entityNumber = entryBillMap.get(curEntryKey);
        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        List<QFilter> billFilters = new ArrayList<>(16);
        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        // 增加扩展过滤条件
        addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
        // Extension filters go in first and the page filter last. Each is ANDed onto an
        // always-true 1=1 seed, so the result is a single combined filter even when the list adds
        // nothing restrictive.
        billFilters.add(curBillFilter);

        QFilter qFilterPage = new QFilter("1", "=", 1);
        for (QFilter qFilter: billFilters) {
            qFilterPage.and(qFilter);
        }
        return qFilterPage.toSerializedString();
    }

    /**
     * 构建传参 map
     */
    private Map<String, Map<String, String>> getConditionsMap() {
        // The map is keyed by write-off type entry id and keeps grid order through the
        // LinkedHashMap. Each value holds the serialized page filter plus the two raw
        // configuration filter strings for that grid. If two grids map to the same id, the later
        // grid's conditions replace the earlier ones.
        Map<String, Map<String, String>> billConditionsMap = new LinkedHashMap<>(16);
        // 获取页面单据数量
        String wfCount = getPageCache().get("wfcount");
        // wfcount is the number of grids as decimal text. Index i becomes the suffix getSuffix(i)
        // and the entry key "entry" plus that suffix, which getEntryKey may then prefix with the
        // ISV id.
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = getSuffix(i);
            String curEntryKey = "entry" + suffix;
            // 获取实体标识
            curEntryKey = getEntryKey(curEntryKey);

            // 值：外贸单证核销配置数据权限过滤条件, Key为entry_ax
            Map<String, String> entryFilterStrMap = getCacheValue("entryfilterstrmap");
            // A grid with no cached configuration filter gets null here, and that null is sent to
            // the job as it is.
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            // 值：外贸单证核销配置数据权限过滤条件, Key为entry_ax
            Map<String, String> entryCFilterStrMap = getCacheValue("entrycfilterstrmap");
            String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
            // 值：页面过滤条件, Key为entry_ax
            String filterText = getPageFilter(curEntryKey);
            log.info("手工自动核销过滤条件:" +filterText);
            Map<String, String> map = new HashMap<>(8);
            map.put("pageFilter", filterText);
            map.put("wfTypeFilter", wfCfgFilter);
            map.put("wfTypeCFilter", wfCfgCFilter);
            // 核销单据标识 -> 值：核销单据标识, Key为entry_ax
            String writeOffTypeEntryId = getCacheValue("writeOffTypeEntryIdsMap").get(curEntryKey);
            billConditionsMap.put(writeOffTypeEntryId, map);
        }
        return billConditionsMap;
    }

    /**
     * 构建传参 map
     */
    private Map<String, Object> buildSchemaSortTypeConfigMap() {
        // Describes a single scheme row with seq 0. For wfauto1, beforeDoOperation has just forced
        // whole, equalsfirst and onlyequals to false, true and false, so those values reach the
        // job whatever was on the form before. single, redbluefirst and lastwhole are taken from
        // the form as they stand.
        Map<String, Object> map = new HashMap<>(16);
        Object scheme = this.getModel().getValue("wfscheme");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("核销方案不能为空, 请填写核销方案。","WfManualEditPlugin_0", "taxc-tcetr"));
        }
        // Only the scheme's primary key is sent.
        map.put("sub_wf_scheme", ((DynamicObject) scheme).getPkValue());
        map.put("seq", 0);
        map.put("sub_unilateral", this.getModel().getValue("single"));
        map.put("sub_rbpriority", this.getModel().getValue("redbluefirst"));
        map.put("sub_equalsfirst", this.getModel().getValue("equalsfirst"));
        map.put("sub_onlyequals", this.getModel().getValue("onlyequals"));
        map.put("sub_whole", this.getModel().getValue("whole"));
        map.put("sub_lastwhole", this.getModel().getValue("lastwhole"));
        return map;
    }

    private int getMaxShowSize() {
        // The row cap per grid, read from the write-off parameters; bindEntryData passes it to the
        // reader and warns when a grid reaches it.
        return WriteOffParamManager.create().getMaxQuerySize();
    }

    private Map<String, List<String>> getCacheValueList(String cacheKey) {
        // Unlike getCacheValue, there is no fallback for an empty value here; the cached JSON is
        // deserialized directly into a map of string lists.
        String cacheValueStr = getPageCache().get(cacheKey);
        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }

    /**
     * 绑定单据
     *
     */
    private void bindEntryData() {
        //最大读取记录数
        int maxShowSize = getMaxShowSize();
        // Reloads every grid after a successful job. For each grid it clears the rows and rebuilds
        // the filters that checkFilterData checks, again requiring org and date fields. It then
        // maps bill fields to grid columns, pairs write-off field columns with their _cur assist
        // columns, reads at most maxShowSize rows and inserts them in one batch.
        DynamicObject wfScheme = (DynamicObject) this.getModel().getValue("wfscheme");
        if(wfScheme == null){
            throw new KDBizException(ResManager.loadKDString("核销方案不能为空。","WfManualEditPlugin_6", "taxc-tcetr"));
        }
        // 获取页面单据数量
        String wfCount = this.getView().getPageCache().get("wfcount");
        // 值：进行核销的业务单据（ENTRYBILLMAP）, Key为entry_ax
        Map<String, String> entryBillMap = getCacheValue("entrybillmap");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = getEntryKey(curEntryKey);

            // 清除分录数据
            this.getModel().deleteEntryData(curEntryKey);
            // 实体number
            String entityNumber = entryBillMap.get(curEntryKey);
            // 外贸单证核销配置 当前业务单据权限过滤
            Map<String, String> entryFilterStrMap = getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            Map<String, String> entryCFilterStrMap = getCacheValue("entrycfilterstrmap");
            String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
            // filterDeal returns the configuration, page and extension filters.
            // checkOrgAndDateFilter throws if, taken together, they do not reference both an org
            // field and a date-time field. The throw aborts this grid, which is already cleared at
            // this point, and every later grid; earlier grids keep their reloaded rows.
            List<QFilter> billFilters = filterDeal(curEntryKey, entryBillMap);

            // 校验是否有组织和日期过滤条件
            checkOrgAndDateFilter(entityNumber, billFilters);

            // key 过滤之后 name
            Map<String, String> billFormFieldMap = new HashMap<>(16);
            // 核销单据分录字段key集合
            List<String> formFields = getBillFields(suffix, curEntryKey, entityNumber, billFormFieldMap);

            // 值：核销字段, Key为entry_ax
            Map<String, List<String>> entryWfMap = getCacheValueList("entrywffieldmap");
            List<String> wfFields = entryWfMap.get(curEntryKey);
            // A grid without cached write-off fields gets an empty list, so no currency assist
            // pairs are built for it.
            if (wfFields == null) {
                wfFields = new ArrayList<>(16);
            }

            // 值：核销主字段, Key为entry_ax
            Map<String, String> entryWfMainFieldMap = getCacheValue("entrywfmainfieldmap");
            String wfMainField = entryWfMainFieldMap.get(curEntryKey);

            // 核销字段 与 对应币别辅助字段
            Map<String, String> wfFieldAssistField = getWfFieldAssistFieldMap(curEntryKey, billFormFieldMap, wfFields);

            // 核销单据标识 -> 核销单据分录标识 , Key为entry_ax
            String writeOffTypeEntryId = getCacheValue("writeOffTypeEntryIdsMap").get(curEntryKey);
            // The reader receives the configuration filters as raw strings, alongside the parsed
            // bill filters set on the next line.
            WfManualDataReader wfManualDataReader = new WfManualDataReader(entityNumber, wfMainField, wfCfgFilter, wfCfgCFilter, curEntryKey, writeOffTypeEntryId);
            wfManualDataReader.setBillFilters(billFilters);
            // 取数，组装TableValueSetter
            String customField = new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfType(), suffix);
            // A field supplied by the extension handler replaces the assist field of the main
            // write-off field. The main field key is the last key of the main field after the @@A
            // marker is removed.
            if (StringUtils.isNotEmpty(customField)) {
                String mainFieldKey = DynamicObjectUtil.getLastKey(wfMainField.replaceAll("@@A", ""));
                wfFieldAssistField.put(mainFieldKey, customField);
            }
            TableValueSetter tableValueSetter = wfManualDataReader.createTableValueSetter(formFields, billFormFieldMap, wfFieldAssistField, maxShowSize);

            // 重新加载单据数据
            this.getModel().beginInit();
            int rowCount = tableValueSetter.getCount();
            // Reaching the cap shows a tip naming the entity and the cap. For example, 5000 rows
            // read with a cap of 5000 triggers it, and the rows that were read are still inserted.
            if (rowCount >= maxShowSize) {
                this.getView().showTipNotification(EngineLang.overQueryBillSize(entityNumber, maxShowSize));
            }
            // With zero rows, the business field processing and row creation are skipped, but
            // endInit and updateView still run so the cleared grid is refreshed empty.
            if (rowCount != 0) {
                dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                // 构造NewEntryRow数据
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(curEntryKey, tableValueSetter);
            }
            this.getModel().endInit();
            // 刷新视图
            this.getView().updateView(curEntryKey);
        }
    }

    private Long getWfType() {
        // Resolves the write-off type id for the extension handler. It uses the wftypenumber
        // parameter when present, otherwise the first type, by entry seq, of the group named by
        // wfGroupNum. An empty group raises WfWarnException. The id is then looked up by number,
        // taking a single primary key.
        String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            String wfGroupNum = (String)this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype.number", new QFilter[]{new QFilter("number", "=", wfGroupNum)}, "entryentity.seq");
            if (wfTypes.isEmpty()) {
                throw new WfWarnException(ResManager.loadKDString("表单配置的核销类别分组可能已被删除，请重新配置入口参数。","WfManualEditPlugin_17", "taxc-tcetr"));
            }
            wfType = wfTypes.get(0).getString("entryentity.wftype.number");
        }
        List<Object> wfTypeId = QueryServiceHelper.queryPrimaryKeys("msmod_writeofftype", new QFilter[]{new QFilter("number", "=", wfType)}, null, 1);
        return (Long)wfTypeId.get(0);
    }

    private Map<String, String> getWfFieldAssistFieldMap(String curEntryKey, Map<String, String> billFormFieldMap, List<String> wfFields) {
        // Maps each write-off field's bare name to the grid column holding its currency assist
        // value. Column names end in the two-character grid suffix, so the assist name is built by
        // inserting _cur before that suffix: the column amount_b gives amount_cur_b. When only the
        // _cur column is mapped, the expression reassembles that same name unchanged.
        Map<String, String> wfFieldAssistField = new HashMap<>(16);
        for (String wfField: wfFields) {
            // Only the last segment of a dotted path is used, so entry.amount and amount both look
            // up amount.
            String[] splits = wfField.split("\\.");
            wfField = splits[splits.length - 1];
            String formField = billFormFieldMap.get(wfField);
            String curFormField =  billFormFieldMap.get(wfField + "_cur");
            if (formField == null && curFormField == null) {
                continue;
            }
            String assistWfField;
            if (formField != null) {
                assistWfField = formField.substring(0, formField.length() - 2) + "_cur" + formField.substring(formField.length() - 2);
            } else {
                assistWfField = curFormField.substring(0, curFormField.length() - 2) + curFormField.substring(curFormField.length() - 2);
            }
            DynamicObjectType curEntryType = this.getModel().getEntryEntity(curEntryKey).getDynamicObjectType();
            boolean containsAssistField = curEntryType.getProperties().containsKey(assistWfField);
            boolean containsFormField = curEntryType.getProperties().containsKey(formField);
            // A pair is kept only when both the base column and the assist column exist on the
            // grid's entry type; otherwise the field is left out of the map.
            if (containsAssistField && containsFormField) {
                wfFieldAssistField.put(wfField, assistWfField);
            }
        }
        return wfFieldAssistField;
    }

    private List<String> getBillFields(String suffix, String curEntryKey, String entityNumber, Map<String, String> billFormFieldMap) {
        // 核销单据分录字段key集合
        List<String> formFields = new ArrayList<>(16);
        // Derives bill field keys from the grid's column names and fills billFormFieldMap from
        // bill key to column name. Only columns ending in the grid suffix or in _x are considered.
        // With suffix _a, the column billno_a yields billno and qty_a_x yields qty.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        // 系统内核销单据元数据对应的字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        for (IDataEntityProperty item: properties) {
            String keyName = item.getName();
            if (!keyName.endsWith(suffix) && !keyName.endsWith("_x")) {
                // 其他插件添加的字段不处理
                continue;
            }
            if (keyName.endsWith("_x")) {
                keyName = keyName.substring(0, keyName.lastIndexOf(suffix + "_x"));
            } else {
                // formField remove suffix
                keyName = keyName.substring(0, keyName.lastIndexOf(suffix));
            }
            // An ISV-prefixed key drops its prefix only when the bill entity has a property with
            // the bare name; otherwise the prefixed key is kept.
            String isvKey = ISVService.getISVInfo().getId() + "_";
            if (keyName.startsWith(isvKey)) {
                String newKeyName = keyName.substring(isvKey.length());
                if (dataEntityType.getProperties().containsKey(newKeyName)) {
                    keyName = newKeyName;
                }
            }
            // A key produced by two columns is listed once, but billFormFieldMap keeps whichever
            // column was met last.
            if (!formFields.contains(keyName)) {
                formFields.add(keyName);
            }
            billFormFieldMap.put(keyName, item.getName());
        }
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        // Keys that are not fields anywhere in the bill entity are removed from the returned list,
        // but they stay in billFormFieldMap.
        formFields.retainAll(billAllFields.keySet());
        return formFields;
    }

    private void insertAppLogInfo(boolean isSuccess, String errorMsgByExp, AfterDoOperationEventArgs event) {
        FormOperate source = (FormOperate) event.getSource();
        // The org comes from the operation's "org" variable, falling back to the request's current
        // org id as text; the value must parse as a long.
        String org = source.getOption().getVariableValue("org", RequestContext.get().getOrgId() + "");
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(MetadataServiceHelper.getDataEntityType(source.getEntityId()).getAppId());
        appLogInfo.setBizObjID(source.getEntityId());
        appLogInfo.setOpName(source.getOperateName().getLocaleValue());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOrgID(Long.valueOf(org));
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientName(RequestContext.get().getClient());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setAccountId(RequestContext.get().getAccountId());
        // This class only reaches the failure branch, which appends the error text after the
        // localized failure label.
        if (isSuccess) {
            String msg = ResManager.loadKDString("成功","WfManualEditPlugin_7", "taxc-tcetr");
            appLogInfo.setOpDescription(source.getOperateName().getLocaleValue() + msg);
        } else {
            String msg = ResManager.loadKDString("失败：","WfManualEditPlugin_8", "taxc-tcetr");
            appLogInfo.setOpDescription(source.getOperateName().getLocaleValue() + msg + errorMsgByExp);
        }
        LogServiceHelper.addLog(appLogInfo);
    }

    private String getErrorMsgByExp(Exception e) {
        String errorMsg;
        // An exception that has no message, such as one constructed without a message, is reported
        // as its stack trace, one frame per line.
        if (e.getMessage() != null) {
            // 抛出校验提示;
            errorMsg = e.getMessage();
        } else {
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] errs = e.getStackTrace();
            for (StackTraceElement err : errs) {
                sb.append(err).append('\n');
            }
            errorMsg = sb.toString();
        }
        return errorMsg;
    }
    private void checkFilterData() {
        // Runs before dispatch and applies the same filter rules as bindEntryData without loading
        // any data. The scheme must be set, and every grid's combined filters must reference an
        // org field and a date-time field. The first grid that fails throws, and generateWfRecord
        // turns that into a notification.
        DynamicObject wfScheme = (DynamicObject)this.getModel().getValue("wfscheme");
        if(wfScheme == null){
            throw new KDBizException(ResManager.loadKDString("核销方案不能为空。","WfManualEditPlugin_6", "taxc-tcetr"));
        }

        String wfCount = this.getView().getPageCache().get("wfcount");
        Map<String, String> entryBillMap = getCacheValue("entrybillmap");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = getEntryKey(curEntryKey);

            String entityNumber = entryBillMap.get(curEntryKey);
            List<QFilter> qFilters = filterDeal(curEntryKey, entryBillMap);
            checkOrgAndDateFilter(entityNumber, qFilters);
        }
    }

    /**
     * 获取缓存值
     *
     * @param cacheKey 缓存key
     * @return 缓存值
     */
    private Map<String, String> getCacheValue(String cacheKey) {
        // A missing or empty cache entry yields an empty map, so lookups on it return null instead
        // of failing.
        String cacheValueStr = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValueStr)) {
            return new HashMap<>(1);
        }
        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }

    private Map<String, IDataEntityProperty> getEntityPropertyMap(String entityNumber, Map<String, EntityType> allEntities) {
        // Flattens the fields of all the bill's entities into one lookup. Fields of the entity
        // named entityNumber keep their bare key, and fields of any other entity are keyed as
        // entity name, dot, field key, for example entryentity.qty.
        Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType value = entry.getValue();
            Map<String, IDataEntityProperty> fields = value.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String fieldKey = fieldEntry.getKey();
                IDataEntityProperty property = fieldEntry.getValue();
                if (entityNumber.equals(entryKey)) {
                    fieldMap.put(fieldKey, property);
                } else {
                    // 子单据
                    String keyResult = entryKey + "." + fieldKey;
                    fieldMap.put(keyResult, property);
                }
            }
        }
        return fieldMap;
    }

    /**
     * 检查组织和时间过滤条件
     *
     * @param entityNumber 实体标识
     * @param billFilters  过滤条件
     */
    private void checkOrgAndDateFilter(String entityNumber, List<QFilter> billFilters) {
        // Collects every property name used in the filters, nested ones included, and resolves
        // each against the flattened field map. When a name's first segment is an entity name, two
        // segments are kept; otherwise only the first is used, so org.number resolves to org. The
        // check passes when the filters, taken together, reference at least one OrgProp and at
        // least one DateTimeProp, even if they sit in different filters.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, IDataEntityProperty> fieldMap = getEntityPropertyMap(entityNumber, allEntities);
        Set<String> entryNames = allEntities.keySet();

        boolean isOrg = false;
        boolean isDate = false;
        for (QFilter qFilter: billFilters) {
            // Null entries in the list are skipped.
            if (qFilter == null) {
                continue;
            }
            Set<String> vars = new HashSet<>(16);
            buildQfilterAllFields(qFilter, vars);
            for (String field : vars) {
                String[] segments = field.split("\\.");
                String firstSegment = segments[0];
                String fieldName;
                if (segments.length > 1 && entryNames.contains(firstSegment)) {
                    fieldName = firstSegment + "." + segments[1];
                } else {
                    fieldName = firstSegment;
                }
                IDataEntityProperty property = fieldMap.get(fieldName);
                if (property instanceof OrgProp) {
                    isOrg = true;
                }
                if (property instanceof DateTimeProp) {
                    isDate = true;
                }
            }
        }
        if (isOrg && isDate) {
            return;
        }

        // The error message names the bill by its display name and its entity name through
        // wfQueryCheckMessage.
        String name = dataEntityType.getDisplayName().getLocaleValue();
        String message = wfQueryCheckMessage(name, dataEntityType.getName());
        throw new KDBizException(message);
    }

    /**
     * 构建过滤条件字段
     *
     * @param qFilter 过滤条件
     * @param fields  过滤字段集合
     */
    private void buildQfilterAllFields(QFilter qFilter, Set<String> fields) {
        // Walks the filter tree depth first, adding the filter's own property names and then those
        // of each nested filter; duplicate names collapse in the set.
        if (qFilter == null) {
            return;
        }
        String[] properties = qFilter.getProperties();
        fields.addAll(Arrays.asList(properties));
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            buildQfilterAllFields(filter, fields);
        }
    }

    private String getPageFilterCacheValue(String cacheKey, String curEntryKey) {
        // 目前只有这个有设计实体标识
        if (!"writeOffPageFilter".equals(cacheKey)) {
            return null;
        }
        // Only the writeOffPageFilter key is supported, and any other key returns null. When the
        // cache has no entry at all, or no text for this grid, the default condition from
        // addDefaultPageFilterConditon is used instead.
        String cacheValueStr = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValueStr)) {
            return addDefaultPageFilterConditon(getView(), curEntryKey);
        }
        Map<String, String> cacheValueMap = SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        String filterText = cacheValueMap.get(curEntryKey);
        if (StringUtils.isEmpty(filterText)) {
            return addDefaultPageFilterConditon(getView(), curEntryKey);
        }
        return filterText;
    }

    private List<QFilter> filterDeal(String curEntryKey, Map<String, String> entryBillMap) {
        // 值: 页面过滤条件
        String filterText = getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        // Returns the filters in a fixed order: the configuration filter, the second configuration
        // filter, the page filter, then any extension filters. bindEntryData and checkFilterData
        // both use this list, so an extension filter can supply the org or date condition that the
        // check requires.
        String entityNumber = entryBillMap.get(curEntryKey);
        List<QFilter> billFilters = new ArrayList<>(16);
        // 核销配置过滤条件
        Map<String, String> entryFilterStrMap = getCacheValue("entryfilterstrmap");
        String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
        QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);
        billFilters.add(wfCfgs);

        Map<String, String> entryCFilterStrMap = getCacheValue("entrycfilterstrmap");
        String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
        QFilter wfCfgCs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgCFilter);
        billFilters.add(wfCfgCs);

        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        billFilters.add(curBillFilter);

        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        // 增加扩展过滤条件
        addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
        return billFilters;
    }

    private String getEntryKey(String entryKey) {
        // Keeps the key when the form has an entity of that name. Otherwise it uses the
        // ISV-prefixed form, the ISV id plus underscore plus key, when that exists, and returns
        // the key unchanged when neither exists.
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (! allEntities.containsKey(entryKey)) {
            String isvKey = ISVService.getISVInfo().getId();
            String newEntryKey = isvKey + "_" + entryKey;
            if (allEntities.containsKey(newEntryKey)) {
                entryKey = newEntryKey;
            }
        }
        return entryKey;
    }

    private String getSuffix(int index) {
        // Index 0 gives an underscore followed by the MIN_SUFFIX character, and each later index
        // the next character. Every suffix is therefore exactly two characters, which the
        // substring arithmetic in getWfFieldAssistFieldMap depends on.
        return "_" + (char)(WfManualConst.MIN_SUFFIX + index);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String optKey =  opt.getOperateKey();
        // A query needs an org and both dates; otherwise the operation is cancelled with a
        // message.
        if ("query".equals(optKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择查询的税务组织","WfManualEditPlugin_18", "taxc-tcetr"));
                args.setCancel(true);
                return;
            }
            if (startdate == null || enddate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择查询日期范围","WfManualEditPlugin_1", "taxc-tcetr"));
                args.setCancel(true);
                return;
            }
        } else if ("wfauto".equals(optKey) || "wfauto1".equals(optKey)) {
            // The auto run forces whole off, equalsfirst on and onlyequals off before validation.
            // These are the values buildSchemaSortTypeConfigMap later sends to the job, and they
            // stay set even if validation then cancels the operation.
            this.getModel().setValue("whole", false);
            this.getModel().setValue("equalsfirst", true);
            this.getModel().setValue("onlyequals", false);
            validateWfauto(args);
        } else if ("wfmanual".equals(optKey)) {
            // A manual run forces whole on and both equals options off before its selection check.
            this.getModel().setValue("whole", true);
            this.getModel().setValue("equalsfirst", false);
            this.getModel().setValue("onlyequals", false);
            validateWfmanual(args);
        }
    }

    private void validateWfmanual(BeforeDoOperationEventArgs args) {
        // Only two form entities are checked, and any other form passes. The smart-allocation form
        // needs a selected row in each of three grids, and the other form in each of two; any
        // empty selection cancels the operation.
        String entityId = this.getView().getEntityId();
        if ("tcetr_smart_allocation".equals(entityId)) {
            EntryGrid entryGrida = this.getView().getControl("entry_a");
            EntryGrid entryGridb = this.getView().getControl("entry_b");
            EntryGrid entryGridC = this.getView().getControl("entry_c");
            int[] selectRows1 = entryGrida.getSelectRows();
            int[] selectRows2 = entryGridb.getSelectRows();
            int[] selectRows3 = entryGridC.getSelectRows();
            if (selectRows1.length == 0 || selectRows2.length == 0 || selectRows3.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("核销失败：出口报关单、发票均选有数据才能核销。","WfManualEditPlugin_2", "taxc-tcetr"));
                args.setCancel(true);
            }
        } else if ("tcetr_scqy_wfmanualtpl".equals(entityId)) {
            EntryGrid entryGrida = this.getView().getControl("entry_a");
            EntryGrid entryGridb = this.getView().getControl("entry_b");
            int[] selectRows1 = entryGrida.getSelectRows();
            int[] selectRows2 = entryGridb.getSelectRows();
            if (selectRows1.length == 0 || selectRows2.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("核销失败：出口报关单、发票均有数据才能核销。","WfManualEditPlugin_3", "taxc-tcetr"));
                args.setCancel(true);
            }
        }
    }

    private void validateWfauto(BeforeDoOperationEventArgs args) {
        // Applies the same per-form rules as validateWfmanual, but counts loaded rows instead of
        // selected rows.
        String entityId = this.getView().getEntityId();
        if ("tcetr_smart_allocation".equals(entityId)) {
            DynamicObjectCollection entry_a = this.getModel().getEntryEntity("entry_a");
            DynamicObjectCollection entry_b = this.getModel().getEntryEntity("entry_b");
            DynamicObjectCollection entry_c = this.getModel().getEntryEntity("entry_c");
            int size1 = entry_a.size();
            int size2 = entry_b.size();
            int size3 = entry_c.size();
            if (size1 == 0 || size2 == 0 || size3 == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("核销失败：出口报关单、发票均有数据才能核销。","WfManualEditPlugin_3", "taxc-tcetr"));
                args.setCancel(true);
            }
        } else if ("tcetr_scqy_wfmanualtpl".equals(entityId)) {
            int rowCount1 = this.getModel().getEntryRowCount("entry_a");
            int rowCount2 = this.getModel().getEntryRowCount("entry_b");
            if (rowCount1 == 0 || rowCount2 == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("核销失败：出口报关单、发票均有数据才能核销。","WfManualEditPlugin_3", "taxc-tcetr"));
                args.setCancel(true);
            }
        }
    }

    public void setDateRange() {
        // Each range covers the whole month containing the date from getLastMaxMonthDate, from its
        // first day to its last. The input range exists only on the smart-allocation form.
        Date lastMonthDate = DateUtils.getLastMaxMonthDate();
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(lastMonthDate));
        this.getModel().setValue("enddate",DateUtils.getLastDateOfMonth(lastMonthDate));
        this.getModel().setValue("exportstartdate", DateUtils.getFirstDateOfMonth(lastMonthDate));
        this.getModel().setValue("exportenddate", DateUtils.getLastDateOfMonth(lastMonthDate));
        if ("tcetr_smart_allocation".equals(this.getView().getEntityId())) {
            this.getModel().setValue("inputstartdate", DateUtils.getFirstDateOfMonth(lastMonthDate));
            this.getModel().setValue("inputenddate",DateUtils.getLastDateOfMonth(lastMonthDate));
        }
    }

    public void setDefaultOrg() {
        // When present, the org parameter is a decimal id string; otherwise the request's current
        // org is proposed. OrgCheckUtil picks the final default from the orgs the user has
        // permission on.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getView().getFormShowParameter().getAppId();

        DynamicObjectCollection col;
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        String paramOrgid = (String)customParams.get("org");
        Long org = StringUtil.isNotBlank(paramOrgid) ? Long.parseLong(paramOrgid) : RequestContext.get().getOrgId();
        Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
        this.getModel().setValue("org", orgid);
    }

    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // Looks up the extension service for the selected write-off type and lets it append to
        // billFilters. With no type selected, or no registered service, the list is left
        // unchanged. pageDataMap must carry the model under the "model" key.
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject writeofftype = (DynamicObject) model.getValue("writeofftype");
        if (writeofftype != null) {
            long writeOffId = writeofftype.getLong("id");
            IWfManualExtService iWfManualExtService = WfManualFactory.getIWfManualExtService(writeOffId);
            if (iWfManualExtService != null) {
                iWfManualExtService.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The id filter is added only when the user lacks all-org permission and has a non-empty
        // permitted list, so all-org permission leaves the list unrestricted here. OrgUtils then
        // adds its own conditions in either case.
        List<Long> orgList = new ArrayList<>();
        HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        //获取当前用户有权限组织
        if (EmptyCheckUtils.isNotEmpty(permOrgResult)) {
            if (!permOrgResult.hasAllOrgPerm()) {
                if (EmptyCheckUtils.isNotEmpty(permOrgResult.getHasPermOrgs())) {
                    orgList = permOrgResult.getHasPermOrgs();
                }
            }
        }
        if (!orgList.isEmpty()) {
            QFilter idsFilter = new QFilter("id", "in", orgList);
            event.setCustomQFilters(Lists.newArrayList(idsFilter));
        }
        OrgUtils.addFilterByConditionBeforeF7Select(event, this.getView(), null, null, null);
    }
}
