/*
 * Drives a list of declaration records of the tcetr_declare_main entity, filtered to the template
 * type that the caller passes as the "templatetype" custom parameter. Before submit, unsubmit,
 * audit, unaudit and delete, it cancels the operation when any selected record is locked in
 * bos_datalock, and the four workflow operations must also pass DeclareQueryListService.submit.
 * After an operation runs, it opens the import dialog, exports one record to Excel, refreshes the
 * list, or handles confirm-declare, cancel-declare and flowchart viewing. Confirm-declare pushes
 * refund entries to the tpo TaxRefundInfoService, and cancel-declare deletes them before any
 * record is saved. Hyperlink clicks open the record's declare page read-only, and packageData
 * merges the two period dates into one column.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcetr.business.sbb.DeclareQueryListService;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;

/**
 * @Description: 申报记录列表插件
 */
public class TaxDeclareQueryListPlugin extends AbstractListPlugin {
    /**
     * When the list's templatetype equals this value, billListHyperLinkClick does nothing and the
     * platform's default link behaviour runs instead of opening a declare page.
     */
    private static final String TEMPLATE_TYPE = "drawback";
    /**
     * Serves three roles: the filter field name searched for in filterContainerSearchClick, the
     * page-cache key its values are stored under, and the list column key that packageData
     * formats.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    /**
     * Used for export IO errors, refund-service errors and flowchart failures.
     */
    private static Log logger = LogFactory.getLog(TaxDeclareQueryListPlugin.class);

    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    private static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";

    private static final String AUDIT = "audit";
     private static final String UNAUDIT = "unaudit";
     // 申报按钮
     private static final String APPLY = "apply";

     // 取消申报按钮
     private static final String CANCELAPPLY = "cancelapply";

    // 流程图
    private static final String VIEWFLOWCHART = "viewflowchart";

    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";
    private static final String BILL_LIST = "billlistap";

    /**
     * Entity behind every load, query and save in this class.
     */
    private static final String TCETR_DECLARE_MAIN = "tcetr_declare_main";

    private static final String SEPARATOR_KEY = "line.separator";
    /**
     * Appended after each validation message and later used to split the text again, so the number
     * of pieces tells whether one line or several were produced. The value is whatever the JVM
     * reports, for example "\n" on Linux.
     */
    private static final String SEPARATOR = System.getProperty(SEPARATOR_KEY);

