/*
 * Backs the editing form of an export rebate draft with three entry grids: export goods rows
 * filled from a chosen customs declaration, outgoing invoice rows, and VAT invoice rows picked
 * from an invoice list dialog. Association codes built from the declaration period (sbny) and
 * batch number (sbpc) tie the grids together: goods rows carry them, and combo boxes on the two
 * invoice grids offer them. When the form is opened with a wfRecordId custom parameter,
 * afterBindData starts a background job, and closedCallBack reopens the saved draft in edit mode
 * once that job reports success. Rate edits keep the sell amount and FOB price of every goods row
 * in the same currency in step.
 */
package kd.taxc.tcetr.formplugin.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.functionalinterfaceext.ThreeConsumer;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.draft.PatchNumberService;
import kd.taxc.tcetr.business.draft.task.CktsCalcTaskClick;

/**
 * @ClassName : CktsDraftFormPlugin
 */
public class CktsDraftFormPlugin extends AbstractBillPlugIn implements AfterF7SelectListener, BeforeF7SelectListener {
    //增值税发票添加
    private static final String INVOICE_ADD_ROW = "invoiceaddrow";
    //增值税发票删除
    private static final String INVOICE_DEL_ROW = "invoicedelrow";
    //货物信息添加
    private static final String GOODS_ADD_ROW = "goodsaddrow";
    //货物信息删除
    private static final String GOODS_DEL_ROW = "goodsdelrow";
    //加载选择单据列表
    private static final String TCETR_INVOICE_LIST = "tcetr_invoice_list";

