/*
 * Fills and drives a declaration edit form for the "drawback" template. On first bind, a page
 * opened with the createsbb flag builds a header from its custom parameters, fills the main
 * fields, gets an id and bill number, and loads export and input detail rows from the two fetch
 * plugins, keyed by the passed pkids. The page cache holds the values that later steps need:
 * cache_sbbid, cache_billno and pkids are written during setup, then read by the row fillers, by
 * the save write-back to drafts, and by the draft view. Submit, unsubmit, audit and unaudit are
 * checked through DeclareQueryListService before they run and refresh the page after them. Org and
 * month edits recheck access and recompute the period bounds.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DrawBackDeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.model.DrawBackDeclareHeader;
import kd.taxc.tcetr.business.sbb.DeclareQueryListService;
import kd.taxc.tcetr.business.sbb.DeclareService;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;
import kd.taxc.tcetr.formplugin.sbb.fetch.DrawBackInFetchDataPlugin;
import kd.taxc.tcetr.formplugin.sbb.fetch.DrawBackOutFetchDataPlugin;

import org.apache.commons.collections.CollectionUtils;

public class TcetrWmqyDeclareEditPlugin extends AbstractBillPlugIn {

    /**
     * Used only to build the export result URL in exportSheet.
     */
    private DeclareService service = new DeclareService();

    private static final String ORGID_KEY = "orgid";

    private static final String ORG_SEL = "org";

    /**
     * Entity name passed to the submit check and to bill number generation.
     */
    private static final String ENTITY_NAME = "tcetr_declare_main";

    private static final String CREATESBB = "createsbb";

    /**
     * The same key is used for the incoming custom parameter, the fetch plugins' extend parameters
     * and the page cache entry.
     */
    private static final String PKIDS = "pkids";

    private static final String MONTH = "month";

    private static final String BATCHNO = "batchno";

    private static final String OUT_ENTRY ="entryentity";

    private static final String IN_ENTRY ="entryentity1";

    /**
     * Page cache keys written once by initMainData and read by the row fillers, writeBackDraft and
     * viewDraft.
     */
    private static final String SBBID ="cache_sbbid";

    private static final String BILLNO ="cache_billno";

    private static final String SAVE_KEY = "save";

    private static final String EXPORT_SHEET = "exportsheet";

    private static final String SUBMIT_KEY = "submit";

    private static final String UNSUBMIT_KEY = "unsubmit";

    private static final String AUDIT_KEY = "audit";

    private static final String UNAUDIT_KEY = "unaudit";

    private static final String VIEW_DRAFT_KEY = "viewdraft";

    /**
     * The fetch plugins are created here and used only through their query method during first
     * bind.
     */
    private DrawBackOutFetchDataPlugin drawBackOutFetchDataPlugin = new DrawBackOutFetchDataPlugin();

    private DrawBackInFetchDataPlugin drawBackInFetchDataPlugin = new DrawBackInFetchDataPlugin();

    /**
     * Intentionally empty; all initial filling is done in beforeBindData so it runs once, guarded
     * by the page cache flag.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    /**
     * 数据绑定前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {

        // beforeBindData can run on more than one bind for the same page; the "initialed" cache
        // flag limits setup to the first bind, so later binds do not re-query the details and
        // overwrite the rows.
        String initialed = this.getPageCache().get("initialed");
        if (StringUtils.isBlank(initialed)){
            //先清除表格的空行
            getModel().clearNoDataRow();
            //获取自定义参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            //获取是否生成申报表的标识
            Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);

            //点击草稿状态下"生成申报表"进入申报表
            if (createsbb){
                //初始化申报表头
                DrawBackDeclareHeader header = initDeclareHeader(customParams);
                //校验当前组织、当前用户是否有申报表的权限
                boolean checkResult = OrgCheckUtil.check(this.getView(), header.getOrg().toString(), "tcetr", null);
                // When the check returns true, only the org field is cleared. The header built
                // above keeps its org, so initMainData still uses that org for the id and bill
                // number lookups.
                if (checkResult) {
                    getModel().setValue(ORG_SEL, null);
                }
                //初始化申报单主表数据
                initMainData(header);
                //获取申报单列表的回传的主键ids
                String pkIds = getPkIds(customParams);
                // Detail rows load only when ids were passed. initMainData must already have run,
                // because it stores the id under SBBID, which each row filler reads to stamp every
                // row. Without pkids in the cache, writeBackDraft returns on save.
                if (StringUtils.isNotBlank(pkIds)){
                    BussinessParamsVo vo = new BussinessParamsVo();
                    Map<String, Object> extendParams = new HashMap<>();
                    //将回传的主键id记录在扩展参数和页面缓存中
                    extendParams.put(PKIDS, pkIds);
                    getPageCache().put(PKIDS,pkIds);
                    vo.setExtendParams(extendParams);
                    //查询出口的明细
                    List<Map<String, Object>> outData = drawBackOutFetchDataPlugin.query(vo);
                    //初始出口明细
                    setOutEntryData(outData);
                    //查询进项的明细
                    List<Map<String, Object>> inData = drawBackInFetchDataPlugin.query(vo);
                    //初始进项明细
                    setInEntryData(inData);
                }
            }
            // The flag is set even when createsbb is false, so a plain open skips setup on every
            // later bind as well.
            this.getPageCache().put("initialed","true");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, including after refresh.
        LicenseCheckServiceHelper.checkOrgAuth(getModel(), this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // The four workflow keys are routed through DeclareQueryListService.submit with only the
        // current record id; this handler never sends more than one id.
        if (SUBMIT_KEY.equals(key) || UNSUBMIT_KEY.equals(key) || AUDIT_KEY.equals(key) || UNAUDIT_KEY.equals(key)) {
            ValidDataResultVo submit = DeclareQueryListService.submit(Collections.singletonList(getModel().getValue("id")), key, ENTITY_NAME, true);
            // A failed check shows its message and cancels the operation. A successful check shows
            // its message and lets the operation proceed.
            if (!submit.getSuccess()) {
                getView().showTipNotification(submit.getMessage());
                args.setCancel(true);
            } else {
                getView().showSuccessNotification(submit.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // createsbb is read again from the show parameters rather than the page cache, so it
        // reflects how this page was opened.
        String key = afterDoOperationEventArgs.getOperateKey();
        //获取自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //获取是否生成申报表的标识
        Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);
        switch (key) {
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                // Refreshes the page so it shows the status written by the workflow operation.
                this.getView().invokeOperation("refresh");
                break;
            case VIEW_DRAFT_KEY:
                viewDraft();
                break;
            case SAVE_KEY:
                // Draft write-back happens only on pages opened from the draft's generate action;
                // a save on any other page skips it.
                if (createsbb){
                    //写回存草稿
                    writeBackDraft();
                }
                break;
            case EXPORT_SHEET:
                exportSheet();
                break;
            default:
        }
    }

    private void exportSheet() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A blank URL means nothing is opened and nothing is shown to the user.
        String url = service.exportSheetResult(dataEntity);
        if (StringUtils.isNotBlank(url)){
            //打开导出文件地址
            this.getView().openUrl(url);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性值改变的多变更集合
        ChangeData[] changeData = e.getChangeSet();

        //所选申报组织变更事件
        if (e.getProperty().getName().equals(ORG_SEL)) {
            // Only the first change entry is read. A null new value, such as a cleared field, ends
            // the handler here.
            Object object = changeData[0].getNewValue();
            if (object == null) {
                return;
            }
            DynamicObject org = (DynamicObject) object;
            // The id is read as a string because OrgCheckUtil.check takes the org as text.
            String orgid = org.getString("id");

            //校验当前组织、当前用户是否有申报表的权限
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, "tcetr", null);
            // A true result clears the org. If clearing fires this handler again, the null check
            // above returns at once.
            if (checkResult) {
                this.getModel().setValue(ORG_SEL, null);
            }
        }
        if (e.getProperty().getName().equals(MONTH)) {
            // When the month is cleared, the period fields keep their earlier values.
            Object object = changeData[0].getNewValue();
            if (object == null) {
                return;
            }
            // The header is rebuilt from the current org, month and batch fields, so the period
            // start and end follow whatever those fields now hold.
            DrawBackDeclareHeader header = getDeclareHeader();
            initSksq(header);

        }
    }
    /**
     * 初始出口明细
     *
     * @param outData
     */
    private void setOutEntryData(List<Map<String, Object>> outData) {
        // A null or empty result returns before the delete, so any existing export rows stay
        // unchanged.
        if (CollectionUtils.isEmpty(outData)) {
            return;
        }
        // The bulk writes sit between beginInit and endInit. updateCache and updateView then push
        // the rows to the cache and refresh the grid.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(OUT_ENTRY);
        // 获取明细查询结果的条数，根据集合大小创建对应行数的空行
        int[] indexes = this.getModel().batchCreateNewEntryRow(OUT_ENTRY, outData.size());
        String sbbid = getPageCache().get(SBBID);

        for (int index : indexes) {
            Map<String, Object> map = outData.get(index);
            // rowno and subewblxh both hold a 1-based sequence, so index 0 gets 1.
            this.getModel().setValue("rowno", index + 1, index);
            this.getModel().setValue("subewblxh", index + 1, index);
            // Values are read from map keys of the form "entity#field" produced by the export
            // fetch plugin.
            this.getModel().setValue("subbillno", map.get("tcetr_drawback_out_detail#billno"), index);
            this.getModel().setValue("invoiceno", map.get("tcetr_drawback_out_detail#invoiceno"), index);
            this.getModel().setValue("customsno", map.get("tcetr_drawback_out_detail#customsno"), index);
            this.getModel().setValue("certificateno", map.get("tcetr_drawback_out_detail#certificateno"), index);
            this.getModel().setValue("exportdate", map.get("tcetr_drawback_out_detail#exportdate"), index);
            this.getModel().setValue("goodsno", map.get("tcetr_drawback_out_detail#goodsno"), index);
            this.getModel().setValue("goodsname", map.get("tcetr_drawback_out_detail#goodsname"), index);
            this.getModel().setValue("unit", map.get("tcetr_drawback_out_detail#unit"), index);
            this.getModel().setValue("exportamount", map.get("tcetr_drawback_out_detail#exportamount"), index);
            this.getModel().setValue("fobusd", map.get("tcetr_drawback_out_detail#fobusd"), index);
            this.getModel().setValue("declaregoods", map.get("tcetr_drawback_out_detail#declaregoods"), index);
            this.getModel().setValue("businesstype", map.get("tcetr_drawback_out_detail#businesstype"), index);
            this.getModel().setValue("remark", map.get("tcetr_drawback_out_detail#remark"), index);
            // Every row gets the same id string that initMainData cached.
            this.getModel().setValue("sbbid", sbbid, index);
        }
        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(OUT_ENTRY);
    }

    /**
     * 初始进项明细
     *
     * @param inData
     */
    private void setInEntryData(List<Map<String, Object>> inData) {
        // As with the export rows, an empty input result leaves the existing rows in place.
        if (CollectionUtils.isEmpty(inData)) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(IN_ENTRY);
        // 获取明细查询结果的条数，根据集合大小创建对应行数的空行
        int[] indexes = this.getModel().batchCreateNewEntryRow(IN_ENTRY, inData.size());
        String sbbid = getPageCache().get(SBBID);

        for (int index : indexes) {
            Map<String, Object> map = inData.get(index);
            // rowno1 and ewblxh1 hold the same 1-based sequence as the export rows.
            this.getModel().setValue("rowno1", index + 1, index);
            this.getModel().setValue("ewblxh1", index + 1, index);
            this.getModel().setValue("subbillno1", map.get("tcetr_drawback_in_detail#billno"), index);
            this.getModel().setValue("taxtype", map.get("tcetr_drawback_in_detail#taxtype"), index);
            this.getModel().setValue("vouchertype", map.get("tcetr_drawback_in_detail#vouchertype"), index);
            this.getModel().setValue("voucherno", map.get("tcetr_drawback_in_detail#voucherno"), index);
            this.getModel().setValue("nsrsbh1", map.get("tcetr_drawback_in_detail#nsrsbh"), index);
            this.getModel().setValue("invoicedate", map.get("tcetr_drawback_in_detail#invoicedate"), index);
            this.getModel().setValue("goodsno1", map.get("tcetr_drawback_in_detail#goodsno"), index);
            this.getModel().setValue("goodsname1", map.get("tcetr_drawback_in_detail#goodsname"), index);
            this.getModel().setValue("zzsunit", map.get("tcetr_drawback_in_detail#zzsunit"), index);
            this.getModel().setValue("amount", map.get("tcetr_drawback_in_detail#amount"), index);
            this.getModel().setValue("jsje", map.get("tcetr_drawback_in_detail#jsje"), index);
            this.getModel().setValue("taxrate", map.get("tcetr_drawback_in_detail#taxrate"), index);
            this.getModel().setValue("rebaterate", map.get("tcetr_drawback_in_detail#rebaterate"), index);
            this.getModel().setValue("remark1", map.get("tcetr_drawback_in_detail#remark"), index);

            // The two values are read back from the model as BigDecimal after being set. Both must
            // be present, because the product is computed without a null check.
            BigDecimal jsje = (BigDecimal) this.getModel().getValue("jsje", index);
            BigDecimal rebaterate = (BigDecimal) this.getModel().getValue("rebaterate", index);
            // rebateamount = jsje × rebaterate / 100, rounded half-up to 2 decimals; for example,
            // jsje 1000.00 and rebaterate 13 give 13000 / 100 = 130.00.
            this.getModel().setValue("rebateamount", jsje.multiply(rebaterate).divide(BigDecimal.valueOf(100),2,RoundingMode.HALF_UP), index);

            this.getModel().setValue("unit1", map.get("tcetr_drawback_in_detail#unit"), index);
            this.getModel().setValue("sbbid1", sbbid, index);
        }
        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(IN_ENTRY);
    }

    /**
     * 根据申报表参数获取ids
     * @param customParams
     * @return
     */
    private String getPkIds(Map<String, Object> customParams) {
        // In the createsbb case, the pkids parameter must be a fastjson JSONArray; its elements
        // are joined with commas, so [101, 102] becomes "101,102".
        Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);
        if (createsbb){
            JSONArray jsonArrays = (JSONArray) customParams.get(PKIDS);
            return jsonArrays.stream().map(j -> j.toString()).collect(Collectors.joining(","));
        }else {
            // In the other case, the ids come from draft records matching the form's org, month
            // and batch, and an empty string is returned when the month or batch is missing.
            DrawBackDeclareHeader header = getDeclareHeader();
            if (header.getMonth() == null || StringUtils.isEmpty(header.getBatchNo())) {
                return "";
            }
             DynamicObjectCollection query = CktsDraftService.query(header.getOrg(),header.getMonth(), header.getBatchNo());
            return query.stream().map(s -> s.getString("id")).collect(Collectors.joining(","));
        }
    }

    /**
     * Builds a header from the current field values. A missing org gives 0, a missing month gives
     * null, and the second constructor argument is always an empty string.
     */
    private DrawBackDeclareHeader getDeclareHeader() {
        Object org = this.getModel().getValue(ORG_SEL);
        long orgId = 0L;
        Date month = null;
        if (org != null) {
            orgId = ((DynamicObject) org).getLong("id");
        }
        Object taxMonth = this.getModel().getValue(MONTH);
        if (taxMonth != null) {
            month = (Date) taxMonth;
        }
        String batchno = (String) this.getModel().getValue(BATCHNO);
        DrawBackDeclareHeader header = new DrawBackDeclareHeader(orgId, "", month, batchno);
        header.setType(getTemplateType());
        return header;
    }

    /**
     * 初始化申报表头
     *
     * @param customParams
     * @return
     */
    private DrawBackDeclareHeader initDeclareHeader(Map<String, Object> customParams) {
        // The createsbb branch copies orgid, sbny and sbpc into the form and then rebuilds the
        // header from the model, so the header reflects what the fields actually hold.
        DrawBackDeclareHeader header;
        Boolean createsbb = (Boolean) customParams.getOrDefault(CREATESBB, false);
        if (createsbb){
            Object orgid = customParams.get(ORGID_KEY);
            Object month = customParams.get("sbny");
            Object batchno = customParams.get("sbpc");
            this.getModel().setValue(ORG_SEL, orgid);
            this.getModel().setValue(MONTH, month);
            this.getModel().setValue(BATCHNO, batchno);
            if (orgid != null) {
                // orgid is parsed from its text, so the parameter may arrive as a number or a
                // string. nsrsbh and nsrmc are filled only when the tax org lookup returns data.
                TaxResult<DynamicObject> taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid.toString()));
                DynamicObject data = taxorg.getData();
                if (data != null) {
                    this.getModel().setValue("nsrsbh", TaxOrgUtil.getUnifiedsocialcode(data));
                    this.getModel().setValue("nsrmc", TaxOrgUtil.getTaxpayer(data));
                }
            }
            header = getDeclareHeader();
        }else {
            // 组织id
            Long orgId = (Long) customParams.get(ORGID_KEY);
            if (orgId == null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
                if (org != null) {
                    orgId = org.getLong("id");
                }
            }
            //获取当前组织最后一次编辑中的申报表数据
            DynamicObject object = DeclareService.queryLastDeclareMain(orgId, "editing");
            // With no earlier record in "editing" status, month and batch are cleared and the
            // header uses DEFAULT_DATE. This branch does not fill nsrsbh or nsrmc.
            if (object == null) {
                this.getModel().setValue(ORG_SEL, orgId);
                this.getModel().setValue(MONTH, null);
                this.getModel().setValue(BATCHNO, null);

                header = new DrawBackDeclareHeader(orgId, "", DrawBackDeclareHeader.DEFAULT_DATE, null);
            } else {
                // With an earlier "editing" record, its month and batch are copied onto the form
                // and into the header.
                this.getModel().setValue(ORG_SEL, orgId);
                this.getModel().setValue(MONTH, object.getDate(MONTH));
                this.getModel().setValue(BATCHNO, object.getString(BATCHNO));

                if (orgId != null) {
                    TaxResult<DynamicObject> taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId);
                    DynamicObject data = taxorg.getData();
                    if (data != null) {
                        this.getModel().setValue("nsrsbh", TaxOrgUtil.getUnifiedsocialcode(data));
                        this.getModel().setValue("nsrmc", TaxOrgUtil.getTaxpayer(data));
                    }
                }
                header = new DrawBackDeclareHeader(orgId, "", object.getDate(MONTH), object.getString(BATCHNO));
            }
        }

        //设置类型
        header.setType(getTemplateType());

        return header;
    }

    /**
     * Fills the header fields of a new declaration: "editing" status, period bounds, type, ewblxh
     * "1", the current user as creator and modifier, times as formatted strings, and billstatus
     * "A".
     */
    private void initMainData(DrawBackDeclareHeader header) {
        // 申报状态
        this.getModel().setValue("declarestatus", "editing");
        initSksq(header);
        this.getModel().setValue("type", header.getType());
        this.getModel().setValue("ewblxh", "1");
        this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
        this.getModel().setValue("createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        this.getModel().setValue("billstatus", "A");
        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
        this.getModel().setValue("modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // The id and bill number are cached before any detail rows are written, because the row
        // fillers and later save and view actions read them from the cache.
        Long sbbid = getSbbid(header);
        getPageCache().put(SBBID, sbbid.toString());
        this.getModel().setValue("id", sbbid);

        String billNo = getBillNo(header);
        getPageCache().put(BILLNO, billNo);
        this.getModel().setValue("billno", billNo);

        this.getModel().setValue("sourcetype", "1");
    }

    /***
     * 初始化所属期起止
     * @param header
     */
    private void initSksq(DrawBackDeclareHeader header) {
        this.getModel().setValue("skssqq", header.getSkssqq());
        this.getModel().setValue("skssqz", header.getSkssqz());
    }

    /**
     * Returns 0 when the header cannot load. The 0 is then cached as "0", which writeBackDraft
     * treats as a present value.
     */
    private Long getSbbid(DrawBackDeclareHeader header) {
        if (!header.canLoad()) {
            return 0L;
        }
        DynamicObject object = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
        // A matching record already exists. If the page was opened without a pkId, it switches the
        // show parameter to that record in edit status and refreshes, and in every case returns
        // that record's id.
        if (object != null) {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object pkId = billShowParameter.getPkId();
            if (pkId == null) {
                billShowParameter.setPkId(object.getLong("id"));
                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                billShowParameter.setStatus(OperationStatus.EDIT);
                this.getView().invokeOperation("refresh");
            }
            return object.getLong("id");
        }
        // With no match, a new id is generated, so the form starts a new declaration.
        return DrawBackDeclareServiceHelper.generateSBBId(null);
    }

    /**
     * Repeats the same lookup as getSbbid. The existing bill number is returned when a record
     * matches, and an empty string when the header cannot load.
     */
    private String getBillNo(DrawBackDeclareHeader header) {
        if (!header.canLoad()) {
            return "";
        }
        DynamicObject object = DeclareService.queryDeclareMain(header.getOrg(), header.getMonth(), header.getBatchNo(), header.getType());
        if (object != null) {
            return object.getString("billno");
        }

        String sbbNo = DeclareServiceHelper.generateSBBNo(ENTITY_NAME);
        // The generated number's "MONTH" placeholder is replaced by the header month formatted as
        // yyyyMM.
        sbbNo = sbbNo.replace("MONTH", DateUtils.format(header.getMonth(), "yyyyMM"));
        return sbbNo;
    }

    /**
     * A single fixed value serves as the header type, the write-back template type and the
     * TemplateEnum lookup key.
     */
    private String getTemplateType() {
        return "drawback";
    }

    private void writeBackDraft() {
        // All three cached values must be present; when any is missing, for example because no
        // pkids were passed, nothing is written back.
        String sbbid = getPageCache().get(SBBID);
        String billno = getPageCache().get(BILLNO);
        String pkIds = getPageCache().get(PKIDS);
        if (StringUtil.isEmpty(sbbid) || StringUtil.isEmpty(billno) || StringUtil.isEmpty(pkIds)){
            return;
        }
        String templateType = getTemplateType();
        // The cached ids are split on commas into Longs, so "101,102" becomes [101, 102]; each
        // must be numeric or parseLong throws.
        CktsDraftSbbStatusUtils.updateDraftSbbMess(templateType, Arrays.stream(pkIds.split(",")).map(Long::parseLong).collect(Collectors.toList()), StringUtils.isEmpty(sbbid) ? 0 : Long.parseLong(sbbid), billno);

    }

    /**
     * 查看草稿
     */
    private void viewDraft() {
        // The header comes from the current form fields, so the draft list opened is filtered by
        // the org, month and batch shown now, not the values at open time.
        DrawBackDeclareHeader header = getDeclareHeader();
        String templateType = getTemplateType();
        // 获取申报表对应的类型
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        // 获取草稿单页面编码
        String draftPage = templateEnum.getDraftPage();
        Map<String, Object> customParams = new HashMap<>();

        // 主组织
        customParams.put(ORGID_KEY, header.getOrg());
        // 所属年月
        customParams.put("sbny", header.getMonth());
        // 申报批次
        customParams.put("sbpc", header.getBatchNo());
        // 标识是从申报表跳转的草稿单
        customParams.put("linkDraft", Boolean.TRUE);
        //申报号
        customParams.put("declarenumber", getPageCache().get(BILLNO));

        // Opens the draft list in a new main tab. It passes the cached bill number as
        // declarenumber and linkDraft true to mark that the list was opened from this form.
        PageShowCommon.showBillList(ShowType.MainNewTabPage, draftPage, this.getView(), customParams);
    }

}