    @Override
    public void registerListener(EventObject e){
        // Only the toolbar gets an item-click listener, and itemClick is empty, so toolbar buttons
        // take effect through their operations in beforeDoOperation and afterDoOperation.
        this.addItemClickListeners("toolbarap");
    }
    @Override
    public void initialize() {
        // The list filter is set once here, from the parameter supplied by the opener, and the
        // list keeps it for every later refresh.
        String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
        // 初始化时，按模板类型过滤列表
        BillList billlist = this.getControl(BILL_LIST);
        QFilter qFilter = new QFilter("type", "=", templatetype);
        billlist.setFilter(qFilter);
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //过滤面板打开
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Only the "customfilter" group of the search event is scanned, and the common filter
        // groups are ignored.
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        if (customList == null || customList.isEmpty())
            return;
        for (Map map : customList) {
            List<Object> fieldNames = (List) map.get("FieldName");
            // FieldName is a list, so a condition counts as a match when any of its field names is
            // skssqq.
            int index = fieldNames.indexOf(SKSSQQ);
            if (index != -1) {
                List<Object> valueList = (List) map.get("Value");
                // The raw Value list is stored as JSON, and a later matching condition in the same
                // search overwrites an earlier one.
                getPageCache().put(SKSSQQ, SerializationUtils.toJsonString(valueList));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String key = source.getOperateKey();
        // Delete is included in the lock check but not in the submit-service check further down.
        if ("delete".equals(key) || SUBMIT.equals(key) || UNSUBMIT.equals(key) || AUDIT.equals(key) || UNAUDIT.equals(key)) {
            //校验选中单据是否正被他人编辑
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // 选中行主键id
            Set<String> selectedIds = list.stream().map(row -> String.valueOf(row.getPrimaryKeyValue())).collect(Collectors.toSet());
            // 当前单据是否被锁
            DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock",
                    "objectid,user.name",
                    new QFilter[] {
                            new QFilter("objectid", "in", selectedIds)});
            // An empty result means no selected record is locked, and the operation continues to
            // the next check.
            if (!CollectionUtils.isEmpty(mutexCollection)) {
                // The merge function keeps the first user name when one object has several lock
                // rows, e.g. two locks on id 100 by users A and B keep A.
                Map<Long, String> mutexMap = mutexCollection.stream().collect(Collectors
                        .toMap(e -> Long.valueOf(e.getString("objectid")), e -> e.getString("user.name"), (k, v) -> k));
                // Locked ids are looked up again in the declare entity only to get bill numbers
                // for the message. A lock id with no matching declare row produces no message.
                DynamicObjectCollection lockedDeclares = QueryServiceHelper
                        .query(TCETR_DECLARE_MAIN, "id,billno",
                                new QFilter[] {
                                        new QFilter("id", "in", mutexMap.keySet())});

                ArrayList<String> errList = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                // Each resource message already ends in "\r\n", so appending them puts one record
                // per line in the multi-record dialog.
                lockedDeclares.stream().forEach(e -> {
                    String msg = String.format(
                            ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。\r\n", "TaxDeclareQueryListPlugin_12", "taxc-tcetr", new Object[0]),
                            mutexMap.get(e.getLong("id")),
                            e.getString("billno"));
                    errList.add(msg);
                    stringBuilder.append(msg);

                });
                // If locks matched no declare rows, errList stays empty and the operation is not
                // blocked.
                if (errList.size() > 0) {
                    args.setCancel(true);

                    // One locked record gives a tip. Several give a confirm box with a single OK
                    // button relabelled through btnNameMaps, with no callback attached.
                    if (errList.size() == 1) {
                        this.getView().showTipNotification(errList.get(0));
                    } else {
                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclareQueryListPlugin_13", "taxc-tcetr", new Object[0]));
                        this.getView().showConfirm(
                                ResManager.loadKDString("操作失败", "TaxDeclareQueryListPlugin_14", "taxc-tcetr", new Object[0]), stringBuilder.toString(), MessageBoxOptions.OK,
                                ConfirmTypes.Save, null, btnNameMaps);
                    }
                    return;
                }
            }
        }

        // Runs only when the lock check above did not return. Delete is not part of this check.
        if (SUBMIT.equals(key) || UNSUBMIT.equals(key) || AUDIT.equals(key) || UNAUDIT.equals(key)) {
            // 获取选择行主键集合
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // 校验  选择记录为空则不执行操作并提示
            if (list == null || list.isEmpty()) {
                // The operation is cancelled before the service is called when nothing is
                // selected.
                getView().showTipNotification(ResManager.loadKDString("请先选择需要提交的记录", "TaxDeclareQueryListPlugin_4", "taxc-tcetr", new Object[0]));
                args.setCancel(true);
                return;
            }
            List<Object> pklist = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // The service is called with the operation key before the operation runs. A failure
            // cancels the operation and shows its message. A success shows its message and lets
            // the operation go ahead, after which afterDoOperation refreshes the list.
            ValidDataResultVo submit = DeclareQueryListService.submit(pklist, key, TCETR_DECLARE_MAIN, true);
            if (!submit.getSuccess()) {
                getView().showTipNotification(submit.getMessage());
                args.setCancel(true);
                return;
            }
            getView().showSuccessNotification(submit.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Read once here for use by the import dialog parameters and by the draft-status updates
        // in the confirm-declare and cancel-declare branches.
        String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
        if (IMPORT.equals(evt.getOperateKey())) {
            // 手动导入按钮 跳转 自定义引用插件页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bdtaxr_import_dialog_new");
            // The action id IMPORT is matched in closedCallBack, which refreshes the list when the
            // dialog closes.
            parameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
            parameter.setCustomParam("source", "declare");
            parameter.setCustomParam("templatetypelist", Lists.newArrayList(templatetype));
            getView().showForm(parameter);
        }

        if (EXPORT.equals(evt.getOperateKey())) {
            // 导出选中的申报表
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的记录", "TaxDeclareQueryListPlugin_1", "taxc-tcetr", new Object[0]));
                return;
            }
            //暂时先限制一条导出
            Set<Object> selectedPks = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (selectedPks.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出", "TaxDeclareQueryListPlugin_2", "taxc-tcetr", new Object[0]));
                return;
            }
            // After the distinct check every selected row shares one key, so the first row stands
            // for the selection.
            String pk = list.get(0).getPrimaryKeyValue().toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, TCETR_DECLARE_MAIN);
            DynamicObject org = obj.getDynamicObject("org");
            String type = obj.getString("type");
            // The file name is built as the type's display name from the Nsrtypemap (or the raw
            // type code when no mapping exists), "_", the org name if there is one, then the
            // year-month of skssqq. For example, unmapped type X and org Alpha give "X_Alpha"
            // followed by the year-month.
            String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type,type) +"_";
            if (org != null){
                fileName +=  org.getString("name");
            }
            // The period start is used both as the start and the end of the fallback template
            // lookup, and for the file name.
            Date date = (Date) obj.get("skssqq");
            DynamicObject template = null;
            String templateid = obj.getString("templateid");
            // Template resolution runs in order: the template id stored on the record, then the
            // template valid for the period start, then an error and stop when neither is found.
            if (StringUtils.isNotEmpty(templateid)){
                // 回写了模板ID的数据查询对应模板
                template = TemplateUtils.getTemplateObjectById(type, templateid);
            }
            if(template == null){
                template = TemplateUtils.getTemplateObject(type, date, date);
            }
            if (template == null){
                getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在", "TaxDeclareQueryListPlugin_3", "taxc-tcetr", new Object[0]));
                return;
            }

            fileName += DateUtils.format(date, "yyyy-MM");
            // The map is filled from the template id and the record key, using "_" as the
            // separator in its keys.
            Map<String, String> valMap = TemplateShowUtils.queryData(template.getLong("id"),pk,"_");
            // 月份字段格式化为年月后再导出
            valMap.put("tcetr_declare_main_1_month", DateUtils.format(DateUtils.stringToDate(valMap.get("tcetr_declare_main_1_month")), DateUtils.YYYYMM));
            // Try-with-resources closes the generated stream once it has been stored in the temp
            // file cache. An IOException is logged and rethrown as KDBizException with an empty
            // error code.
            try (InputStream in = TemplateShowUtils.getDownResultExcelFile(template, valMap)){
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000); //暂定5s 后失效
                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView)this.getView()).getBillFormId();
                //所有权限
                String pid = "4730fc9f000004ae";
                // The temp file URL is registered with the app id, the list's bill form id and a
                // fixed permission id before the browser is sent to it.
                PermissionUtils.putTempFilePermissionCache(url, serviceAppId, entityNum, pid);
                this.getView().openUrl(url);
            } catch (IOException e) {
                logger.error(e.getMessage());
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            }
        }
        //提交、撤销、审核、反审核后刷新列表数据
        if (SUBMIT.equals(evt.getOperateKey()) || UNSUBMIT.equals(evt.getOperateKey()) || AUDIT.equals(evt.getOperateKey()) || UNAUDIT.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            // Runs only when the operation was not cancelled in beforeDoOperation, so the list
            // shows the new statuses.
            billlist.refresh();
        }

        // Unlike the separate ifs above, apply, cancel-apply and view-flowchart form one else-if
        // chain.
        if (APPLY.equals(evt.getOperateKey())) {
            // 确认申报选中的申报表
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxDeclareQueryListPlugin_5", "taxc-tcetr", new Object[0]));
                return;
            }
            //提示语
            StringBuilder message = new StringBuilder();
            // Full objects are loaded because statuses are both read and written, and the changed
            // objects are saved back.
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares =
                    BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType(TCETR_DECLARE_MAIN));
            //需要修改的申报表
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");

                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);

                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);

                    String billStatus = declare.getString("billstatus");
                    // A record may be declared only when its billstatus is "C" and its
                    // declarestatus is "editing" or "declarefailed". Each failing record adds one
                    // message line with org name and period.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s 至 %3$s 不符合条件", "TaxDeclareQueryListPlugin_6", "taxc-tcetr", new Object[0]),
                                org.getString("name"), skssqq, skssqz)).append(SEPARATOR);
                    } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报: %1$s %2$s 至 %3$s 不符合条件", "TaxDeclareQueryListPlugin_7", "taxc-tcetr", new Object[0]),
                                org.getString("name"), skssqq, skssqz)).append(SEPARATOR);
                    } else {
                        // A passing record becomes "declared", stamped with the current time and
                        // user as both modifier and declarer.
                        declare.set("declarestatus", "declared");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());

                        declare.set("declaredate", new Date());
                        declare.set("declarer", RequestContext.get().getUserId());
                        modifyDynamicObjects.add(declare);
                    }
                }
                //存在不符合条件的单据
                if (StringUtils.isNotBlank(message.toString())){
                    // One message line is shown as a notification. Several lines switch the list's
                    // open style to modal and are shown as a failed OperationResult.
                    String[] messages = message.toString().split(SEPARATOR);
                    if (messages.length == 1){
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult);
                    }
                    return;
                }

                if (!CollectionUtils.isEmpty(modifyDynamicObjects)){
                    // Order matters here: the records are saved first, then the draft to-do
                    // statuses for their ids are set to declared under the list's templatetype,
                    // and only then are refund entries pushed.
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    //更新落地表代办中的状态（未申报,申报失败），都置为 已申报
                    CktsDraftSbbStatusUtils.updateDeclareStatus(templatetype, modifyDynamicObjects.stream()
                            .map(s -> s.getLong("id"))
                            .collect(Collectors.toList()), "declared");

                    // A failed refund add shows its errors instead of the success message.
                    if (generateDrawbackInfo(modifyDynamicObjects)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxDeclareQueryListPlugin_8", "taxc-tcetr", new Object[0]));
                    }

                    // The list refreshes whether or not the refund push succeeded.
                    billlist.refresh();
                }
            }
        } else if (CANCELAPPLY.equals(evt.getOperateKey())) {
            // 取消申报选中的申报表
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxDeclareQueryListPlugin_5", "taxc-tcetr", new Object[0]));
                return;
            }
            StringBuilder message = new StringBuilder();
            //需要修改的申报表集合
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares =
                    BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType(TCETR_DECLARE_MAIN));
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");

                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);

                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);

                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);

                    String billStatus = declare.getString("billstatus");
                    // Cancelling needs billstatus "C" and declarestatus "declared". Other records
                    // only add a message line that also names the type's display name.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %1$s %2$s 至 %3$s %4$s不符合条件", "TaxDeclareQueryListPlugin_10", "taxc-tcetr", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可取消申报: %1$s %2$s 至 %3$s %4$s不符合条件", "TaxDeclareQueryListPlugin_11", "taxc-tcetr", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else {
                        // A passing record goes back to "editing", its declare date is cleared,
                        // and its declarer is set to 0.
                        declare.set("declarestatus", "editing");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());

                        declare.set("declaredate", null);
                        declare.set("declarer", 0L);
                        modifyDynamicObjects.add(declare);
                    }
                }
                //存在取消申报的单据

                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    // 取消申报时同时将下游推送的退税信息删除
                    List<String> notDeleteNum = deleteTaxRefundInfo(modifyDynamicObjects);
                    // Records whose bill number the refund service reports as not deleted are left
                    // out of the save. For example, with B1 and B2 selected and B2 failing, only
                    // B1 reverts to editing.
                    List<DynamicObject> canCancelApplyList = modifyDynamicObjects.stream().filter(e -> !notDeleteNum.contains(e.getString("billno"))).collect(Collectors.toList());
                    // 下游退税信息删除失败的申报记录不保存
                    SaveServiceHelper.save(canCancelApplyList.toArray(new DynamicObject[0]));
                    // 更新落地表代办中的状态（申报），都置为 编辑态
                    CktsDraftSbbStatusUtils.updateDeclareStatus(templatetype, canCancelApplyList.stream()
                            .map(s -> s.getLong("id"))
                            .collect(Collectors.toList()), "editing");
                    // Success is shown only when no record failed validation and every refund
                    // deletion succeeded. Otherwise one line per failed deletion is appended to
                    // the messages shown below.
                    if (StringUtils.isBlank(message.toString()) && CollectionUtils.isEmpty(notDeleteNum)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxDeclareQueryListPlugin_8", "taxc-tcetr", new Object[0]));
                    } else {
                        for (String num : notDeleteNum) {
                            String msg = String.format(ResManager.loadKDString("申报表编号：%s取消失败，下游的退税信息为未退税或未生成凭证，才能取消申报", "TaxDeclareQueryListPlugin_15", "taxc-tcetr", new Object[0]), num);
                            message.append(msg).append(SEPARATOR);
                        }
                    }
                    billlist.refresh();
                }
                // Unlike confirm-declare, valid records are saved even when others fail
                // validation. The collected messages are shown afterwards, one line as a
                // notification and several as a modal operation result.
                if (StringUtils.isNotBlank(message.toString())) {
                    String[] messages = message.toString().split(SEPARATOR);
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult);
                    }
                }
            }
        } else if (VIEWFLOWCHART.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录", "TaxDeclareQueryListPlugin_16", "taxc-tcetr", new Object[0]));
                return;
            }
            //暂时先限制查看一条
            Set<Object> selectedPks = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            // Like export, only one distinct record may be selected.
            if (selectedPks.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作", "TaxDeclareQueryListPlugin_17", "taxc-tcetr", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // Any exception while opening the flowchart is logged and reported to the user as a
            // record that is not in a workflow.
            try {
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception e) {
                logger.error(ThrowableHelper.toString(e));
                getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图", "TaxDeclareQueryListPlugin_18", "taxc-tcetr", new Object[0]));
            }
        }
    }

    /**
     * Sends all bill numbers in one call to the tpo TaxRefundInfoService deleteTaxRefundInfo
     * method and returns the bill numbers it could not delete, or an empty list when the call
     * reports success.
     */
    private List<String> deleteTaxRefundInfo(List<DynamicObject> modifyDynamicObjects) {
        List<String> failNumList = new ArrayList<>();
        List<String> billnoList =
                modifyDynamicObjects.stream().map(e -> e.getString("billno")).collect(Collectors.toList());
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tpo",
                "TaxRefundInfoService", "deleteTaxRefundInfo", new Object[] {billnoList});
        boolean success = (boolean) result.get("success");
        if (!success) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            // On failure, each data entry's "failnum" value is converted to a string, and
            // cancelDeclare compares these against bill numbers.
            failNumList = data.stream().map(e -> e.get("failnum").toString()).collect(Collectors.toList());
        }
        return failNumList;
    }

    /**
     * Builds the refund entries for records that were just declared and sends them in one call.
     * Returns whether the refund service added them all.
     */
    private boolean generateDrawbackInfo(List<DynamicObject> modifyDynamicObjects) {
        // Each record yields up to two entries: taxcategory 1 for a positive zzsamount and
        // taxcategory 2 for a positive xfsamount, both with currency 1. Zero or negative amounts
        // are skipped. For example, zzsamount 100 and xfsamount 0 give one entry, and the list is
        // sent even when it is empty.
        List<Map<String, Object>> drawbackInfoList = new ArrayList<>();
        Map<String, Object> drawbackInfoMap;
        for (DynamicObject object : modifyDynamicObjects) {
            BigDecimal zzsamount = object.getBigDecimal("zzsamount");
            if (zzsamount.compareTo(BigDecimal.ZERO) > 0) {
                // A fresh map is built for each entry, so the two entries of one record do not
                // share the refundableamount or taxcategory values.
                drawbackInfoMap = createMapData(object);
                drawbackInfoMap.put("refundableamount", object.getBigDecimal("zzsamount"));
                drawbackInfoMap.put("taxcategory", 1L);
                drawbackInfoMap.put("currency", 1L);
                drawbackInfoList.add(drawbackInfoMap);
            }
            BigDecimal xfsamount = object.getBigDecimal("xfsamount");
            if (xfsamount.compareTo(BigDecimal.ZERO) > 0) {
                drawbackInfoMap = createMapData(object);
                drawbackInfoMap.put("refundableamount", object.getBigDecimal("xfsamount"));
                drawbackInfoMap.put("taxcategory", 2L);
                drawbackInfoMap.put("currency", 1L);
                drawbackInfoList.add(drawbackInfoMap);
            }
        }
        return sendTaxRefundInfo(drawbackInfoList);
    }

    /**
     * Makes one call to the tpo TaxRefundInfoService addTaxRefundInfo method with all entries and
     * returns its "success" flag.
     */
    private boolean sendTaxRefundInfo(List<Map<String, Object>> drawbackInfoList) {
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tpo",
                "TaxRefundInfoService", "addTaxRefundInfo", new Object[] {drawbackInfoList});
        boolean success = (boolean) result.get("success");
        // A failed add is logged and shown to the user. The declare records stay declared.
        if (!success) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            // Each failed entry contributes its "errormsg", and the messages are joined with
            // newlines into one notification.
            String errormsg = data.stream().map(e -> e.get("errormsg").toString()).collect(Collectors.joining("\n"));
            logger.info("addTaxRefundErrorMag:" + errormsg);
            this.getView().showErrorNotification(errormsg);
        }
        return success;
    }

    /**
     * Fills the fields common to both refund entries of a record: org id, period start and end,
     * the current time as the application date, the org's tax office, the template type, the bill
     * number and the current user.
     */
    private Map<String, Object> createMapData(DynamicObject object) {
        Map<String, Object> drawbackInfoMap = new HashMap<>();
        //组织（必填）
        drawbackInfoMap.put("org", object.getDynamicObject("org").getLong("id"));
        //开始日期（必填）
        drawbackInfoMap.put("startdate", object.getDate("skssqq"));
        //结束日期（必填）
        drawbackInfoMap.put("enddate", object.getDate("skssqz"));
        //申报日期（必填）
        drawbackInfoMap.put("applicationdate", new Date());
        //主管税务机关(必填)
        drawbackInfoMap.put("taxoffice", this.getTaxoffice(object.getDynamicObject("org").getLong("id")));
        //模板类型
        drawbackInfoMap.put("declaretype", object.getString("type"));
        //申报表编号
        drawbackInfoMap.put("declarenum", object.getString("billno"));
        //创建人（必填）
        drawbackInfoMap.put("creator", RequestContext.get().getCurrUserId());
        return drawbackInfoMap;
    }

    /**
     * Returns the first tax office id the main-data service returns for the org, or 0 when the
     * call fails or returns no id.
     */
    private Long getTaxoffice(long orgid) {
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        if (listTaxResult.isSuccess() && listTaxResult.getData().size() > 0) {
            return listTaxResult.getData().get(0);
        }
        return 0L;
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String templatetype = (String)this.getView().getFormShowParameter().getCustomParam("templatetype");
        // For any other template type, the default link action is cancelled and the record's
        // declare page is opened instead.
        if (!TEMPLATE_TYPE.equals(templatetype)) {
            args.setCancel(true);
            // 点击操作字段，跳转申报页面
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // The full record is loaded again by the clicked row's key, because the page
            // parameters need fields that the list row does not carry.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), TCETR_DECLARE_MAIN);
            String type = object.getString("type");
            Map<String, Object> customParams = new HashMap(4);
            customParams.put("sbbid", object.getString("id"));
            customParams.put("orgid",object.getDynamicObject("org").getString("id"));
            // The org id is stored as a string, and showDeclarePage parses it back with
            // Long.parseLong.
            customParams.put("orgname",object.getDynamicObject("org").getString("name"));Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            customParams.put("type", type);
            // The record's own type is passed under both "type" and "templatetype".
            customParams.put("templatetype", type);
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put("skssqq",startDate);
            customParams.put("skssqz",DateUtils.format( skssqz, "yyyy-MM-dd"));
            customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq,skssqz));
            // The first seven characters of the yyyy-MM-dd start date give the yyyy-MM tax period.
            customParams.put("taxperiod",startDate.substring(0,7));
            // Pages opened from this list are marked read-only and tagged as coming from history.
            customParams.put("readonly",Boolean.TRUE);
            customParams.put("from", "history");
            customParams.put("modifytime", object.getDate("modifytime"));
            String declarestatus = object.getString("declarestatus");
            customParams.put("sourcetype", object.getString("sourcetype"));
            customParams.put("month", object.getString("month"));
            customParams.put("batchno", object.getString("batchno"));

            // The type is trimmed, and an absent type becomes empty, before it is used to look up
            // the TemplateEnum.
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, object);

        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        // 自定义列需要单独处理
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the skssqq column is changed. It shows the start and end dates in the current
        // user's date format, joined as "start~end".
        if (SKSSQQ.equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String skssqz = DateUtils.format(data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(skssqq + "~" + skssqz);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        String actionId = closedCallBackEvent.getActionId();
        // Only the import dialog's close triggers a refresh, and other callbacks are ignored.
        if (IMPORT.equals(actionId)) {
            BillList billList = getView().getControl(BILL_LIST);
            billList.refresh();
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

    }

    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus,
                                 DynamicObject object) {
        FormShowParameter param = new FormShowParameter();
        // A declared record opens the enum's show page with a serialized DeclareRequestModel whose
        // operation is "read" and refresh is false. Any other status opens the enum's declare page
        // without that model. Both add the bill number and open in a new main tab.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)){
            param.setFormId(templateEnum.getDeclareShowPage());
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
            requestModel.setTemplateType(type);
            requestModel.setId(object.getLong("id"));
            // The period dates are formatted with DateUtils' default pattern here, not the
            // yyyy-MM-dd pattern used for the custom parameters.
            requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
            requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
            requestModel.setOperation("read");
            requestModel.setRefresh(Boolean.FALSE);
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        }else {
            param.setFormId(templateEnum.getDeclarePage());
        }

        customParams.put("declarenumber", object.getString("billno"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
