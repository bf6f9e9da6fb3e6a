/*
 * Manages a declaration form that holds a tax organisation, a declaration month and a batch
 * number, and embeds the generic bdtaxr_declare page in the tabcontent container. On open, on org
 * or month changes, and after save, cancel or an edit operation, it rebuilds the header from the
 * model fields and reopens the inner page with a serialized DeclareRequestModel. The page cache
 * carries shared state between these steps: declarepageid, cache_sbbid, cache_billno, pkids and
 * templateid are written when the inner page is shown and read by save, cancel, draft write-back
 * and lock handling. Editing takes a mutex lock keyed by the declaration id, which cancel or a
 * save releases; submit and audit actions are blocked while another user holds it. Toolbar buttons
 * follow the stored declaration's billstatus A, B or C.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DrawBackDeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.model.DrawBackDeclareHeader;
import kd.taxc.tcetr.business.sbb.DeclareQueryListService;
import kd.taxc.tcetr.business.sbb.DeclareService;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;

/**
 * Handlers rebuild the header from the model's org, month and batch fields through
 * getDeclareHeader rather than keeping it in a field, so the model values decide which stored
 * declaration is queried.
 */
public class TcetrDeclarationEditPlugin extends AbstractFormPlugin {

    /**
     * Custom-parameter flag for opening with a pkids array to create a declaration; a missing flag
     * counts as false. It switches initDeclareHeader to the sbny and sbpc params and getPKids to
     * the passed array.
     */
    private static final String CREATESBB = "createsbb";
    private static Log logger= LogFactory.getLog(TcetrDeclarationEditPlugin.class);
    private static final String ORGID_KEY = "orgid";
    private static final String MONTH = "month";
    private static final String BATCHNO = "batchno";
    private static final String PKIDS = "pkids";
    private static final String CONTENT_TAB= "tabcontent";
    /**
     * Entity key used for the edit mutex lock, for the submit and audit call, and as the
     * bill-number rule entity for template types other than etrscsum.
     */
    private static final String ENTITY_NAME = "tcetr_declare_main";
    /**
     * Form id of the embedded declaration page that showInnerPage and operationSbb open inside
     * CONTENT_TAB.
     */
    private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";
    /**
     * Page-cache key for the declaration id, also written as the literal "cache_sbbid".
     * showInnerPage stores String.valueOf of getSbbid, which is "0" when the header cannot load;
     * save, operationSbb and releaseDraftRef parse it with Long.parseLong.
     */
    private static final String SBBID = "cache_sbbid";
    /**
     * Page-cache key, used through the literal "cache_billno", for the bill number stored by
     * showInnerPage; it feeds notifications, the draft link and writeBackDraft.
     */
    private static final String BILLNO = "cache_billno";
    private static final String BILL_STATUS = "cache_billstatus";
    private static final String EDIT_KEY = "edit";
    private static final String SAVE_KEY = "save";
    private static final String CANCEL_KEY = "cancel";
    private static final String SUBMIT_KEY = "submit";
    private static final String UNSUBMIT_KEY = "unsubmit";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT_KEY = "unaudit";
    private static final String VIEW_DRAFT_KEY = "viewdraft";
    private static final String CLOSE_KEY = "close";
    private static final String ORG_SEL = "org";
    private static final String CALLBACKID_MOD = "modifyOrDelete";
    private static final String CALLBACKID_MODIFY = "callback_modify";
    /**
     * 编辑
     */
    private static final String EDIT_STATUS = "edit";
    /**
     * Operation status for read-only display; openDeclarePage picks it when refresh is false, and
     * setBtnStatus applies the billstatus-based buttons only in this status.
     */
    private static final String VIEW_STATUS = "read";



    @Override
    public void registerListener(EventObject e) {
        //增加 附表，工具栏插件
        final String BAR_KEY="toolbarap";
        final String TOOL_BAR_DECLARE="toolbarapdeclare";
        // Both toolbars send their clicks to beforeItemClick and itemClick of this plugin.
        addItemClickListeners(BAR_KEY,TOOL_BAR_DECLARE);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Save and cancel belong to edit mode only; setBtnStatus and operationSbb show them again
        // when the inner page opens in edit status.
        getView().setVisible(Boolean.FALSE, new String[]{"save", "cancel"});
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A link from another page supplies org plus both period bounds; all three must be
        // non-null to take the link path, otherwise the menu path runs.
        boolean isHyperLinkClick = customParams.get(ORGID_KEY) != null  && customParams.get("skssqq") != null && customParams.get("skssqz") != null;
        if(isHyperLinkClick){
            loadFromHyperLinkClick(customParams);
        }else{
            // getOrDefault covers a missing flag; the value must be a Boolean for the cast.
            Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);
            loadFromDeclareMenu(createsbb);
        }