    /**
     * Entry keys: INVOICEENTRYENTITY receives rows of type OUT_INVOICE, ENTRYENTITY receives rows
     * of type ZZS_INVOICE, and OUTENTRYENTITY holds the goods rows copied from the export
     * declaration.
     */
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Type markers sent to the invoice list dialog. The dialog echoes them back in its return
     * data, and closedCallBack uses them to choose the target entry.
     */
    private static final String OUT_INVOICE = "out_invoice";
    private static final String ZZS_INVOICE = "zzs_invoice";
    private static final String OUTENTRYENTITY = "outentryentity";
    private static final String DEALRATE = "dealrate";
    private static final String DOLLARRATE = "dollarrate";
    private static final String USD = "USD";
    private static final String TRADECURRENCY = "tradecurrency";
    private static final String EXPORTSELLAMOUNT = "exportsellamount";
    private static final String FOBPRICE = "fobprice";
    private static final String TRADEAMOUNT = "tradeamount";
    private static final String ZZSGLH = "zzsglh";
    private static final String INVOICEGLH = "invoiceglh";
    /**
     * Static, so every instance of this plugin shares these two service objects.
     */
    private static PatchNumberService patchNumberService = new PatchNumberService();
    private static CktsDraftService cktsDraftService = new CktsDraftService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The export declaration field is an entry field. Registering both listeners lets
        // beforeF7Select narrow the list and afterF7Select rebuild the goods rows from the chosen
        // declaration.
        BasedataEdit exportbasedata = this.getControl("exportbasedata1");
        exportbasedata.addBeforeF7SelectListener(this);
        exportbasedata.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object source = getView().getFormShowParameter().getCustomParam("source");
        // Forms opened with source "createdraft" skip the organisation licence check; every other
        // opening runs it.
        if (!"createdraft".equals(source)) {
            LicenseCheckServiceHelper.checkOrgAuth(this.getModel(), this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //生成默认申报所属期
        this.getModel().setValue("sbny", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        // sbny must be set before this point because the batch number generator reads it back from
        // the model. Without an organisation the id passed is 0.
        Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        Date sbny = (Date) this.getModel().getValue("sbny");
        this.getModel().setValue("sbpc", patchNumberService.generator(orgId, sbny));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A new deal rate on one goods row is copied to every row with the same currency number.
        // For USD it is also the dollar rate. Each matched row then gets exportsellamount =
        // tradeamount × dealrate and fobprice = exportsellamount / dollarrate, rounded half-up to
        // 2 places, or 0 when the dollar rate is 0. Example: tradeamount 1000 USD at rate 7.1
        // gives 7100 and FOB 1000.00. A EUR row with dollar rate 0 gets FOB 0.
        if (DEALRATE.equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
            // The edited row's currency number, or "" when it has none. Rows without a currency
            // are skipped by the null test below.
            String number = Optional.ofNullable(entryRowEntity.getDynamicObject(TRADECURRENCY)).map(s -> s.getString("number")).orElse("");
            //相同币种的
            this.getModel().getEntryEntity(OUTENTRYENTITY).stream().forEach(s -> {
                if (s.getDynamicObject(TRADECURRENCY) != null && s.getDynamicObject(TRADECURRENCY).getString("number").equals(number)) {
                    s.set(DEALRATE, newValue);
                    if (USD.equals(number)) {
                        s.set(DOLLARRATE, newValue);
                    }
                    s.set(EXPORTSELLAMOUNT, s.getBigDecimal(TRADEAMOUNT).multiply(s.getBigDecimal(DEALRATE)));
                    s.set(FOBPRICE, s.getBigDecimal(DOLLARRATE).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            s.getBigDecimal(EXPORTSELLAMOUNT).divide(s.getBigDecimal(DOLLARRATE), 2, BigDecimal.ROUND_HALF_UP));
                }
            });

            // The rows were changed with set on the row objects rather than through the model, so
            // the grid is refreshed explicitly.
            this.getView().updateView(OUTENTRYENTITY);
        }
        // A dollar rate edit touches only the edited row: its FOB price is recomputed from the
        // unchanged sell amount.
        if (DOLLARRATE.equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
            entryRowEntity.set(FOBPRICE, getFobPrice(this.getModel(), rowIndex));
            this.getView().updateView(OUTENTRYENTITY);
        }
        if (ZZSGLH.equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String zzsglh = (String) e.getChangeSet()[0].getNewValue();
            // Takes the first goods row whose association code equals the chosen one. It is null
            // when nothing matches, and zzsGlhChangeCalc then zeroes the VAT row's rates and
            // rebate.
            DynamicObject goodsRow = this.getModel().getEntryEntity(OUTENTRYENTITY).stream().filter(s -> s.getString("goodsglh").equals(zzsglh)).findFirst().orElse(null);
            zzsGlhChangeCalc(rowIndex, goodsRow);
            // zzsGlhChangeCalc changes only the row, so the header total of rebated VAT is summed
            // again here.
            updateYtzzsse();
        }
        if (INVOICEGLH.equals(name)) {
            String invoiceglh = (String) e.getChangeSet()[0].getNewValue();
            // The edited row already holds the new code and is counted too, so a count above 1
            // means another invoice row uses the same code. The user is only warned; the value
            // stays.
            long count = this.getModel().getEntryEntity(INVOICEENTRYENTITY).stream()
                    .filter(s -> StringUtil.isNotEmpty(s.getString(INVOICEGLH)))
                    .filter(s -> s.getString(INVOICEGLH).equals(invoiceglh)).count();
            if (count > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一个关联号不得关联两个出口发票号，请检查", "CktsDraftFormPlugin_0", "taxc-tcetr", new Object[0]));
            }
        }

        // A period change first regenerates the batch number. Either change then renumbers every
        // goods row and carries the new codes into both invoice grids, but only when the first
        // goods row has a declaration chosen.
        if ("sbny".equals(name) || "sbpc".equals(name)) {
            if ("sbny".equals(name)) {
                Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
                Date sbny = (Date) this.getModel().getValue("sbny");
                this.getModel().setValue("sbpc", patchNumberService.generator(orgId, sbny));
            }
            //如果选中了出口的话才需要重新设置
            if (this.getModel().getValue("exportbasedata1", 0) == null) {
                return;
            }
            DynamicObjectCollection outEntryEntity = this.getModel().getEntryEntity("outentryentity");
            // Codes are keyed by zero-based row index while seq is one-based, so the row with seq
            // 1 takes code 0.
            Map<Integer, String> associationCode = getGoodsGlh(this.getModel(), outEntryEntity.size());
            List<String> values = new ArrayList<>(associationCode.values());
            Map<String, String> glhMap = new HashMap<>();
            //逐条重算关联号，老关联号，新关联号对应关系
            outEntryEntity.stream().peek(s -> {
                glhMap.put(s.getString("goodsglh"), associationCode.get(s.getInt("seq") - 1));
            }).forEach(s -> s.set("goodsglh", associationCode.get(s.getInt("seq") - 1)));
            //设置进度明细关联号
            this.getModel().getEntryEntity("invoiceentryentity").forEach(s -> s.set("invoiceglh", glhMap.get(s.getString("invoiceglh"))));
            //设置增值税明细
            this.getModel().getEntryEntity(ENTRYENTITY).forEach(s -> s.set(ZZSGLH, glhMap.get(s.getString(ZZSGLH))));

            this.getView().updateView(OUTENTRYENTITY);
            this.getView().updateView(INVOICEENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            // The combo items are replaced with the freshly generated codes, taken from the map
            // before the rows were rewritten.
            setEntityGlh(this.getModel(), values);

        }

    }

    /**
     * 获取到导出数量（转换数量）
     *
     * @param hxdw  单位标识（数量字段前缀）
     * @param qty   原数量
     * @param entry 实体
     * @return 导出数量
     */
    private BigDecimal getTradeQty(String hxdw, BigDecimal qty, DynamicObject entry) {
        if (!"tradeunit".equals(hxdw)) {
            BigDecimal billqty = entry.getBigDecimal(hxdw + "qty");
            BigDecimal tradeqty = entry.getBigDecimal("tradeqty");
            BigDecimal exportQty = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(billqty) != 0) {
                exportQty = qty.divide(billqty, 10, RoundingMode.HALF_UP).multiply(tradeqty);
                exportQty = cktsDraftService.getUnitQty(exportQty, entry.getDynamicObject("tradeunit"));
            }
            return exportQty;
        } else {
            return qty;
        }
    }

    /**
     * 计算税率相关
     *
     * @param rowIndex
     * @param goodsRow
     */
    private void zzsGlhChangeCalc(int rowIndex, DynamicObject goodsRow) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
        if (goodsRow != null) {
            BigDecimal taxrate = Optional.ofNullable(goodsRow.getDynamicObject("hscode")).map(s -> s.getBigDecimal("taxrate")).orElse(BigDecimal.ZERO);
            BigDecimal edrate = Optional.ofNullable(goodsRow.getDynamicObject("hscode")).map(s -> s.getBigDecimal("edrate")).orElse(BigDecimal.ZERO);
            entryRowEntity.set("taxrateprop", taxrate);
            entryRowEntity.set("edrateprop", edrate);
            entryRowEntity.set("backamount", entryRowEntity.getBigDecimal("jsje").multiply(edrate).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP));
            entryRowEntity.set("jhjldw", goodsRow.get("unit1"));
        } else {
            entryRowEntity.set("taxrateprop", BigDecimal.ZERO);
            entryRowEntity.set("edrateprop", BigDecimal.ZERO);
            entryRowEntity.set("backamount", BigDecimal.ZERO);
            entryRowEntity.set("jhjldw", null);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //判断台账传参
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> wfRecordIds = (List<Object>) customParams.get("wfRecordId");
        if (wfRecordIds != null && wfRecordIds.size() > 0) {
            // Marks the draft as created from records. isCreateFromWf reads this mark later to
            // lock quantity and declaration fields.
            this.getModel().setValue("datasource", "hxsc");
            // Only the first record is loaded, and only to find the tax organisation for the
            // draft.
            DynamicObject wfr = BusinessDataServiceHelper.loadSingle(wfRecordIds.get(0), MetadataServiceHelper.getDataEntityType("tcetr_updownwfrecord"));
            //带入企业
            long orgId = wfr.getLong("taxorg.id");
            if (orgId > 0) {
                this.getModel().setValue("org", orgId);
            }
            Date sbny = (Date) this.getModel().getValue("sbny");
            customParams.put("orgname", wfr.getString("taxorg.name"));
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The batch number is written straight onto the data entity, using the record's
            // organisation id. The whole entity is then serialized into the job parameters as
            // mainData.
            dataEntity.set("sbpc", patchNumberService.generator(orgId, sbny));
            customParams.put("mainData", DynamicObjectSerializeUtil.serialize(new Object[]{dataEntity}, dataEntity.getDynamicObjectType()));
            // Starts the background generation job. Its outcome arrives in closedCallBack under
            // the action id "taskcloseback".
            dispatch(customParams);

            Object billno = this.getModel().getValue("billno");
            // When the bill already has a number, an operation dialog entry titled as a new save
            // is written with that number.
            if (Objects.nonNull(billno)) {
                OperatorDialogUtils.operateDialog("etrscsum", "tcetr_ckts_dgdj", ResManager.loadKDString("新增保存", "CktsDraftFormPlugin_5", "taxc-tcetr", new Object[0]),
                        String.format(ResManager.loadKDString("单据编号：%s，保存成功", "CktsDraftFormPlugin_6", "taxc-tcetr", new Object[0]), billno));
            }
        } else {
            //补充进度明细信息
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
            // Refills the display columns of the outgoing invoice rows from invoice details looked
            // up by detail id. Rows whose id has no match keep their values.
            Set<Long> sinvoicedetailids = entryEntity.stream().map(object -> object.getLong("sinvoicedetailid")).collect(Collectors.toSet());
            Map<Long, DynamicObject> invoiceMap = cktsDraftService.getInvoiceMap(sinvoicedetailids);
            for (DynamicObject object : entryEntity) {
                Long sinvoicedetailid = object.getLong("sinvoicedetailid");
                DynamicObject invoiceObj = invoiceMap.get(sinvoicedetailid);
                if (invoiceObj == null) {
                    continue;
                }
                object.set("sissuetime", invoiceObj.getDate("issuetime"));
                object.set("sbuyername", invoiceObj.getString("buyername"));
                object.set("goodsname", invoiceObj.getString("goodsname"));
                object.set("specification", invoiceObj.getString("specification"));
                object.set("unit", invoiceObj.getString("unit"));
                object.set("num", invoiceObj.getBigDecimal("num"));
                object.set("unitprice", invoiceObj.getBigDecimal("unitprice"));
                object.set("amount", invoiceObj.getBigDecimal("amount"));
                object.set("invoicetaxrate", invoiceObj.getString("taxrate"));
            }
            this.getView().updateView(INVOICEENTRYENTITY);
            // Resetting the changed flag stops these display refills from marking the draft as
            // edited.
            this.getModel().setDataChanged(false);
            //从报关单加载其他数据（贸易数量，单位，单价，币种，金额）
            DynamicObjectCollection outentryentity = this.getModel().getEntryEntity(OUTENTRYENTITY);
            // Rows with no declaration give id 0 and are dropped. If none remain, the method
            // returns before the combo setup and the field locking at its end.
            List<Long> primaryKeyValues = outentryentity.stream().map(o -> o.getLong("exportbasedata1.id")).filter(l -> l != 0).collect(Collectors.toList());
            if (primaryKeyValues.isEmpty()) {
                return;
            }
            DynamicObject[] exportDeclarations = cktsDraftService.getExportDeclaration(primaryKeyValues);
            // Maps each goods line id across all loaded declarations to its line, so each draft
            // row can find its source line by goodsid.
            Map<Object, DynamicObject> declarationGoodsMap = new HashMap<>();
            for (DynamicObject object : exportDeclarations) {
                DynamicObjectCollection ent = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject dyo : ent) {
                    declarationGoodsMap.put(dyo.get("id"), dyo);
                }
            }

            DynamicObjectCollection outEntryEntity = this.getModel().getEntryEntity(OUTENTRYENTITY);
            for (DynamicObject object : outEntryEntity) {
                DynamicObject item = declarationGoodsMap.get(object.get("goodsid"));
                if (item == null) {
                    continue;
                }
                object.set("goodsitemno", item.getString("itemno"));
                object.set("tradeqty", item.get("tradeqty"));
                String hxdw = object.getString("hxdw");
                // Drafts made from records recompute tradeqty from the row's own quantity and
                // unit, replacing the declaration value set just above.
                if (this.isCreateFromWf()) {
                    BigDecimal qty = object.getBigDecimal("qty");
                    object.set("tradeqty", this.getTradeQty(hxdw, qty, item));
                }
                object.set("tradeunit", item.get("tradeunit"));
                object.set("tradeprice", item.get("tradeprice"));
                object.set("tradecurrency", item.get("tradecurrency"));
                object.set("tradeamount", item.get("tradeamount"));
                object.set("dcountry", item.get("dcountry"));
            }
            this.getView().updateView(OUTENTRYENTITY);
            this.getModel().setDataChanged(false);
        }
        //初始化下拉联动

        DynamicObjectCollection outEntryEntity = this.getModel().getEntryEntity(OUTENTRYENTITY);
        // Rebuilds the combo options of both invoice grids from the goods rows' current
        // association codes.
        setEntityGlh(this.getModel(), outEntryEntity.stream().map(s -> s.getString("goodsglh")).collect(Collectors.toList()));

        for (int i = 0; i < outEntryEntity.size(); i++) {
            // Drafts made from records lock the declaration, quantity and trade quantity on every
            // goods row, and the four add and delete buttons below.
            this.getView().setEnable(!this.isCreateFromWf(), i, "exportbasedata1", "qty", "tradeqty");
        }
        this.getView().setEnable(!this.isCreateFromWf(), INVOICE_ADD_ROW, INVOICE_DEL_ROW, GOODS_ADD_ROW, GOODS_DEL_ROW);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        OperateOption option = source.getOption();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> wfRecordIds = (List<Object>) customParams.get("wfRecordId");
        // Passes the record id list as JSON in the option of every operation run while the form
        // holds it.
        if (wfRecordIds != null && wfRecordIds.size() > 0) {
            option.setVariableValue("wfRecordId", SerializationUtils.toJsonString(wfRecordIds));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        String orgid = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getString("id")).orElse("0");
        // Without an organisation ("0"), the add-row operations open no dialog.
        if ("0".equals(orgid)) {
            return;
        }
        // Opens the invoice list for outgoing invoices, passing the detail ids already present so
        // the dialog knows the current selection.
        if (INVOICE_ADD_ROW.equals(itemKey)) {
            DynamicObjectCollection invoiceentryentity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
            List<Long> sinvoicedetailid = invoiceentryentity.stream().map(s -> s.getLong("sinvoicedetailid")).collect(Collectors.toList());
            Map<String, Object> map = getCustomsObjectMap(OUT_INVOICE, sinvoicedetailid, orgid);
            PageShowCommon.showForm(ShowType.Modal, TCETR_INVOICE_LIST, this.getView(), map, this);
        }
        // The goods add button opens the same list in VAT mode. The selected invoices land in the
        // VAT grid, keyed by sinvoicedetailid2.
        if (GOODS_ADD_ROW.equals(itemKey)) {
            DynamicObjectCollection zzsEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            List<Long> sinvoicedetailid = zzsEntryEntity.stream().map(s -> s.getLong("sinvoicedetailid2")).collect(Collectors.toList());
            Map<String, Object> map = getCustomsObjectMap(ZZS_INVOICE, sinvoicedetailid, orgid);
            PageShowCommon.showForm(ShowType.Modal, TCETR_INVOICE_LIST, this.getView(), map, this);
        }
    }

