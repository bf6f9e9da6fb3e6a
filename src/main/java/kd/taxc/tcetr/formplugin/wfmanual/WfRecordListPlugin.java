/*
 * Shows write-off records filtered by the write-off type given in the custom parameter wftypeid,
 * and creates or opens their drafts. The same parameter selects production-enterprise mode
 * (WRITEOFF_SCQY), which hides hhcb and routes draft pages to tcetr_manufacturer_draft instead of
 * tcetr_ckts_dgdj. After createdraft, validation errors are reported; otherwise a new draft page
 * opens with the successful record ids. In the other mode the records are first flagged
 * iscreatedraft "2" under a per-organization lock. viewdraft opens a record's existing draft only
 * when its iscreatedraft is "1".
 */
package kd.taxc.tcetr.formplugin.wfmanual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcetr.common.constant.WriteOffConstant;

public class WfRecordListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        //生成的入库类型
        String wfTypeId = String.valueOf(params.get("wftypeid"));
        // A missing wftypeid becomes the string "null" through String.valueOf, so it never matches
        // and hhcb stays visible.
        if(WriteOffConstant.WRITEOFF_SCQY.toString().equals(wfTypeId)) {
            this.getView().setVisible(false,"hhcb");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //入库类型
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object wfTypeId = params.get("wftypeid");

        // Without a wftypeid no type filter is added.
        if (EmptyCheckUtils.isNotEmpty(wfTypeId)) {
            String wfTypeIds = String.valueOf(wfTypeId);
            // A comma-separated value such as "101,102" becomes an in filter on [101, 102], and a
            // single value such as "101" becomes an equals filter. Each part must parse as a long
            // or parseLong throws NumberFormatException, and spaces around commas are not trimmed.
            if(wfTypeIds.contains(",")) {
                List<Long> wfTypeIdList = Arrays.stream(wfTypeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                e.getQFilters().add(new QFilter("writeofftypeid", QCP.in, wfTypeIdList));
            } else {
                e.getQFilters().add(new QFilter("writeofftypeid", QCP.equals,Long.parseLong(wfTypeIds)));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if (operationResult == null) {
            return;
        }

        // The error groups are tried in the order sameOrg, sameQylx, isCreateDraft. The first
        // non-empty group is the one reported, and the later groups are ignored.
        if ("createdraft".equals(operateKey)) {
            //错误提示
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors("sameOrg");
            if(validateErrors == null || validateErrors.isEmpty()) {
                validateErrors = operationResult.getValidateResult().getValidateErrors("sameQylx");
            }
            if (validateErrors == null || validateErrors.isEmpty()) {
                validateErrors = operationResult.getValidateResult().getValidateErrors("isCreateDraft");
            }
            if(validateErrors == null || validateErrors.isEmpty()) {
                // orgnotauth is read only when the three groups above are empty. Only its first
                // message is shown, as an error, and then the method returns.
                validateErrors = operationResult.getValidateResult().getValidateErrors("orgnotauth");
                if(validateErrors != null && !validateErrors.isEmpty()) {
                    this.getView().showErrorNotification(validateErrors.get(0).getMessage());
                    return ;
                }
            }
            if (validateErrors != null && !validateErrors.isEmpty()) {
                // A single error appears as a tip. Two or more are joined with the platform line
                // separator into one failed operation result, so three messages give three lines.
                if(validateErrors.size() == 1) {
                    this.getView().showTipNotification(validateErrors.get(0).getMessage() );
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult failedResult = new OperationResult();
                    failedResult.setSuccess(false);
                    failedResult.setMessage(validateErrors.stream().map(AbstractOperationResult::getMessage).collect(Collectors.joining(System.getProperty("line.separator"))));
                    this.getView().showOperationResult(failedResult);
                }
            } else {
                //打开新增底稿页面
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("wfRecordId", successPkIds);
                customParams.put("source", "createdraft");
                //生产企业
                if(isScqy()) {
                    PageShowCommon.showBill(ShowType.MainNewTabPage, "tcetr_manufacturer_draft", null, this.getView(), customParams, OperationStatus.ADDNEW,  this);
                }
                else {
                    // Only the first successful record is queried. Its tax organization supplies
                    // both the lock key and the name for the busy message.
                    DynamicObject dyo = QueryServiceHelper.queryOne("tcetr_updownwfrecord",
                            "taxorg.id as orgid,taxorg.name as orgname", new QFilter[]{new QFilter("id", QCP.equals, successPkIds.get(0))});
                    // The key is per organization, e.g. "createdraft:123", so two users creating
                    // drafts for the same organization cannot run this block at once, while other
                    // organizations are not blocked.
                    String lockKey = "createdraft:" + dyo.getString("orgid");
                    DLock reentrant = DLock.createReentrant(lockKey, WfRecordListPlugin.class.getName() + "\u3002afterDoOperation");
                    reentrant.fastMode();// 不重试
                    // Waits up to 5000 ms. A false result means the lock is not held, so that
                    // branch has nothing to unlock.
                    boolean locked = reentrant.tryLock(5000);// 如果上锁未成功直接返回false，无需再解锁
                    if (!locked) {
                        String orgName = dyo.getString("orgname");
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7[%s]\u5df2\u6709\u4efb\u52a1\u5728\u6267\u884c\u3002", "WfRecordListPlugin_2", "taxc-tcetr", new Object[0]), orgName));
                    } else {
                        try {
                            //将是否生成底稿标记为 2
                            List<DynamicObject> wfRecordUpdList = new ArrayList<>(successPkIds.size());
                            for (Object successPkId : successPkIds) {
                                DynamicObject wfRecord = BusinessDataServiceHelper.newDynamicObject("tcetr_updownwfrecord");
                                wfRecord.set("id", successPkId);
                                // Each successful record is written "2" before the draft page
                                // opens, and viewdraft below treats only "1" as having a draft.
                                // The new objects carry just the id and this field when passed to
                                // update.
                                wfRecord.set("iscreatedraft", "2");
                                wfRecordUpdList.add(wfRecord);
                            }
                            SaveServiceHelper.update(wfRecordUpdList.toArray(new DynamicObject[0]));
                            PageShowCommon.showBill(ShowType.MainNewTabPage, "tcetr_ckts_dgdj", null, this.getView(), customParams, OperationStatus.ADDNEW, this);
                        } finally {
                            // Unlocking in finally keeps a failure in update or showBill from
                            // leaving the organization locked.
                            reentrant.unlock();// 最后进行解锁
                        }
                    }
                }
            }
        }
        //查看底稿
        else if ("viewdraft".equals(operateKey)) {
            int billCount = args.getOperationResult().getBillCount();
            // A selection of more than one record is rejected with a tip, since only one draft
            // page can be opened.
            if (billCount > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u80fd\u9009\u62e9\u4e00\u6761\u6838\u9500\u7ed3\u679c\u8fdb\u884c\u67e5\u770b\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "WfRecordListPlugin_0", "taxc-tcetr", new Object[0]));
                return;
            }
            List<Object> successPkIds = operationResult.getSuccessPkIds();

            DynamicObject dyo = null;
            if(isScqy()) {
                dyo = QueryServiceHelper.queryOne("tcetr_wfrecord_scqy", "draftid,iscreatedraft", new QFilter[]{new QFilter("id", QCP.equals, successPkIds.get(0))});
            }
            else  {
                dyo = QueryServiceHelper.queryOne("tcetr_updownwfrecord", "draftid,iscreatedraft", new QFilter[]{new QFilter("id", QCP.equals, successPkIds.get(0))});
            }

            // Any value other than "1", including the "2" written by createdraft, means there is
            // no draft to open.
            if (!"1".equals(dyo.getString("iscreatedraft"))){
                this.getView().showTipNotification(ResManager.loadKDString("\u672a\u751f\u6210\u5e95\u7a3f\uff0c\u65e0\u6cd5\u67e5\u770b\u5e95\u7a3f\u3002", "WfRecordListPlugin_1", "taxc-tcetr", new Object[0]));
                return;
            }

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("draftId", dyo.getLong("draftid"));

            // Both modes open the draft by its id in EDIT status and also pass that id as draftId.
            if(isScqy()) {
                //生产企业-查看底稿
                PageShowCommon.showBill(ShowType.MainNewTabPage,"tcetr_manufacturer_draft", dyo.getLong("draftid"), this.getView(), customParams, OperationStatus.EDIT, this);
            }
            else {
                //查看底稿
                PageShowCommon.showBill(ShowType.MainNewTabPage,"tcetr_ckts_dgdj", dyo.getLong("draftid"), this.getView(), customParams, OperationStatus.EDIT, this);
            }
        }
    }

    /**
     * Uses the same test as initialize: true only when wftypeid as a string equals WRITEOFF_SCQY,
     * so a comma-separated list of types never selects this mode.
     */
    private boolean isScqy() {
        //入库类型
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String wfTypeId = String.valueOf(params.get("wftypeid"));
        return WriteOffConstant.WRITEOFF_SCQY.toString().equals(wfTypeId);
    }
}