        // Hides the three amount controls for etrscsum. This reads the templatetype parameter,
        // while loadFromDeclareMenu tests the type parameter for the same value.
        getView().setVisible(!"etrscsum".equals(getTemplateType()), new String[]{"xfsamount","labelap13","flexpanelap34"});
    }



    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

            final String key = evt.getItemKey();
            final String entityname = getModel().getDataEntityType().getName();
            final String entity = ENTITY_NAME;
            // The lock key is the declaration id cached by showInnerPage; it is null until an
            // inner page has been shown.
            final String sbbid = getPageCache().get(SBBID);
            Map<String, String> customparam=new HashMap();

            //编辑
            if (EDIT_KEY.equals(key) ) {
                //获取实体名称

                if (StringUtils.isNotBlank(entity)) {
                  try {
                    // Lock request built from the declaration id, ENTITY_NAME, the edit operation
                    // and the declare_edit group. A successful lock lets the edit proceed, and the
                    // lock stays held until cancel or save releases it.
                    MutexServiceImpl mutexService = new MutexServiceImpl();
                    //校验加锁
                    customparam.put("dataObjId", sbbid);
                    customparam.put("entityKey", entity);
                    customparam.put("operationKey", EDIT_KEY);
                    customparam.put("groupId","declare_edit");
                    mutexService.setMutexLockInfo(
                        customparam);
                    boolean isSuccessLock = mutexService.setMutexLock();
                    logger.info("DynamicEntity:{},Entity:{} lock : {}", entityname,entity, isSuccessLock);
                    if (isSuccessLock) {
                        return ;
                    } else {
                         // On a failed lock the mutex record for the id is read to name the
                         // holder; when no record is found the click goes ahead without a
                         // notification.
                         DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
                         if (dynamicObject == null)return;
                         String user = dynamicObject.getString("user.name");
                        getView().showTipNotification(
                            String.format(
                                ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "TcetrDeclarationEditPlugin_13", "taxc-tcetr", new Object[0]), user ));
                        evt.setCancel(true);
                        return ;
                    }
                }catch (Exception e){
                      // Any exception while locking is only logged, so the edit click is not
                      // cancelled.
                      logger.error(e.getMessage());
                    }
                }

            } else if (Sets.newHashSet(SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY).contains(key) ) {
                final DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
                // These actions are cancelled only when a lock record exists and belongs to a
                // different user; no lock, or the current user's own lock, lets them through.
                if(dynamicObject!=null && !dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())){
                    getView().showTipNotification(
                        String.format(
                            ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "TcetrDeclarationEditPlugin_13", "taxc-tcetr", new Object[0]), dynamicObject.get("user.name") ));
                    evt.setCancel(true);
                }
            } else if (CANCEL_KEY.equals(key)) {//取消
                // A save releases the lock in itemClick, once its org, month and batch are valid.
                MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());//取消或者保存，都可以释放锁。
            }

    }

    private void loadFromDeclareMenu(Boolean createsbb) {
        // The type parameter is checked here; etrscsum declarations have no batch, so the batch
        // field is made optional and hidden.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String templateType = (String) customParams.get("type");
        if("etrscsum".equals(templateType)){
            FieldEdit control = (FieldEdit) getControl(BATCHNO);
            control.setMustInput(Boolean.FALSE);
            getView().setVisible(Boolean.FALSE, new String[] {BATCHNO});

        }
        if(createsbb){
            //报错生成申报表过来的
             DrawBackDeclareHeader header = initDeclareHeader(customParams);
             // The header from initDeclareHeader has no type, so it is set before the org check
             // opens the page.
             header.setType(getTemplateType());
             // A true result from beforeOpenInnerPage means the inner page was not opened; the org
             // is then cleared, the draft links for the passed pkids are deleted and edit is
             // hidden.
             Boolean check = beforeOpenInnerPage(header,customParams);
             if(check){
                 getModel().setValue(ORG_SEL, null);
                 //没权限
                 JSONArray jsonArrays = (JSONArray) customParams.get(PKIDS);
                 CktsDraftSbbStatusUtils.deleteSbbMess(templateType, jsonArrays.stream().collect(Collectors.toList()));
                 getView().setVisible(Boolean.FALSE, new String[] {EDIT_KEY});
             }
        }else{
            //菜单点击过来 设置默认值，如果设置不了，关闭界面提示
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
            // Only orgs the user holds permission for are candidates; setDefaultOrg gets the
            // request's current org id and this list, and a null result leaves the form empty with
            // an error.
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
            Long orgId = OrgCheckUtil.setDefaultOrg(getView(), RequestContext.get().getOrgId(), col);
            if (orgId == null) {
                getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "TcetrDeclarationEditPlugin_0", "taxc-tcetr", new Object[0]));
                return;
            }
            //预置组织信息
            customParams.put("orgid", orgId);
            // initDeclareHeader casts orgid to Long, so the chosen org was put into the custom
            // params as a Long just before this call.
            DrawBackDeclareHeader header = initDeclareHeader(customParams);
            beforeOpenInnerPage(header,customParams);
        }
    }

    private void loadFromHyperLinkClick(Map<String, Object> customParams){

        // The linked orgid must be a String here, unlike the Long the menu path stores under the
        // same key.
        String orgid = (String)customParams.get("orgid");
        String appid = getView().getFormShowParameter().getAppId();
        // A false result from OrgCheckUtil.check is the case that fills the form and opens the
        // page; true leaves it empty.
        boolean checkResult= OrgCheckUtil.check(this.getView(), orgid, appid,null);
        if(!checkResult){
            getModel().setValue(ORG_SEL,orgid);
            String taxmonth = (String)customParams.get("month");
            String batchno = (String)customParams.get("batchno");
            // The month arrives as text and is parsed before being set on the model, because
            // getDeclareHeader casts the month field to Date.
            Date month = DateUtils.stringToDate(taxmonth);
            getModel().setValue(MONTH, month);
            String templateType = (String)customParams.get("type");
            if("etrscsum".equals(templateType)){
                FieldEdit control = (FieldEdit) getControl(BATCHNO);
                control.setMustInput(Boolean.FALSE);
                getView().setVisible(Boolean.FALSE, new String[] {BATCHNO});

            }
            getModel().setValue(BATCHNO, batchno);
            // refresh is compared through String.valueOf, so both Boolean.TRUE and "true" open in
            // edit status with refreshed data; any other value, including a missing one, opens
            // read-only.
            openDeclarePage(getDeclareHeader(),"true".equals(String.valueOf(customParams.get("refresh"))));
        }
    }

    /**
     * 打开申报表页面前的校验
     * @param header
     */
    private Boolean beforeOpenInnerPage(DrawBackDeclareHeader header,Map<String, Object> customParams) {
        // Opens the inner page in edit status with refresh when the org check returns false, and
        // returns the result so the caller can handle true. header.getOrg() must be non-null
        // because toString is called on it.
        String appid = getView().getFormShowParameter().getAppId();
        Boolean checkResult = OrgCheckUtil.check(this.getView(), header.getOrg().toString(), appid,null);
        if(!checkResult){
            openDeclarePage(header, true);
        }
        return checkResult;
    }

    /**
     * Only org and month changes reopen the inner page; a change with no appid or an empty change
     * set does nothing, and a batch change alone reloads nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getAppId();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        if(e.getProperty().getName().equals(ORG_SEL)){
            Object object = changeData[0].getNewValue();
            if(object == null){
                return;
            }
            DynamicObject org = (DynamicObject)object;
            String orgid = org.getString("id");
            boolean checkResult= OrgCheckUtil.check(this.getView(),orgid, appid,null);
            // A true check puts the previous org value back instead of loading the new one.
            if(checkResult){
                getModel().setValue(ORG_SEL,changeData[0].getOldValue());
            }else{
                // initDeclareHeader reads orgid from custom params, so the new org is stored there
                // as a Long first; it then resets month and batch to the org's last editing
                // declaration, or clears them.
                customParams.put("orgid", Long.parseLong(orgid));
                DrawBackDeclareHeader header = initDeclareHeader(customParams);
                loadData(header);
            }
        }
        if(e.getProperty().getName().equals(MONTH)){
            Object object = changeData[0].getNewValue();
            if(object == null){
                return;
            }
            // A month change keeps the current org and batch and reopens with refresh.
            loadData(getDeclareHeader());
        }
    }

    /**
     * A missing org becomes 0 and a missing month stays null, both of which
     * validDataBeforeOperation rejects. The second constructor argument is an empty string, and
     * callers that query stored declarations set the type afterwards.
     */
    private DrawBackDeclareHeader getDeclareHeader(){
        Object org = getModel().getValue(ORG_SEL);
        Long orgId=0L;
        Date month = null;
        if(org != null){
            orgId = ((DynamicObject)org).getLong("id");
        }
        Object taxMonth = getModel().getValue(MONTH);
        if(taxMonth != null){
            month = (Date)taxMonth;
        }
        String batchno = (String)getModel().getValue(BATCHNO);
        return new DrawBackDeclareHeader(orgId,"",month,batchno);
    }

    public void loadData(DrawBackDeclareHeader header) {
        // Always edit status: openDeclarePage maps refresh true to EDIT_STATUS.
        openDeclarePage(header,true);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The summary amounts come from the showData page-cache entry, which clientCallBackMethod
        // parses as JSON.
        String showData = this.getView().getPageCache().get("showData");
        clientCallBackMethod(showData, e.getName());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case SAVE_KEY:
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "TcetrDeclarationEditPlugin_1", "taxc-tcetr"));
                // The loading mask and the sleep both last 3000 ms, and the sleep holds this
                // request thread for that time before validation starts.
                this.getView().showLoading(saveMsg,  3 * 1000);
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
                DrawBackDeclareHeader declareHeader = getDeclareHeader();
                // Validation covers org and month only; the batch is checked below because
                // etrscsum has no batch.
                ValidDataResultVo validDataResultVo = validDataBeforeOperation(getDeclareHeader());
                if (!validDataResultVo.getSuccess()) {
                    this.getView().showErrorNotification(validDataResultVo.getMessage());
                    return;
                }
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                //申报表清算没有批次这个概念
                String templateType = (String) customParams.get("type");
                // For example, type drawback with an empty batch stops with an error, while
                // etrscsum with an empty batch continues.
                if (!"etrscsum".equals(templateType) && StringUtils.isEmpty(declareHeader.getBatchNo())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("申报批次不能为空", "TcetrDeclarationEditPlugin_10", "taxc-tcetr", new Object[0]));
                    return;
                }

                // The lock is released before save runs, so it is freed even when save then
                // refuses a submitted declaration or fails.
                MutexServiceImpl.releaseMutexLock(getPageCache().get(SBBID), EDIT_KEY, RequestContext.get().getCurrUserId());
                save();
                break;
            case CANCEL_KEY:
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "TcetrDeclarationEditPlugin_2", "taxc-tcetr"));
                this.getView().showLoading(cancelMsg,  3 * 1000);
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * 0 is what getDeclareHeader uses for no org, so both null and 0 fail, and a null month fails.
     * Org is checked first, so a form missing both reports the org error.
     */
    private ValidDataResultVo validDataBeforeOperation(DrawBackDeclareHeader declareHeader){
        Date month = declareHeader.getMonth();
        Long org = declareHeader.getOrg();
        if(org == null || org == 0){
            return ValidDataResultVo.fail(ResManager.loadKDString("税务组织不能为空", "TcetrDeclarationEditPlugin_12", "taxc-tcetr", new Object[0]));
        }
        if(month == null){
            return ValidDataResultVo.fail(ResManager.loadKDString("申报年月不能为空", "TcetrDeclarationEditPlugin_9", "taxc-tcetr", new Object[0]));
        }
        return ValidDataResultVo.success();
    }

    private void cancel() {
        // The child is found through the page id cached when the inner page was last shown.
        IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
        IPageCache childPageCache = childPage.getPageCache();
        // A non-empty updata_cellid map in the child's cache marks unsaved cell edits; null or
        // empty means nothing changed.
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        boolean dataChanged = updateMap != null && updateMap.size() > 0;
        if (dataChanged) {
            // The answer arrives in confirmCallBack under the CANCEL_KEY callback id; the Cancel
            // button is labelled to return to editing and Yes to leave it.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TcetrDeclarationEditPlugin_3", "taxc-tcetr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "TcetrDeclarationEditPlugin_4", "taxc-tcetr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n若不保存，将丢失这些更改", "TcetrDeclarationEditPlugin_14", "taxc-tcetr", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            DrawBackDeclareHeader header = getDeclareHeader();
            header.setType(getTemplateType());
            // With nothing changed, no stored declaration means it was never saved, so draft links
            // to the cached id are removed and the form closes; otherwise FormulaService.cancel
            // runs on this page cache and the inner page reopens read-only.
            DynamicObject dyo = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
            if (dyo == null) {
                this.releaseDraftRef(this.getPageCache());
                this.getView().close();
            } else {
                this.enableSubmitBtn();
                FormulaService.cancel(this.getPageCache());
                operationSbb(VIEW_STATUS);
            }
        }

    }

    private void releaseDraftRef(IPageCache pageCache) {
        // Deletes the draft links for the cached declaration id; the id must parse as a long.
        String sbbid = pageCache.get("cache_sbbid");
        String templateType = this.getTemplateType();
        CktsDraftSbbStatusUtils.deleteSbbMess(templateType, Lists.newArrayList(new Object[]{Long.parseLong(sbbid)}));
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // edit reopens the inner page in edit status once org and month validate; the four
        // workflow keys share submit(key); viewdraft opens the draft list. Other keys do nothing
        // here.
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case EDIT_KEY:
                // Submit and close are hidden before validation, so they stay hidden when the
                // check fails.
                this.getView().setVisible(Boolean.FALSE, new String[]{SUBMIT_KEY, CLOSE_KEY});
                DrawBackDeclareHeader declareHeader = getDeclareHeader();
                ValidDataResultVo validDataResultVo = validDataBeforeOperation(declareHeader);
                if (!validDataResultVo.getSuccess()) {
                    this.getView().showErrorNotification(validDataResultVo.getMessage());
                    return;
                }
                this.operationSbb(EDIT_STATUS);
                break;
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                this.submit(key);
                break;
            case VIEW_DRAFT_KEY:
                this.viewDraft();
                break;
        }

    }

    protected void viewDraft() {
        DrawBackDeclareHeader header = getDeclareHeader();
        String templateType = this.getTemplateType();
        // The draft page comes from the TemplateEnum for the current template type, and it
        // receives org, month, batch and the cached bill number under its own parameter names.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        String draftPage = templateEnum.getDraftPage();
        Map<String, Object> customParams = new HashMap();
        customParams.put("orgid", header.getOrg());
        customParams.put("sbny", header.getMonth());
        customParams.put("sbpc", header.getBatchNo());
        customParams.put("linkDraft", Boolean.TRUE);
        customParams.put("declarenumber", this.getPageCache().get("cache_billno"));
        PageShowCommon.showBillList(ShowType.MainNewTabPage, draftPage, this.getView(), customParams);
    }

    public void operationSbb(String operationType) {
        // Reopens the inner page from the child's current custom params, so sheet id and name
        // carry over and only operation, refresh and the request model change; the new page id
        // then replaces declarepageid so later save and cancel reach the new child.
        String oldPageId = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(oldPageId);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        customParams.put("operation", operationType);
        customParams.put("sheetid", sheetId);
        // Refresh is false both in the params and in the model, so switching between edit and read
        // does not ask the child to refresh.
        customParams.put("refresh", "false");
        if (StringUtils.isNotBlank(sheetname)) {
            customParams.put("sheetname", sheetname);
        }
        //参数实体
        DrawBackDeclareHeader header = this.getDeclareHeader();
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // The id comes from the cached cache_sbbid, not a new lookup.
        requestModel.setId(Long.parseLong(this.getPageCache().get("cache_sbbid")));
        requestModel.setOrgId(header.getOrg());
        //模板类型
        requestModel.setTemplateType((String)customParams.get("templatetype"));
        requestModel.setOperation(operationType);
        requestModel.setSkssqq(DateUtils.format(header.getSkssqq()));
        requestModel.setSkssqz(DateUtils.format(header.getSkssqz()));
        requestModel.setRefresh(false);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId(DECLARE_PAGE_ENTITY_NEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        this.getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        // Edit status shows save, cancel and view draft; read status restores edit, submit and
        // close, with submit enabled.
        if (EDIT_STATUS.equals(operationType)) {
            this.getView().setVisible(false, new String[]{EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY});
            this.getView().setVisible(true, new String[]{VIEW_DRAFT_KEY,SAVE_KEY,CANCEL_KEY});
        } else {
            this.getView().setVisible(true, new String[]{EDIT_KEY,VIEW_DRAFT_KEY,SUBMIT_KEY,CLOSE_KEY});
            this.getView().setVisible(false, new String[]{SAVE_KEY, AUDIT_KEY,CANCEL_KEY});
            this.getView().setEnable(true, new String[]{SUBMIT_KEY});
        }

    }

    public void save() {
        String pageid = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        // The child's save logic is found by plugin-name suffix and called by reflection as
        // saveClick(IPageCache, DeclareRequestModel); with no match only the submit button is
        // shown.
        IFormPlugin taxDeclarePlugin = pluginList.stream().filter((s) -> {
            return s.getPluginName().endsWith("TaxDeclarePlugin");
        }).findFirst().orElse(null);
        if (taxDeclarePlugin != null) {

            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                DrawBackDeclareHeader header = this.getDeclareHeader();
                header.setType(getTemplateType());
                DynamicObject declareMain = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
                // Saving is allowed when no declaration is stored or its billstatus is A; B or C
                // stops with an error before anything is written.
                if(declareMain != null && !"A".equals(declareMain.getString("billstatus"))){
                    this.getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存！", "TcetrDeclarationEditPlugin_11", "taxc-tcetr", new Object[0]));
                    return;
                }
                declareRequestModel.setId(Long.parseLong(this.getPageCache().get("cache_sbbid")));
                declareRequestModel.setOrgId(header.getOrg());
                declareRequestModel.setTemplateType(this.getTemplateType());
                // Unlike operationSbb, save sends refresh true with the edit operation.
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT_STATUS);
                declareRequestModel.setSkssqq(DateUtils.format(header.getSkssqq()));
                declareRequestModel.setSkssqz(DateUtils.format(header.getSkssqz()));
                BaseResult baseResult = (BaseResult)saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // Any code other than OK skips the write-back and success messages, yet the inner
                // page still reopens read-only below.
                if (BaseResult.OK.equals(baseResult.getCode())) {
                    this.writeBackDraft();
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "TcetrDeclarationEditPlugin_6", "taxc-tcetr", new Object[0]));
                    String billno = this.getPageCache().get("cache_billno");
                    String templatetype = this.getTemplateType();
                    OperatorDialogUtils.operateDialog("etrscsum", TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(), ResManager.loadKDString("保存", "TcetrDeclarationEditPlugin_15", "taxc-tcetr", new Object[0]), String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "TcetrDeclarationEditPlugin_16", "taxc-tcetr", new Object[0]), billno));
                }
            } catch (Exception e) {
                // Reflection or save failures are logged and reported, and return skips the
                // read-only reopen and the submit button.
                logger.error("tcetr save error:", e);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "TcetrDeclarationEditPlugin_7", "taxc-tcetr", new Object[0]));
                return;
            }

            this.operationSbb(VIEW_STATUS);
        }

        this.enableSubmitBtn();
    }

    private void writeBackDraft() {
        String sbbid = this.getPageCache().get("cache_sbbid");
        String billno = this.getPageCache().get("cache_billno");
        String pkIds = this.getPageCache().get("pkids");
        // Links the cached draft ids to the declaration id and bill number, only when all three
        // cached values are non-empty. pkids is split on commas, so "11,12" gives [11, 12], and
        // the "0" from getPKids gives [0].
        if (!StringUtil.isEmpty(sbbid) && !StringUtil.isEmpty(billno) && !StringUtil.isEmpty(pkIds)) {
               Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String templateType = (String)customParams.get("templatetype");
                CktsDraftSbbStatusUtils.updateDraftSbbMess(templateType, Arrays.stream(pkIds.split(",")).map(Long::parseLong).collect(Collectors.toList()), StringUtils.isEmpty(sbbid) ? 0L : Long.parseLong(sbbid), billno);
        }
    }

    public void enableSubmitBtn() {
        // Only makes submit visible; enabling it is left to setBtnStatus or operationSbb.
        this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY});
    }

    public void submit(String key) {
        String sbbid = null;
        DrawBackDeclareHeader header = getDeclareHeader();
        // The stored declaration is looked up again by org, month, batch and type instead of
        // trusting the cached id; when none exists the action reports that it must be regenerated.
        ValidDataResultVo resultVo = validDataBeforeOperation(header);
        if(!resultVo.getSuccess()){
            this.getView().showErrorNotification(resultVo.getMessage());
            return;
        }
        header.setType(getTemplateType());
        DynamicObject declare = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
        if(declare != null){sbbid = declare.getString("id");}
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            // A single-id list goes to DeclareQueryListService.submit with the operation key and
            // ENTITY_NAME; on success the buttons are reset from the new billstatus in read
            // status.
            ValidDataResultVo validDataResultVo = DeclareQueryListService.submit(pklist, key, ENTITY_NAME, false);
            if (validDataResultVo.getSuccess()) {
                this.setBtnStatus(header, VIEW_STATUS);
                //弹窗提示
                String billno = this.getPageCache().get("cache_billno");
                // The operation name is the OperateCodeEnum entry for key formatted through a %s
                // resource, and it also fills the success description with the bill number.
                String operateName = ResManager.loadKDString(String.format(ResManager.loadKDString("%s","TcetrDeclarationEditPlugin_17","taxc-tcetr"),OperateCodeEnum.getByCode(key)),"TcetrDeclarationEditPlugin_17","taxc-tcetr");
                String operateDescription = String.format(ResManager.loadKDString("申报表编号：%1$s，%2$s成功。","TcetrDeclarationEditPlugin_18","taxc-tcetr"),billno,OperateCodeEnum.getByCode(key));
                OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber("tcetr"),ENTITY_NAME, operateName,operateDescription);
            } else {
                this.getView().showTipNotification(validDataResultVo.getMessage());
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "TcetrDeclarationEditPlugin_8", "taxc-tcetr", new Object[0]));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId=e.getCallBackId();

        // The header and the stored declaration are read before the answer is checked; only Yes to
        // the cancel confirmation acts.
        DrawBackDeclareHeader header = this.getDeclareHeader();
        header.setType(getTemplateType());
        switch(callBackId){
            case CANCEL_KEY:
                DynamicObject dyo= DeclareService.queryDeclareMain(header.getOrg(),header.getMonth(),header.getBatchNo(),header.getType());
                if(e.getResult()==MessageBoxResult.Yes){
                    // Mirrors cancel's unchanged branch: unlink drafts and close when nothing is
                    // stored, otherwise reopen read-only.
                    if(dyo==null){
                        this.releaseDraftRef(this.getPageCache());
                        this.getView().close();
                    }else{
                        this.enableSubmitBtn();
                        FormulaService.cancel(this.getPageCache());
                        operationSbb(VIEW_STATUS);
                    }
                }
        }
    }

    /**
     * Called with this form's own page id, so the billstatus and id go into the cache of the view
     * registered under that id. Returns true only for a stored declaration whose billstatus is
     * non-blank and not A.
     */
    private boolean isDeclared(String rootPageId, DrawBackDeclareHeader header){
        DynamicObject declare = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
        IFormView rootView = getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        // Status defaults to A before the lookup, so an unsaved declaration reads as editable.
        rootCache.put("cache_billstatus","A");
        // templateid is cleared first so a value from an earlier org or month does not reach the
        // next inner page.
        this.getPageCache().remove("templateid");
        if(declare != null){
            //存在申报表，且templateId有值 则覆盖
            if(StringUtils.isNotEmpty(declare.getString("templateid"))){
                this.getPageCache().put("templateid", declare.getString("templateid"));
            }
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put("cache_billstatus",billstatus);
            rootCache.put("cache_sbbid", id);
            // For example, billstatus B or C returns true and makes the inner page read-only; A or
            // blank returns false.
            if(StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)){
                return true;
            }
        }
        return false;

    }

    private void openDeclarePage(DrawBackDeclareHeader header,boolean refresh) {
        //根据是否刷新确定操作状态
        String operationStatus= refresh ? EDIT_STATUS :VIEW_STATUS;
        // The type must be set before showInnerPage, whose lookups in isDeclared, getSbbid and
        // getBillNo all use it.
        header.setType(getTemplateType());
        showInnerPage(header, refresh, operationStatus);
    }


    private void showInnerPage(DrawBackDeclareHeader header, boolean refresh, String operationStatus) {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("rootPageId", getView().getPageId());
        customParams.put("templatetype", getTemplateType());
        customParams.put("ParentCache", "true");
        boolean readonly = false;
        // A declaration already past status A is shown read-only whatever operation status is
        // requested.
        boolean isDeclare = isDeclared(getView().getPageId(), header);
        if (isDeclare) {
            readonly = true;
        }
        customParams.put("readonly", readonly);
        //如果有模板id,
        customParams.put("templateid", this.getPageCache().get("templateid"));
        FormShowParameter param = new FormShowParameter();
        //定义申报表数据实体对象
        DeclareRequestModel requestModel = new DeclareRequestModel();
        //申报表id
        Long sbbid = getSbbid(header);
        // getSbbid gives the stored id, 0 when the header cannot load, or a newly generated id;
        // the same value is cached under cache_sbbid below.
        requestModel.setId(sbbid);
        //税务组织
        requestModel.setOrgId(header.getOrg());
        //模板类型
        requestModel.setTemplateType(header.getType());
        //操作类型
        requestModel.setOperation(operationStatus);
        //税款所属期起止时间
        requestModel.setSkssqq(header.getSkssqq() != null ? DateUtils.format(header.getSkssqq()) : "");
        // Missing period bounds are sent as empty strings rather than formatted nulls.
        requestModel.setSkssqz(header.getSkssqz() != null ? DateUtils.format(header.getSkssqz()) : "");
        //单据编号
        String billNo = getBillNo(header);
        requestModel.setBillNo(billNo);

        //CKTS需要的参数这里传入
        Map<String, String> businessMap = new HashMap<>(16);
        businessMap.put(MONTH, DateUtils.format(header.getMonth()));
        businessMap.put(BATCHNO, header.getBatchNo());
        // getPKids reads this form's custom params and model, not the header argument.
        String pKids = getPKids(getView().getFormShowParameter().getCustomParams());
        businessMap.put(PKIDS, pKids);
        requestModel.setBusinessMap(businessMap);
        //扩展参数
        Map<String, Object> extendParams = new HashMap<>(16);
        // DEFAULT_DATE comes from initDeclareHeader when the org has no editing declaration, and
        // is sent here as null; businessMap above still gets it formatted.
        extendParams.put(MONTH, header.getMonth() != null && DrawBackDeclareHeader.DEFAULT_DATE.compareTo(header.getMonth()) != 0 ? header.getMonth() : null);
        extendParams.put(BATCHNO, header.getBatchNo());
        requestModel.setExtendParams(extendParams);
        //是否刷新
        requestModel.setRefresh(refresh);

        //自定义参数
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId(DECLARE_PAGE_ENTITY_NEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The page id is read from param before showForm so it can be cached; save, cancel and
        // operationSbb find the child through this entry.
        String pageid = param.getPageId();
        this.getPageCache().put("declarepageid", pageid);
        this.getPageCache().put(SBBID, String.valueOf(sbbid));
        this.getPageCache().put("cache_billno", billNo);
        this.getPageCache().put(PKIDS,pKids);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        this.getView().updateView(CONTENT_TAB);
        // Buttons are set after the page is shown, from the stored billstatus and the chosen
        // status.
        setBtnStatus(header, operationStatus);
    }

    /**
     * 获取关联底稿的主键id，以逗号分隔
     *
     * @return
     */
    private String getPKids(Map<String, Object> customParams) {
        // createsbb joins the passed array with commas, so [11,12] gives "11,12". Otherwise a
        // missing month or batch gives "0", else the ids of drafts for org, month and batch, which
        // is an empty string when none match.
        Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);
        if (createsbb) {
            JSONArray jsonArrays = (JSONArray) customParams.get(PKIDS);
            return jsonArrays.stream().map(s ->s.toString()).collect(Collectors.joining(","));
        }
        DrawBackDeclareHeader header = getDeclareHeader();
        if(header.getMonth() == null || StringUtils.isEmpty(header.getBatchNo())){
            return "0";
        }
        DynamicObjectCollection query = CktsDraftService.query(header.getOrg(), header.getMonth(), header.getBatchNo());
        return query.stream().map(s ->s.getString("id")).collect(Collectors.joining(","));
    }

    //设置申报按钮操作状态
    private void setBtnStatus(DrawBackDeclareHeader header, String operationStatus) {
        // In read status with a stored declaration: A shows edit and submit; B keeps submit
        // visible but disabled and enables audit; C shows audit disabled and hides submit; other
        // statuses change nothing. Edit status, or no stored declaration, shows the save, cancel
        // and view-draft set.
        DynamicObject dyo = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
        if (dyo != null && VIEW_STATUS.equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");
            if ("A".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{EDIT_KEY,VIEW_DRAFT_KEY,SUBMIT_KEY, CLOSE_KEY});
                this.getView().setVisible(false, new String[]{SAVE_KEY, AUDIT_KEY,CANCEL_KEY});
                this.getView().setEnable(true, new String[]{SUBMIT_KEY});
            }

            if ("B".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{AUDIT_KEY,VIEW_DRAFT_KEY,SUBMIT_KEY, CLOSE_KEY});
                this.getView().setVisible(false, new String[]{EDIT_KEY, SAVE_KEY,CANCEL_KEY});
                this.getView().setEnable(false, new String[]{SUBMIT_KEY});
                this.getView().setEnable(true, new String[]{AUDIT_KEY});
            }

            if ("C".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{AUDIT_KEY,VIEW_DRAFT_KEY, CLOSE_KEY});
                this.getView().setVisible(false, new String[]{EDIT_KEY, SAVE_KEY,CANCEL_KEY, SUBMIT_KEY});
                this.getView().setEnable(false, new String[]{AUDIT_KEY});
            }
        } else {
            this.getView().setVisible(false, new String[]{EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY});
            this.getView().setVisible(true, new String[]{VIEW_DRAFT_KEY,SAVE_KEY,CANCEL_KEY});
        }

        // View draft is enabled only when the stored sourcetype is "1"; with no stored declaration
        // its enable state is left as is.
        if (dyo != null) {
            //仅来源类型为1时可查看底稿
            this.getView().setEnable("1".equals(dyo.getString("sourcetype")), new String[]{VIEW_DRAFT_KEY});
        }

    }

    public static Long getSbbid(DrawBackDeclareHeader header) {
        // canLoad false gives 0. Type drawback matches on batch too; other types look up by org,
        // month and type only. When nothing is stored a new id is generated.
        if (!header.canLoad()) {
            return 0L;
        }
        DynamicObject object;
        if("drawback".equals(header.getType())){
            object = DeclareService.queryDeclareMain(header.getOrg(),header.getMonth(),header.getBatchNo(),header.getType());
        }else{
            object = DeclareService.getDeclareMain(header.getOrg(),
                    header.getMonth(),header.getType());
        }
        if(object != null){
            return object.getLong("id");
        }
        return DrawBackDeclareServiceHelper.generateSBBId(null);
    }

    private String getBillNo(DrawBackDeclareHeader header) {
        if (!header.canLoad()) {
            return "";
        }
        // Unlike getSbbid, the lookup always includes the batch, whatever the type.
        DynamicObject object = DeclareService.queryDeclareMain(header.getOrg(),
                    header.getMonth(), header.getBatchNo(),header.getType());
        if(object != null){
            return object.getString("billno");
        }
        // etrscsum takes its number rule from tcetr_etrsc_out_detail, other types from
        // ENTITY_NAME. Each MONTH in the generated number becomes the header month as six digits,
        // year then two-digit month, so a March month ends in 03.
        String sbbNo = DeclareServiceHelper.generateSBBNo("etrscsum".equals(header.getType()) ? "tcetr_etrsc_out_detail" : ENTITY_NAME);
        sbbNo = sbbNo.replace("MONTH", DateUtils.format(header.getMonth(), "yyyyMM"));
        return sbbNo;
    }




    public String getTemplateType() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Template type from the templatetype custom parameter; it feeds header types, child
        // params and the draft and enum lookups.
        return (String) customParams.get("templatetype");
    }

    public void clientCallBackMethod(String showData, String sheetid) {
        if (StringUtil.isNotEmpty(showData)) {
            Map<String, String> dataMap = SerializationUtils.fromJsonString(showData, Map.class);
            if (dataMap != null && !dataMap.isEmpty()) {
                // A missing key counts as "0". Thousands separators are stripped before
                // BigDecimal, so "1,234.50" becomes 1234.50.
                String sbtse = dataMap.getOrDefault("tcetr_declare_main#1#sbtse", "0");
                String zzsamount = dataMap.getOrDefault("tcetr_declare_main#1#zzsamount", "0");
                String xfsamount = dataMap.getOrDefault("tcetr_declare_main#1#xfsamount", "0");
                this.getModel().setValue("sbtse", new BigDecimal(sbtse.replace(",", "")));
                this.getModel().setValue("zzsamount", new BigDecimal(zzsamount.replace(",", "")));
                this.getModel().setValue("xfsamount", new BigDecimal(xfsamount.replace(",", "")));
            }
        } else {
            // Without showData the amounts come from the stored declaration, if one exists.
            DrawBackDeclareHeader header = this.getDeclareHeader();
            header.setType(this.getTemplateType());
            DynamicObject object = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
            if (object != null) {
                this.getModel().setValue("sbtse", object.getBigDecimal("sbtse"));
                this.getModel().setValue("zzsamount", object.getBigDecimal("zzsamount"));
                this.getModel().setValue("xfsamount", object.getBigDecimal("xfsamount"));
            }
        }

        // Refreshes the whole view in every case, including an empty or unparsable map.
        this.getView().updateView();
    }

    /**
     * 初始化申报表
     * @param customParams
     */
    public DrawBackDeclareHeader initDeclareHeader(Map<String, Object> customParams) {
        Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);
        //如果是从报错生成申报表过来的
        if (createsbb) {
            // createsbb takes the period as sbny and sbpc from the params, and the header is then
            // built from the model so its values match what was set.
            Object orgid = customParams.get("orgid");
            Object month = customParams.get("sbny");
            Object batchno = customParams.get("sbpc");
            getModel().setValue(ORG_SEL, orgid);
            getModel().setValue(MONTH, month);
            getModel().setValue(BATCHNO, batchno);
            return getDeclareHeader();
        }
        // The menu path expects a Long orgid; loadFromDeclareMenu and propertyChanged both store
        // one.
        Long orgId = (Long) customParams.get("orgid");
        // The org's last declaration in status editing supplies the month and batch to resume
        // with.
        DynamicObject object = DeclareService.queryLastDeclareMain(orgId, "editing");
        if (object == null) {
            //当前税务组织下没有状态为编辑中的申报表 则设置为初始时间 空批次
            getModel().setValue(ORG_SEL, orgId);
            getModel().setValue(MONTH, null);
            getModel().setValue(BATCHNO, null);
            // The model month is cleared while the returned header carries DEFAULT_DATE;
            // showInnerPage compares against it and sends null in extendParams.
            return new DrawBackDeclareHeader(orgId, "", DrawBackDeclareHeader.DEFAULT_DATE, null);
        }
        getModel().setValue(ORG_SEL, orgId);
        getModel().setValue(MONTH, object.getDate(MONTH));
        getModel().setValue(BATCHNO, object.getString(BATCHNO));
        // Month and batch come from the found declaration, both on the model and in the returned
        // header.
        return new DrawBackDeclareHeader(orgId, "", object.getDate(MONTH), object.getString(BATCHNO));
    }
}