    private void dispatch(Map<String, Object> customParams) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        // A real-time job run as the current user. Its parameters are the form's custom
        // parameters, including the serialized draft.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        String name = getJobName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgName = "";
        if (org != null) {
            orgName = org.getString("name");
        }
        // The job name embeds the organisation name, which is "" when no organisation is set.
        String jobName = String.format(ResManager.loadKDString("“%s”外贸企业退税底稿生成任务", "CktsDraftAutoCalcTask_1", "taxc-tcetr", new Object[0]), orgName);
        jobInfo.setName(jobName);
        // The job id is the bill number, and closedCallBack later looks up the saved draft by that
        // job id.
        jobInfo.setId(getJobId());
        jobInfo.setTaskClassname(getTaskClassName());
        jobInfo.setParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(name);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job may be sent to the background; the click class set below is passed to the
        // scheduler form with it.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    private String getJobName() {
        return ResManager.loadKDString("出口退税外贸企业底稿生成任务", "CktsDraftFormPlugin_3", "taxc-tcetr", new Object[0]);
    }

    private String getJobId() {
        return (String) this.getModel().getValue("billno");
    }

    private String getTaskClassName() {
        // Given as a string and handed to the scheduler, which resolves the class by this name.
        return "kd.taxc.tcetr.business.draft.task.CktsDraftAutoCalcTask";
    }

    private String getClickClassName() {
        return CktsCalcTaskClick.class.getName();
    }

    /**
     * Builds the parameters for the invoice list dialog: the type marker, the organisation, the
     * detail ids already selected, and a caption that differs between outgoing and VAT invoices.
     */
    public Map<String, Object> getCustomsObjectMap(String type, List<Long> selectedInvoiceIds, String orgid) {
        Map<String, Object> map = new HashMap(16);
        map.put("type", type);
        map.put("orgid", orgid);
        map.put("selectedInvoiceDetailIds", selectedInvoiceIds);
        map.put("customCaption", type.equals(OUT_INVOICE) ? ResManager.loadKDString("请选择增值税发票", "CktsDraftFormPlugin_1", "taxc-tcetr", new Object[0]) : ResManager.loadKDString("请选择增值税专用发票", "CktsDraftFormPlugin_2", "taxc-tcetr", new Object[0]));
        return map;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData;
        // Invoice list results are appended to the entry that matches the echoed type. No records
        // are passed, so the invoice's own values are used for each row.
        if (closedCallBackEvent.getActionId().equals(TCETR_INVOICE_LIST) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> result = (Map) closedCallBackEvent.getReturnData();
            List<DynamicObject> selectedRows = (List<DynamicObject>) result.get("selectedRows");
            String type = (String) result.get("type");
            //按发票类型写入对应分录
            if (OUT_INVOICE.equals(type)) {
                setEntityDetail(selectedRows, INVOICEENTRYENTITY, (model, index, object) -> setOutInvoiceModelValue(model, index, object, null));
            }
            if (ZZS_INVOICE.equals(type)) {
                setEntityDetail(selectedRows, ENTRYENTITY, (model, index, object) -> setZzsInvoiceModelValue(model, index, object, null));
            }
        } else if (StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            returnData = closedCallBackEvent.getReturnData();
            if (returnData == null)
                return;
            Map<String, Object> result;
            // Task results are accepted only when they come as a Map holding a "taskinfo" entry;
            // anything else is ignored.
            if (!(returnData instanceof Map)
                    || !(result = (Map<String, Object>) returnData).containsKey("taskinfo"))
                return;
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtil.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // Only a finished task is handled. Its data is JSON holding "message" and
                // "success", where success is the string "true" on success.
                if (taskInfo.isTaskEnd()) {
                    String jobId = taskInfo.getJobId();
                    String data = taskInfo.getData();
                    Map<String, String> customs = SerializationUtils.fromJsonString(data, Map.class);
                    String message = customs.get("message");
                    String success = customs.get("success");
                    if (Boolean.TRUE.toString().equals(success)) {
                        // Loads the saved draft by the job id, which is the bill number set in
                        // dispatch.
                        DynamicObject draft = cktsDraftService.queryOneByBillno(jobId);
                        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
                        // Clearing wfRecordId before the refresh keeps the reloaded form from
                        // entering the generation branch of afterBindData again.
                        billShowParameter.setCustomParam("wfRecordId", null);
                        billShowParameter.setPkId(draft.getLong("id"));
                        this.getModel().setValue("id", draft.getLong("id"));
                        // The form is pointed at the saved draft's id in edit status, so the
                        // refresh operation reloads it as an existing bill.
                        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                        billShowParameter.setStatus(OperationStatus.EDIT);
                        this.getView().invokeOperation("refresh");
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s取数完成", "CktsDraftFormPlugin_4", "taxc-tcetr", new Object[0]), message));
                    } else {
                        this.getView().showErrorNotification(message);
                    }
                    // The page cache flag is set after every finished task, whether it succeeded
                    // or failed.
                    this.getPageCache().put("releaseTask", "true");
                }

            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits the declaration list to the draft's organisation (0 when none is set) and to
        // bills with status "C".
        Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("org", "=", orgId));
        customQFilters.add(new QFilter("billstatus", "=", "C"));
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Long primaryKeyValue = getExportBaseDataF7Id(afterF7SelectEvent);
        // A cleared selection returns 0 and removes every goods row.
        if (primaryKeyValue == 0) {
            this.getModel().deleteEntryData(OUTENTRYENTITY);
            return;
        }
        DynamicObject exportDeclaration = cktsDraftService.getExportDeclaration(primaryKeyValue);
        if (exportDeclaration == null) {
            return;
        }
        DynamicObjectCollection entryentity = exportDeclaration.getDynamicObjectCollection("entryentity");
        // Codes are generated for the declaration's line count before the old rows are removed, so
        // each new row i gets code i.
        Map<Integer, String> associationCode = getGoodsGlh(this.getModel(), entryentity.size());
        IDataModel model = this.getModel();
        // All goods rows are replaced: a draft holds the lines of one declaration. The fill runs
        // between beginInit and endInit, then the cache and grid are brought up to date.
        model.beginInit();
        model.deleteEntryData(OUTENTRYENTITY);
        model.batchCreateNewEntryRow(OUTENTRYENTITY, entryentity.size());
        for (int index = 0; index < entryentity.size(); index++) {
            setOutGoodsInfo(exportDeclaration, model, index, entryentity.get(index), associationCode, null);
        }
        model.endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView(OUTENTRYENTITY);
        //设置下拉选项
        List<String> values = associationCode.entrySet().stream().map(s -> s.getValue()).collect(Collectors.toList());
        // The new codes become the combo options, and the old links in both invoice grids are
        // cleared because they no longer match any goods row.
        setEntityGlh(this.getModel(), values);
        //清除下拉框的数据
        this.clearGlhData();

    }

    /**
     * 当导出务单据发生变化的时候，清理下拉数据
     */
    public void clearGlhData() {
        //清理进度关联号
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
        // Empty grids are left alone. The rebated VAT total is recomputed only when VAT rows
        // exist, and it then comes to zero.
        if (entryEntity != null && entryEntity.size() > 0) {
            entryEntity.stream().forEach(s -> s.set("invoiceglh", ""));
            this.getView().updateView(INVOICEENTRYENTITY);
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entity != null && entity.size() > 0) {
            entity.stream().forEach(s -> {
                s.set("zzsglh", "");
                s.set("taxrateprop", BigDecimal.ZERO);
                s.set("edrateprop", BigDecimal.ZERO);
                s.set("backamount", BigDecimal.ZERO);
            });
            this.getView().updateView(ENTRYENTITY);
            updateYtzzsse();
        }
    }

    /**
     * 重新计算已退增值税
     */
    private void updateYtzzsse() {
        // Sums backamount over the VAT rows into ytzzsse; for example 1300 + 650 gives 1950, and
        // no rows give 0.
        this.getModel().updateCache();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal ytzzsse = entryEntity.stream().map(entry -> entry.getBigDecimal("backamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        this.getModel().setValue("ytzzsse", ytzzsse);
        this.getView().updateView("ytzzsse");
    }

    private Long getExportBaseDataF7Id(AfterF7SelectEvent afterF7SelectEvent) {
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        String inputValue = (String) afterF7SelectEvent.getInputValue();
        // A row picked from the list gives its primary key. Otherwise, typed input is parsed as a
        // long, and non-numeric text makes parseLong throw NumberFormatException. No input at all
        // returns 0, which callers treat as "cleared".
        if (listSelectedRow != null) {
            return (Long) listSelectedRow.getPrimaryKeyValue();
        } else if (StringUtil.isNotEmpty(inputValue)) {
            return Long.parseLong(inputValue);
        } else {
            return 0L;
        }
    }

    /**
     * Writes the selected invoices into an entry through the supplied row writer. An empty entry
     * gets rows 0..n-1 created in one batch. Otherwise each invoice is appended after the existing
     * rows, which are kept; with 2 existing rows and 3 selected, the new rows are 2, 3 and 4.
     */
    private void setEntityDetail(List<DynamicObject> selectedRows, String entryentity, ThreeConsumer<IDataModel, Integer, DynamicObject> threeConsumer) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entity = model.getEntryEntity(entryentity);
        model.beginInit();
        if (entity == null || entity.size() == 0) {
            model.batchCreateNewEntryRow(entryentity, selectedRows.size());
            for (int index = 0; index < selectedRows.size(); index++) {
                DynamicObject object = selectedRows.get(index);
                threeConsumer.accept(model, index, object);
            }
        } else {
            for (int index = 0; index < selectedRows.size(); index++) {
                int newEntryRow = model.createNewEntryRow(entryentity);
                DynamicObject object = selectedRows.get(index);
                threeConsumer.accept(model, newEntryRow, object);
            }
        }
        model.endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView(entryentity);
    }

    private void setZzsInvoiceModelValue(IDataModel model, int index, DynamicObject object, List<DynamicObject> wfRecords) {
        String taxrateStr = object.getString("taxrate");

        // With records, the tax rate text comes from the service, invoiceqty is the sum of record
        // qty and jsje the sum of record ftje. Without records, jhsl and jsje come from the
        // invoice's num and amount.
        if (wfRecords != null && !wfRecords.isEmpty()) {
            //中台带入的进货数量，进货金额，税率
            taxrateStr = cktsDraftService.getTaxRateStr(object.get("taxrate"));
            model.setValue("invoiceqty", wfRecords.stream().map(o -> o.getBigDecimal("qty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), index);
            model.setValue("jsje", wfRecords.stream().map(o -> o.getBigDecimal("ftje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), index);
        } else {
            model.setValue("jhsl", object.getBigDecimal("num"), index);
            model.setValue("jsje", object.getBigDecimal("amount"), index);
        }
        // The voucher number is the invoice code followed directly by the invoice number, for
        // example "1100" and "0012" give "11000012".
        model.setValue("jhpzh", object.getString("invoicecode") + object.getString("invoiceno"), index);
        model.setValue("sinvoicedetailid2", object.getLong("invoiceid"), index);
        model.setValue("ghfnsrsbh", object.getString("salertaxno"), index);
        model.setValue("ghfmc", object.getString("salername"), index);
        model.setValue("kprq", object.getDate("issuetime"), index);
        model.setValue("spmc", object.getString("goodsname"), index);
        model.setValue("invoiceunit", object.getString("unit"), index);
        // Both unit fields take the same invoice unit.
        model.setValue("zzsunit", object.getString("unit"), index);
        model.setValue("zzstaxrate", taxrateStr, index);


    }

    private void setOutInvoiceModelValue(IDataModel model, int index, DynamicObject object, List<DynamicObject> wfRecords) {
        String taxrateStr = object.getString("taxrate");
        // With records, the issue date, buyer and goods name come from the first record only.
        // Without them, they come from the invoice itself.
        if (wfRecords != null && !wfRecords.isEmpty()) {
            DynamicObject wfRecord = wfRecords.get(0);
            //中台带入的开票日期、购买方、商品名称
            taxrateStr = cktsDraftService.getTaxRateStr(object.get("taxrate"));
            model.setValue("sissuetime", wfRecord.getDate("billdate"), index);
            model.setValue("sbuyername", wfRecord.getString("trade"), index);
            model.setValue("goodsname", wfRecord.getString("goodsname"), index);
        } else {
            model.setValue("sissuetime", object.getDate("issuetime"), index);
            model.setValue("sbuyername", object.getString("buyername"), index);
            model.setValue("goodsname", object.getString("goodsname"), index);
        }

        model.setValue("sinvoiceno", object.getString("invoiceno"), index);
        model.setValue("sinvoicedetailid", object.getLong("invoiceid"), index);
        model.setValue("specification", object.getString("specification"), index);
        model.setValue("unit", object.getString("unit"), index);
        model.setValue("num", object.getBigDecimal("num"), index);
        model.setValue("unitprice", object.getBigDecimal("unitprice"), index);
        model.setValue("amount", object.getBigDecimal("amount"), index);
        model.setValue("invoicetaxrate", taxrateStr, index);
    }

    /**
     * 描述导出企业合并号赋值
     *
     * @param exportDeclaration 出口报关单对象
     * @param model             当前模型
     * @param index             模型中出口货物明细行
     * @param object            当前引用的报关单属性行
     * @param associationCode   关联号（行号 -> 关联号）
     * @param wfRecords         中台传过来的数据
     */
    public void setOutGoodsInfo(DynamicObject exportDeclaration, IDataModel model, int index, DynamicObject object, Map<Integer, String> associationCode, List<DynamicObject> wfRecords) {
        String itemno = object.getString("itemno");
        //报关单信息回写到分录
        model.setValue("fobprice", object.get("mylaj"), index);//FOB单价默认为报关单商品明细上的美金离岸价；
        model.setValue("tradeqty", object.get("tradeqty"), index);
        if (wfRecords != null && !wfRecords.isEmpty()) {
            //中台带入的随附单证编号，出口商品申报数量
            //数据库中出口分录中的货物发票号（itemno）实际对应的是货物自编号
            itemno = wfRecords.get(0).getString("invoicecode");
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal ftje = BigDecimal.ZERO;
            for (DynamicObject obj : wfRecords) {
                qty = qty.add(obj.getBigDecimal("qty"));
                ftje = ftje.add(obj.getBigDecimal("ftje"));
            }
            model.setValue("qty", qty, index);
            model.setValue("fobprice", ftje, index);
            model.setValue("exportqty", qty, index);
            model.setValue("tradeqty", qty, index);
        }
        model.setValue("goodsid", object.getLong("id"), index);
        model.setValue("goodsitemno", itemno, index);// 出口企业货物发票号
        model.setValue("hscode", object.get("hscode"), index);// 须加载国税商品
        model.setValue("tradeunit", object.get("tradeunit"), index);
        model.setValue("tradeprice", object.get("tradeprice"), index);
        model.setValue("tradecurrency", object.get("tradecurrency"), index);
        model.setValue("tradeamount", object.get("tradeamount"), index);

        model.setValue("dcountry", object.get("dcountry"), index);
        // Currency and trade amount must already be on the row, because getDollarrate and
        // getExportsellamount read them back from the row entity.
        model.setValue("dollarrate", getDollarrate(model, index), index);
        model.setValue("exportsellamount", getExportsellamount(model, index), index);
        model.setValue("goodsglh", associationCode.get(index), index);
        model.setValue("exportbasedata1", exportDeclaration.getLong("id"), index);
        // Reads the bill number from the declaration resolved by the id just set, or "" if none.
        // goodsecdnum is that number, then "0", then the item number; for example "123" and "5"
        // give "12305".
        String exportdata = Optional.ofNullable((DynamicObject) model.getValue("exportbasedata1", index)).map(s -> s.getString("billno")).orElse("");
        model.setValue("goodsecdnum", exportdata + "0" + itemno, index);// 报关单号 + 0 + 货物自编号
        model.setValue("ckrq1", exportDeclaration.getDate("exportdate"), index);// 报关单出口日期
        model.setValue("unit1", object.get("firstunit"), index);// 报关单商品第一计量单位

        // Only the first row stays editable for choosing the declaration and trade quantity, and
        // only on drafts not created from records.
        if (isCreateFromWf() || index > 0) {
            //中台同步数据及非首行不能修改报关单和导出数量
            this.getView().setEnable(Boolean.FALSE, index, "exportbasedata1", "tradeqty");
        }
    }

    private BigDecimal getDollarrate(IDataModel model, int index) {
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        String number = Optional.ofNullable(rowEntity.getDynamicObject(TRADECURRENCY)).map(s -> s.getString("number")).orElse("");
        // Only USD rows use their deal rate as the dollar rate. Other currencies get 0, which
        // makes getFobPrice return 0 for them.
        if (USD.equals(number)) {
            return rowEntity.getBigDecimal(DEALRATE);
        } else {
            return BigDecimal.ZERO;
        }
    }

    private Map<Integer, String> getGoodsGlh(IDataModel model, int size) {
        Date sbny = (Date) model.getValue("sbny");
        String sbpc = (String) model.getValue("sbpc");
        // Asks the service for size codes derived from the period and batch number, keyed by
        // zero-based row index as the callers expect.
        return patchNumberService.getAssociationCode(sbny, sbpc, size);
    }

    /**
     * 描述重新赋值下拉数据项
     */
    private void setEntityGlh(IDataModel model, List<String> codes) {
        ComboEdit invoiceglh = this.getControl("invoiceglh");
        ComboEdit zzsglh = this.getControl("zzsglh");
        // Each code serves as both caption and value, and both combo boxes get the same item list.
        List<ComboItem> comboItems = codes.stream().map(s -> new ComboItem(new LocaleString(s), s)).collect(Collectors.toList());
        invoiceglh.setComboItems(comboItems);
        zzsglh.setComboItems(comboItems);
    }


    private BigDecimal getFobPrice(IDataModel model, int index) {
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        BigDecimal dollarrate = rowEntity.getBigDecimal(DOLLARRATE);
        // A missing or zero dollar rate gives 0 instead of dividing. Otherwise the result is the
        // sell amount / dollar rate, rounded half-up to 2 places; for example 7100 / 7.1 gives
        // 1000.00.
        if (dollarrate == null || dollarrate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            return rowEntity.getBigDecimal(EXPORTSELLAMOUNT).divide(rowEntity.getBigDecimal(DOLLARRATE), 2, BigDecimal.ROUND_HALF_UP);
        }
    }

    private BigDecimal getExportsellamount(IDataModel model, int index) {
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        // Trade amount × deal rate with no rounding; for example 1000 × 7.1 gives 7100.0.
        return rowEntity.getBigDecimal(TRADEAMOUNT).multiply(rowEntity.getBigDecimal(DEALRATE));
    }

    private boolean isCreateFromWf() {
        // True only when datasource is "hxsc", the value afterBindData sets for drafts generated
        // from records.
        return "hxsc".equals(this.getModel().getValue("datasource"));
    }
}
