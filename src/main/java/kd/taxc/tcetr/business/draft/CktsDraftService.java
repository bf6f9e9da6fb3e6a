/*
 * Builds the sub-entries of an export tax refund draft from write-off records, and offers queries
 * and helpers around that draft. The main path is initWfData. It loads write-off records and sorts
 * their lines into three groups, each keyed by the export declaration's billno and invoicecode. It
 * then fills mainData in a fixed order: outentry rows from export declarations, then
 * sim_vatinvoice rows, then special and electric VAT invoice rows. The outentry step fills glhMap
 * and exportqty, and both invoice steps read them, so this order must stay. A shared static
 * PatchNumberService supplies the association code for each outentry row, and getUnitQty rounds
 * quantities to each unit's precision.
 */
package kd.taxc.tcetr.business.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcetr.business.draft.task.CktsDraftAutoCalcTask;

/**
 * Holds no instance state apart from the static fields, so the static query helpers and the
 * instance methods can be mixed freely.
 */
public class CktsDraftService {
    /**
     * Within this class, only getTaxRateStr writes to this log, when parsing a tax rate fails.
     */
    public static final Log logger = LogFactory.getLog(CktsDraftService.class);
    /**
     * Draft entity read by query, querySbpc and queryOneByBillno.
     */
    private static final String entity = "tcetr_ckts_dgdj";
    private static final String MANUFACTUREENTITY = "tcetr_manufacturer_draft";
    private static final String TDM_EXPORT_DECLARATION = "tdm_export_declaration";
    private static final String SIM_VATINVOICE = "sim_vatinvoice";

    /**
     * Names of the three sub-entries that initWfData rebuilds on mainData: outentry rows,
     * sim_vatinvoice rows, and special or electric VAT invoice rows.
     */
    private static final String OUTENTRYENTITY = "outentryentity";
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DEALRATE = "dealrate";
    private static final String DOLLARRATE = "dollarrate";
    private static final String USD = "USD";
    private static final String TRADECURRENCY = "tradecurrency";
    private static final String EXPORTSELLAMOUNT = "exportsellamount";
    private static final String FOBPRICE = "fobprice";
    private static final String TRADEAMOUNT = "tradeamount";
    /**
     * Field names on the two invoice entries that hold the goodsglh of the linked outentry row.
     */
    private static final String ZZSGLH = "zzsglh";
    private static final String INVOICEGLH = "invoiceglh";

    /**
     * Shared by every instance; getOneGoodsGlh asks it for an association code by declare month,
     * batch and sequence.
     */
    private static PatchNumberService patchNumberService = new PatchNumberService();
    /**
     * 查询出口退税申报单
     * 根据组织、税款所属期、申报批次
     * @param orgId
     * @param month
     * @param batchno
     * @return
     */
    public static DynamicObjectCollection query(Long orgId, Date month, String batchno) {
        // Selects both the reference fields and their _id columns, so callers get the raw ids
        // without loading the referenced objects.
        String selectFields = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,ktse," +
                "ckfph,ckhwbgdh,dlckhwzmmh,ckrq,ckspdm,jldw,cksl,mylaj,curreny,sbspdm,tmsywlx,jhslhj,ckspmcs," +
                "glh,sbny,sbpc,remaks,declarestatus,sbbbillno,datatype,sbbid,exportbasedata,ytzzsse,datasource,creator_id,modifier_id," +
                "auditor_id,org_id,ckspdm_id,jldw_id,curreny_id,sbspdm_id,tmsywlx_id,exportbasedata_id";
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("sbny", "=", month);
        QFilter q3 = new QFilter("sbpc", "=", batchno);
        // All three filters must match; the result is one row per draft record.
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{q1, q2, q3});
    }

    public static String querySbpc(Long orgId, Date month){
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("sbny", "=", month);
        // Sorted by sbpc descending, so the first row carries the highest batch recorded for this
        // org and month.
        DynamicObjectCollection query = QueryServiceHelper.query(entity,"id,sbpc", new QFilter[]{q1, q2},"sbpc desc");
        // Returns null when the org has no draft for the month.
        return CollectionUtils.isEmpty(query)?null:query.get(0).getString("sbpc");
    }

    /**
     * 查询生产企业
     * @param declarenumber
     * @return
     */
    public static DynamicObjectCollection queryManufacture(String declarenumber) {
        // Matches manufacturer drafts whose sbbbillno equals the declaration number and selects
        // only their ids.
        QFilter q1 = new QFilter("sbbbillno", "=", declarenumber);
        return QueryServiceHelper.query(MANUFACTUREENTITY, "id", new QFilter[]{q1});
    }

    /**
     * 过滤符合条件的数据
     * @param orgId 查询条件
     * @param month 查询条件
     * @param batchno 查询条件
     * @param predicate 过滤条件
     * @return
     */
    public static DynamicObjectCollection draftFilter(Long orgId, Date month, String batchno,
                                                      Predicate<DynamicObject> predicate) {
        DynamicObjectCollection query = query(orgId, month, batchno);
        // Returns an empty collection rather than null when nothing matches, so callers can stream
        // the result directly.
        if(query == null || query.size() ==0){
            return new DynamicObjectCollection();
        }
        // The predicate runs in memory on the rows already fetched by query; it does not narrow
        // the database query.
        return query.stream().filter(s->predicate.test(s)).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    public DynamicObject queryOneByBillno(String billno){
        // Selects only the id, so the result serves to test whether a billno exists or to get its
        // key.
        return QueryServiceHelper.queryOne(entity,"id",new QFilter[]{new QFilter("billno","=",billno)});
    }

    /**
     * Keys the flattened invoice rows by invoice line id (items.id, aliased sinvoicedetailid); if
     * two rows share a line id, the later one replaces the earlier.
     */
    public Map<Long,DynamicObject> getInvoiceMap(Collection collection){
        DynamicObjectCollection invoiceList = getInvoiceList(collection);
        Map<Long,DynamicObject> rs = new HashMap<>();
        for(DynamicObject dyo:invoiceList){
            rs.put(dyo.getLong("sinvoicedetailid"),dyo);
        }
        return rs;
    }

    public DynamicObjectCollection getInvoiceList(Collection collection){
        String selectProps="invoiceno,issuetime,buyername,salertaxno,salername," +
                "items.id as sinvoicedetailid,items.goodsname as goodsname,items.goodscode as goodscode," +
                "items.specification as specification,items.unit as unit,items.num as num,items.unitprice as unitprice," +
                "items.amount as amount,items.taxrate as taxrate";
        // The collection holds invoice line ids; header fields are repeated on each row, one row
        // per matching line.
        return QueryServiceHelper.query("sim_vatinvoice", selectProps, new QFilter[]{new QFilter("items.id", "in", collection)});
    }

    public DynamicObject getExportDeclaration(Long pk){
        return BusinessDataServiceHelper.loadSingle(pk, TDM_EXPORT_DECLARATION);
    }

    public DynamicObject[] getExportDeclaration(List<Long> pk){
        // Loads all declarations in one batch; setOutEntryEntity maps the result by id, so the
        // order of the array does not matter.
        return BusinessDataServiceHelper.load(pk.toArray(), MetadataServiceHelper.getDataEntityType(TDM_EXPORT_DECLARATION));
    }


    public List<Long> getInvoiceTypeId(String... number){
        List<Long> result = new ArrayList<>();
        // Resolves invoice type numbers to ids; the method returns an empty list when none match.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("number", "in", number)});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            result =  Arrays.stream(dynamicObjects).map(s -> s.getLong("id")).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * Resolves the write-off unit in two steps. The write-off type's bill entry for export
     * declarations gives a field mapping id. That mapping's source column for target entry.unit is
     * then read. The "entryentity." prefix is removed, so "entryentity.secondunit" becomes
     * "secondunit". setOutEntryEntity compares this bare name with "tradeunit" and "secondunit",
     * and getTradeQty appends "qty" to it.
     */
    public String getHxdw(Object writeofftypeid){
        String selectProps = "writeoffbillentry.wfmapping as wfmapping";
        DynamicObject wfmapping = QueryServiceHelper.queryOne("msmod_writeofftype", selectProps, new QFilter[]{new QFilter("id", "=", writeofftypeid), new QFilter("writeoffbillentry.writeoffbilltype", "=", TDM_EXPORT_DECLARATION)});
        String selectProps2 = "colsmap.sourcebillcol as sourcebillcol";
        DynamicObject sbs = QueryServiceHelper.queryOne("sbs_billfieldmapping", selectProps2, new QFilter[]{new QFilter("id", "=", wfmapping.get("wfmapping")), new QFilter("colsmap.targetobjcol", "=", "entry.unit")});
        String sourcebillcol = sbs.getString("sourcebillcol");
        if(StringUtils.isNotBlank(sourcebillcol)){
            sourcebillcol = sourcebillcol.replace("entryentity.","");
        }
        return sourcebillcol;
    }
    /**
     * Returns mainData unchanged when there are no write-off ids. Otherwise it rebuilds the three
     * entries and reports progress 30 and 60 to the task between the steps.
     */
    public DynamicObject initWfData(CktsDraftAutoCalcTask task,List<Object> successPkIds,DynamicObject mainData){
        if(successPkIds == null || successPkIds.isEmpty()){
            return mainData;
        }
        // 查询核销记录
        DynamicObject[] wfRecords = BusinessDataServiceHelper.load(successPkIds.toArray(), MetadataServiceHelper.getDataEntityType("tcetr_updownwfrecord"));
        Map<String,String> hxdwMap = new HashMap<>();
        Map<Object,String> wfTypeIdHxdwMap = new HashMap<>();
        Map<String,List<DynamicObject>> exportGroup = new HashMap<>();
        Map<String,List<DynamicObject>> invoiceGroup = new HashMap<>();
        Map<String,List<DynamicObject>> specialGroup = new HashMap<>();
        for (DynamicObject dynamicObject : wfRecords) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            // The first export declaration line of a record defines its group key. A record
            // without one is skipped entirely, including its invoice lines.
            DynamicObject export = entry.stream().filter(o -> TDM_EXPORT_DECLARATION.equals(o.getString("billtype.number"))).findFirst().orElse(null);
            if(export == null){
                continue;
            }
            // Key is billno_invoicecode. Records that share a key merge into the same group lists.
            String unique = export.getString("billno")+"_"+export.getString("invoicecode");
            Object writeofftypeid = dynamicObject.get("writeofftypeid.id");
            // Caches the write-off unit per write-off type. A blank cached value triggers the
            // two-query lookup again.
            String hxdw = wfTypeIdHxdwMap.get(writeofftypeid);
            if(StringUtils.isBlank(hxdw)){
                hxdw = getHxdw(writeofftypeid);
            }
            wfTypeIdHxdwMap.put(writeofftypeid, hxdw);
            // If several records share a key, the unit of the last one processed is kept.
            hxdwMap.put(unique,hxdw);
            // Every line of the record, the export line included, is sorted by bill type into one
            // of three groups; lines of any other bill type are dropped.
            for (DynamicObject obj : entry) {
                if(TDM_EXPORT_DECLARATION.equals(obj.getString("billtype.number"))){
                    List<DynamicObject> list = exportGroup.computeIfAbsent(unique, o2 -> new ArrayList<>());
                    list.add(obj);
                }else if(SIM_VATINVOICE.equals(obj.getString("billtype.number"))){
                    List<DynamicObject> list = invoiceGroup.computeIfAbsent(unique, o2 -> new ArrayList<>());
                    list.add(obj);
                }else if("rim_inv_special".equals(obj.getString("billtype.number")) || "rim_inv_electric".equals(obj.getString("billtype.number"))){
                    List<DynamicObject> list = specialGroup.computeIfAbsent(unique, o2 -> new ArrayList<>());
                    list.add(obj);
                }
            }
        }
        // Filled by setOutEntryEntity with the first outentry row per key, then read by the two
        // invoice steps to link their rows.
        Map<String, DynamicObject> glhMap = new HashMap<>();
        setOutEntryEntity(mainData,exportGroup,hxdwMap, glhMap);

        task.feedbackProgress(30, null);

        setInvoiceEntity(mainData,invoiceGroup, glhMap);

        task.feedbackProgress(60, null);

        setZzsInvoiceEntry(mainData,specialGroup, glhMap);

        return mainData;
    }

    /**
     * Rebuilds outentry: one row for each declaration line whose itemno matches the key's
     * invoicecode part, with quantities converted according to the write-off unit.
     */
    private void setOutEntryEntity(DynamicObject mainData, Map<String, List<DynamicObject>> exportGroup, Map<String, String> hxdwMap, Map<String, DynamicObject> glhMap) {
        if(exportGroup == null || exportGroup.isEmpty()){
            return;
        }
        List<Long> billIds = new ArrayList<>();

        // Collects the distinct declaration ids per group, and all of them together, so the
        // declarations load in one batch.
        Map<String, Set<Long>> exportIdMap = new HashMap<>(exportGroup.size());
        for (Map.Entry<String, List<DynamicObject>> entry : exportGroup.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            Set<Long> exportIds = list.stream().map(o1 -> o1.getLong("billid")).collect(Collectors.toSet());
            exportIdMap.put(entry.getKey(), exportIds);
            billIds.addAll(exportIds);
        }

        DynamicObjectCollection outRows = mainData.getDynamicObjectCollection(OUTENTRYENTITY);
        // Existing outentry rows are discarded, so each run rebuilds the entry from scratch.
        outRows.clear();
        DynamicObject[] exportDeclarations = getExportDeclaration(billIds);
        Map<Long, DynamicObject> exportDeclarationMap = Arrays.stream(exportDeclarations).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        // Counts rows added across all groups; getOneGoodsGlh turns index 0 into association
        // sequence 1.
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> gEntry : exportGroup.entrySet()) {
            List<DynamicObject> wfRecords = gEntry.getValue();
            String unique = gEntry.getKey();
            Set<Long> exportIds = exportIdMap.get(unique);
            if(CollectionUtils.isEmpty(exportIds)){
                continue;
            }
            for (Long billid : exportIds) {
                DynamicObject exportDeclaration = exportDeclarationMap.get(billid);
                if (exportDeclaration == null) {
                    continue;
                }
                DynamicObjectCollection entryentity = exportDeclaration.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    // keyParts[1] is the invoicecode half of the key. Only declaration lines whose itemno
                    // equals it produce an outentry row.
                    String[] keyParts = unique.split("_");
                    if (keyParts[1].equals(entry.getString("itemno"))) {
                        // The returned map holds only the current index, so the lookup in
                        // setOutGoodsInfo always finds it.
                        Map<Integer, String> associationCode = getOneGoodsGlh(mainData, index);
                        DynamicObject out = outRows.addNew();
                        // 根据退税申报核销单成批核销类型的核销单位设置
                        String hxdw = hxdwMap.get(unique);
                        out.set("hxdw",hxdw );
                        setOutGoodsInfo(exportDeclaration, out, index, entry, associationCode,wfRecords);
                        // 关联存货与出口销售记录
                        glhMap.putIfAbsent(unique, out);

                        // By this point setOutGoodsInfo has set qty to the sum of the group's
                        // write-off quantities whenever the group is non-empty.
                        BigDecimal qty = out.getBigDecimal("qty");

                        // Scales the first legal unit quantity by the written-off share of the
                        // trade quantity. Example: qty 30, tradeqty 100 and firstunitqty 50 give
                        // 0.3 × 50 = 15, rounded per unit1. A zero tradeqty leaves exportqty at 0.
                        if("tradeunit".equals(hxdw)){
                            BigDecimal billqty = entry.getBigDecimal("tradeqty");
                            BigDecimal firstunitqty = entry.getBigDecimal("firstunitqty");
                            BigDecimal exportQty =BigDecimal.ZERO;
                            if(BigDecimal.ZERO.compareTo(billqty)!=0){
                                exportQty = qty.divide(billqty,10,RoundingMode.HALF_UP).multiply(firstunitqty);
                                exportQty=getUnitQty(exportQty,out.getDynamicObject("unit1"));
                            }
                            out.set("exportqty",exportQty );
                        }else if("secondunit".equals(hxdw)){
                            BigDecimal billqty = entry.getBigDecimal("secondunitqty");
                            BigDecimal firstunitqty = entry.getBigDecimal("firstunitqty");
                            BigDecimal exportQty =BigDecimal.ZERO;
                            if(BigDecimal.ZERO.compareTo(billqty)!=0){
                                exportQty = qty.divide(billqty,10,RoundingMode.HALF_UP).multiply(firstunitqty);
                                exportQty=getUnitQty(exportQty,out.getDynamicObject("unit1"));
                            }
                            out.set("exportqty",exportQty );
                        }
                        // 根据核销单位换算成交数量
                        out.set("tradeqty",getTradeQty(hxdw,qty,entry));
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the invoice entry with one row per distinct invoice line referenced by a group,
     * each filled from sim_vatinvoice and linked to the group's outentry row.
     */
    private void setInvoiceEntity(DynamicObject mainData, Map<String, List<DynamicObject>> invoiceGroup, Map<String, DynamicObject> glhMap) {
        if(invoiceGroup == null || invoiceGroup.isEmpty()){
            return;
        }
        List<Long> billIds = new ArrayList<>();
        for (List<DynamicObject> list : invoiceGroup.values()) {
            // billentryid on a write-off line is the invoice line id (items.id) queried below.
            Set<Long> billentryid = list.stream().map(o -> o.getLong("billentryid")).collect(Collectors.toSet());
            billIds.addAll(billentryid);
        }

        DynamicObjectCollection entryentity = mainData.getDynamicObjectCollection(INVOICEENTRYENTITY);
        entryentity.clear();
        String selectFields = "id,items.id as invoiceid,invoiceno,invoicecode,buyername,salertaxno,salername,issuetime as invoicedate,remark," +
                "items.goodsname as goodsname," +
                "items.unit as unit,items.num as num,items.unitprice as unitprice,items.taxrate as taxrate,items.amount as amount,items.specification as specification";
        DynamicObjectCollection resultList = QueryServiceHelper.query(SIM_VATINVOICE, selectFields, new QFilter[]{new QFilter("items.id", "in", billIds)});
        // Flattened query rows keyed by invoice line id, one row per line.
        Map<Long, DynamicObject> invoiceMap = resultList.stream().collect(Collectors.toMap(d -> d.getLong("invoiceid"), d -> d));
        for (Map.Entry<String, List<DynamicObject>> gEntry : invoiceGroup.entrySet()) {
            String unique = gEntry.getKey();
            List<DynamicObject> wfRecords = gEntry.getValue();
            // Several write-off lines on the same invoice line produce one row;
            // setOutInvoiceModelValue takes display values from the first of them.
            Map<Long, List<DynamicObject>> map = wfRecords.stream().collect(Collectors.groupingBy(o -> o.getLong("billentryid")));
            for (Map.Entry<Long, List<DynamicObject>> wfRecord : map.entrySet()) {
                long billentryid = wfRecord.getKey();
                DynamicObject vatinvoice = invoiceMap.get(billentryid);
                // Lines missing from sim_vatinvoice produce no row.
                if (vatinvoice == null) {
                    continue;
                }
                DynamicObject invoice = entryentity.addNew();
                setOutInvoiceModelValue(invoice, vatinvoice,wfRecord.getValue());

                // 将开票明细链接到出库明细
                DynamicObject outEntry = glhMap.get(unique);
                if (outEntry != null) {
                    // When the key has no outentry row, invoiceglh stays unset.
                    invoice.set(INVOICEGLH, outEntry.get("goodsglh"));
                }
            }
        }

    }

    /**
     * Rebuilds the VAT invoice entry. For each row linked to an outentry row, it derives the
     * purchase quantity jhsl as a share of exportqty, then places the rounding remainder. It then
     * refreshes ytzzsse.
     */
    private void setZzsInvoiceEntry(DynamicObject mainData, Map<String, List<DynamicObject>> specialGroup, Map<String, DynamicObject> glhMap){
        if(specialGroup == null || specialGroup.isEmpty()){
            return;
        }
        List<Long> billIds = new ArrayList<>();
        for (List<DynamicObject> list : specialGroup.values()) {
            Set<Long> billentryid = list.stream().map(o -> o.getLong("billentryid")).collect(Collectors.toSet());
            billIds.addAll(billentryid);
        }
        DynamicObjectCollection entryentity = mainData.getDynamicObjectCollection(ENTRYENTITY);
        entryentity.clear();
        String selectFields = "id,items.id as invoiceid,invoice_no as invoiceno,effective_tax_amount,"
                + "buyer_name as buyername,saler_tax_no as salertaxno,saler_name as salername,invoice_date as issuetime,remark,"
                + "items.goods_name as goodsname,"
                + "items.unit as unit,items.num as num,items.unit_price as unitprice,items.tax_rate as taxrate,"
                + "items.detail_amount as amount,items.spec_model as specification";
        // Only the special invoice query adds invoicecode. setZzsInvoiceModelValue checks whether
        // a row's type has that property to choose the jhpzh format.
        DynamicObjectCollection resultList = QueryServiceHelper.query("rim_inv_special", selectFields + ", invoice_code as invoicecode",
                new QFilter[]{new QFilter("items.id", "in", billIds)});
        DynamicObjectCollection electricList = QueryServiceHelper.query("rim_inv_electric", selectFields,
                new QFilter[]{new QFilter("items.id", "in", billIds)});
        resultList.addAll(electricList);
        // Special and electric rows are merged and keyed by line id, so they are handled alike
        // below.
        Map<Long, DynamicObject> invoiceMap = resultList.stream().collect(Collectors.toMap(d -> d.getLong("invoiceid"), d -> d));
        for (Map.Entry<String, List<DynamicObject>> gEntry : specialGroup.entrySet()) {
            String unique = gEntry.getKey();
            // Per-group state for the remainder: the row with the largest jhsl, that value, and
            // what remains of exportqty after each row.
            DynamicObject maxJhslRow = null;
            BigDecimal maxJhsl = BigDecimal.ZERO;
            BigDecimal diff = null;

            List<DynamicObject> wfRecords = gEntry.getValue();
            Map<Long, List<DynamicObject>> map = wfRecords.stream().collect(Collectors.groupingBy(o -> o.getLong("billentryid")));
            for (Map.Entry<Long, List<DynamicObject>> wfRecord : map.entrySet()) {
                long billentryid = wfRecord.getKey();
                DynamicObject vatinvoice = invoiceMap.get(billentryid);
                if (vatinvoice == null) {
                    continue;
                }
                DynamicObject zzsInv = entryentity.addNew();
                setZzsInvoiceModelValue(zzsInv, vatinvoice,wfRecord.getValue());

                // 将开票明细链接到出库明细
                DynamicObject outEntry = glhMap.get(unique);
                if (outEntry == null) {
                    // A row without a linked outentry row keeps the values already copied, but
                    // gets no jhsl and takes no part in the remainder.
                    continue;
                }
                String goodsglh = outEntry.getString("goodsglh");
                zzsInv.set(ZZSGLH, goodsglh);

                // 出口明细中的出口数量
                BigDecimal exportqty = outEntry.getBigDecimal("exportqty");
                // 第一次遍历
                if (diff == null) {
                    diff = exportqty;
                }
                // 开票明细中的开票数量
                BigDecimal invoiceqty = zzsInv.getBigDecimal("invoiceqty");
                // 核销记录中的开票数量汇总
                BigDecimal qty = wfRecords.stream().map(wf -> wf.getBigDecimal("qty"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal jhsl = BigDecimal.ZERO;
                // Must run before the jhsl step, because it sets jhjldw, which the rounding below
                // reads. It also derives backamount from jsje.
                zzsGlhChangeCalc(zzsInv, outEntry);
                // 进货数量 = 开票数量 / 核销数量汇总 * 出口数量
                if(BigDecimal.ZERO.compareTo(qty)!=0){
                    // Example: invoiceqty 40, group total 100 and exportqty 25 give 0.4 × 25 = 10,
                    // rounded per jhjldw. A zero total leaves jhsl at 0.
                    jhsl = invoiceqty.divide(qty, 10, RoundingMode.HALF_UP).multiply(exportqty);
                    jhsl=getUnitQty(jhsl,zzsInv.getDynamicObject("jhjldw"));
                }

                diff = diff.subtract(jhsl);

                // Strict comparison keeps the first of several equal maxima.
                if (maxJhsl.compareTo(jhsl) < 0) {
                    maxJhsl = jhsl;
                    maxJhslRow = zzsInv;
                }

                zzsInv.set("jhsl", jhsl);
            }

            if (maxJhslRow != null && diff != null) {
                // The rounding remainder goes to the row with the largest jhsl, so the jhsl values
                // in this group add up to exportqty (3 and 6 become 3 and 7). If every jhsl is
                // zero, maxJhslRow stays null and nothing is adjusted.
                maxJhslRow.set("jhsl", maxJhsl.add(diff));
            }
        }

        // 更新“已退税额合计”字段
        updateYtzzsse(mainData);
    }

    /**
     * Fills an outentry row from a declaration line. The trade quantity and the amount default to
     * the line's tradeqty and mylaj. When write-off lines exist, qty, exportqty and tradeqty
     * become the sum of their qty, fobprice becomes the sum of their ftje, and goodsitemno comes
     * from the first line's invoicecode.
     */
    private void setOutGoodsInfo(DynamicObject exportDeclaration, DynamicObject outEntryData, int index,
                                 DynamicObject object, Map<Integer, String> associationCode, List<DynamicObject> wfRecord) {
        String itemno = object.getString("itemno");
        outEntryData.set(FOBPRICE, object.get("mylaj"));
        outEntryData.set("tradeqty", object.get("tradeqty"));
        if(wfRecord!=null && !wfRecord.isEmpty()){
            itemno = wfRecord.get(0).getString("invoicecode");
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal ftje = BigDecimal.ZERO;
            for(DynamicObject obj:wfRecord){
                qty = qty.add(obj.getBigDecimal("qty"));
                ftje = ftje.add(obj.getBigDecimal("ftje"));
            }
            outEntryData.set("qty", qty);
            outEntryData.set(FOBPRICE, ftje);
            outEntryData.set("exportqty", qty);
            outEntryData.set("tradeqty", qty);
        }
        // 退税申报货物基本信息回写
        outEntryData.set("goodsid", object.getLong("id"));
        outEntryData.set("goodsitemno", itemno);
        outEntryData.set("hscode", object.get("hscode"));
        outEntryData.set("tradeunit", object.get("tradeunit"));
        outEntryData.set("tradeprice", object.get("tradeprice"));
        outEntryData.set("tradecurrency", object.get("tradecurrency"));
        outEntryData.set("tradeamount", object.get("tradeamount"));
        outEntryData.set("dcountry", object.get("dcountry"));

        // Must follow the tradecurrency copy above, because getDollarrate reads that field from
        // the row.
        outEntryData.set(DOLLARRATE, getDollarrate(outEntryData));
        // Uses whatever dealrate the row holds; this method does not set dealrate.
        BigDecimal exportsellamount = outEntryData.getBigDecimal(TRADEAMOUNT).multiply(outEntryData.getBigDecimal(DEALRATE));
        outEntryData.set(EXPORTSELLAMOUNT, exportsellamount);

        outEntryData.set("goodsglh", associationCode.get(index));
        // 根据导出数据进行回写货物基本信息
        // 单据编号、项号、出口日期、第一法定单位
        outEntryData.set("exportbasedata1", exportDeclaration);
        String exportBillno = exportDeclaration.getString("billno");
        // Built as declaration billno, a literal "0", then the item number; billno "X1" with item
        // "5" gives "X105".
        outEntryData.set("goodsecdnum", exportBillno + "0" + itemno);
        outEntryData.set("ckrq1", exportDeclaration.getDate("exportdate"));
        outEntryData.set("unit1", object.get("firstunit"));
    }

    /**
     * Fills a sim_vatinvoice row. With write-off lines, date, buyer and goods name come from the
     * first of them and the tax rate is normalized by getTaxRateStr. Without them, these come from
     * the invoice and the raw taxrate string is kept.
     */
    private void setOutInvoiceModelValue( DynamicObject model, DynamicObject object, List<DynamicObject> wfRecords) {
        // 零税率等特殊取值
        String taxrateStr = object.getString("taxrate");

        // 若存在核销记录且为比例核销模式：开票号码、开票日期、货物名称、销方名称同核销记录上原始核销金额/核销原币金额
        if (wfRecords!=null&&!wfRecords.isEmpty()) {
            // 为保持发票核销记录与此处显示一致，取第一条
            DynamicObject wfRecord = wfRecords.get(0);
            taxrateStr = getTaxRateStr(object.get("taxrate"));
            model.set("sissuetime", wfRecord.getDate("billdate"));
            model.set("sbuyername", wfRecord.getString("trade"));
            model.set("goodsname", wfRecord.getString("goodsname"));
        }else{
            model.set("sissuetime", object.getDate("issuetime"));
            model.set("sbuyername", object.getString("buyername"));
            model.set("goodsname", object.getString("goodsname"));
        }
        model.set("sinvoiceno", object.getString("invoiceno"));
        model.set("sinvoicedetailid", object.getLong("invoiceid"));
        model.set("specification", object.getString("specification"));

        model.set("unit", object.getString("unit"));
        model.set("num", object.getBigDecimal("num"));
        model.set("unitprice", object.getBigDecimal("unitprice"));
        model.set("amount", object.getBigDecimal("amount"));

        model.set("invoicetaxrate", taxrateStr);
    }

    /**
     * With write-off lines, invoiceqty and jsje are the sums of their qty and ftje, and the tax
     * rate is normalized. Without them, jhsl takes the invoice num and jsje takes the amount.
     */
    private void setZzsInvoiceModelValue(DynamicObject zzsInv, DynamicObject object, List<DynamicObject> wfRecords) {
        // 零税率等特殊取值
        String taxrateStr = object.getString("taxrate");
        // 若存在核销记录且为比例核销模式：开票号码、开票日期、货物名称、销方名称同核销记录上原始核销金额/核销原币金额
        // 若不存在核销记录或为无核销模式：开票号码、开票日期、货物名称、销方名称同当前开票记录
        if (wfRecords!=null&&!wfRecords.isEmpty()) {
            taxrateStr = getTaxRateStr(object.get("taxrate"));
            zzsInv.set("invoiceqty", wfRecords.stream().map(o->o.getBigDecimal("qty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            zzsInv.set("jsje", wfRecords.stream().map(o->o.getBigDecimal("ftje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
        }else{
            zzsInv.set("jhsl", object.getBigDecimal("num"));
            zzsInv.set("jsje", object.getBigDecimal("amount"));
        }

        // Takes the default value declared on the pzzl combo field of the row's own type.
        zzsInv.set("pzzl", ((ComboProp) zzsInv.getDynamicObjectType().getProperty("pzzl")).getDefValue());
        String jhpzh;
        if (object.getDynamicObjectType().getProperties().containsKey("invoicecode")) {
            // 从增值税专票直接查询即可
            jhpzh = object.getString("invoicecode") + object.getString("invoiceno");
        } else {
            // 电子数电当前无法查询出发票代码，故默认使用发票号码
            jhpzh = object.getString("invoiceno");
        }
        zzsInv.set("jhpzh", jhpzh);
        zzsInv.set("sinvoicedetailid2", object.getLong("invoiceid"));

        // The seller's tax number and name go into the ghf fields.
        zzsInv.set("ghfnsrsbh", object.getString("salertaxno"));
        zzsInv.set("ghfmc", object.getString("salername"));
        zzsInv.set("kprq", object.getDate("issuetime"));
        zzsInv.set("spmc", object.getString("goodsname"));
        zzsInv.set("invoiceunit", object.getString("unit"));
        zzsInv.set("zzsunit", object.getString("unit"));
        zzsInv.set("zzstaxrate", taxrateStr);
    }

    /**
     * Copies taxrate and edrate from the outentry row's hscode, or zero when hscode is missing.
     * backamount is jsje × edrate / 100, rounded half-up to 2 places; jsje 1000 with edrate 13
     * gives 130.00. jhjldw takes the outentry row's unit1.
     */
    private void zzsGlhChangeCalc(DynamicObject entry,DynamicObject object){
        if(object!=null){
            BigDecimal taxrate = Optional.ofNullable(object.getDynamicObject("hscode")).map(s->s.getBigDecimal("taxrate")).orElse(BigDecimal.ZERO);
            BigDecimal edrate = Optional.ofNullable(object.getDynamicObject("hscode")).map(s->s.getBigDecimal("edrate")).orElse(BigDecimal.ZERO);
            entry.set("taxrateprop",taxrate );
            entry.set("edrateprop",edrate );
            entry.set("backamount",entry.getBigDecimal("jsje").multiply(edrate).divide(new BigDecimal("100"), 2,RoundingMode.HALF_UP));
            entry.set("jhjldw",object.get("unit1"));
        }else{
            entry.set("taxrateprop",BigDecimal.ZERO );
            entry.set("edrateprop",BigDecimal.ZERO );
            entry.set("backamount",BigDecimal.ZERO );
            entry.set("jhjldw",null );
        }
    }

    /**
     * For a write-off unit other than tradeunit, reads the line field named unit + "qty" and
     * scales the trade quantity by it. Example: "secondunit" with qty 4, secondunitqty 8 and
     * tradeqty 200 gives 100, rounded per tradeunit. A zero base gives 0. For tradeunit, qty is
     * returned unchanged.
     */
    private BigDecimal getTradeQty(String hxdw,BigDecimal qty,DynamicObject entry){
        if(!"tradeunit".equals(hxdw)){
            BigDecimal billqty = entry.getBigDecimal(hxdw+"qty");
            BigDecimal tradeqty = entry.getBigDecimal("tradeqty");
            BigDecimal tradeQtyByUnit =BigDecimal.ZERO;
            if(BigDecimal.ZERO.compareTo(billqty)!=0){
                tradeQtyByUnit=qty.divide(billqty,10,RoundingMode.HALF_UP).multiply(tradeqty);
                tradeQtyByUnit=getUnitQty(tradeQtyByUnit,entry.getDynamicObject("tradeunit"));
            }
            return tradeQtyByUnit;
        }else{
            return qty;
        }
    }

    /**
     * Returns the row's dealrate only when its trade currency number is USD. A missing currency or
     * any other currency gives zero.
     */
    private BigDecimal getDollarrate(DynamicObject rowEntity){
        String number = Optional.ofNullable(rowEntity.getDynamicObject(TRADECURRENCY)).map(s->s.getString("number")).orElse("");
        if(USD.equals(number)){
            return rowEntity.getBigDecimal(DEALRATE);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 根据申报年月、申报批次、申报序号依次获取货物归集号
     * @param data 子单据
     * @param index 序号
     * @return 货物归集号
     */
    private Map<Integer, String> getOneGoodsGlh(DynamicObject data, int index) {
        Date sbny = data.getDate("sbny");
        String sbpc = data.getString("sbpc");
        // Sequence numbers start at 1 while index starts at 0.
        String oneAssociationCode = patchNumberService.getOneAssociationCode(sbny,sbpc, index + 1);
        Map<Integer,String> rs= new HashMap<>();
        rs.put(index,oneAssociationCode);
        return rs;
    }

    public DynamicObjectCollection queryRunningSchTaskByJobId(String jobId) {
        String entityName = "sch_task";
        String selectProps = "id";
        // Only tasks whose status is BEGIN count as running.
        QFilter[] qFilters = {new QFilter("job", "=", jobId), new QFilter("status", "=", "BEGIN")};
        String orderBy = "dispatchtime desc";
        // Newest dispatch first, limited to one row, so the result is empty or holds the latest
        // running task.
        return QueryServiceHelper.query(entityName, selectProps, qFilters, orderBy, 1);
    }

    /**
     * Wraps a realtime job in a form that shows the job name as caption, may run in the
     * background, and uses clickClassName. The close callback is attached only when one is given.
     */
    public JobFormInfo createJobFormInfo(String appId, String jobName, String jobId, String taskClassName, String clickClassName,Map<String,Object> customParam,CloseCallBack closeCallBack) {
        JobInfo jobInfo = createJobInfo(appId, jobName, jobId, taskClassName,customParam);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobInfo.getName());
        if (null != closeCallBack) {
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }

    public JobInfo createJobInfo(String appId, String jobName, String jobId, String taskClassName,Map<String,Object> customParam) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        // REALTIME marks the job to be dispatched now rather than on a schedule.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(jobName);
        jobInfo.setId(jobId);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(customParam);
        return jobInfo;
    }

    private void updateYtzzsse(DynamicObject mainData) {
        DynamicObjectCollection entryEntity = mainData.getDynamicObjectCollection(ENTRYENTITY);
        // Sums backamount over every VAT invoice row, including rows without a linked outentry
        // row; an empty entry gives zero.
        BigDecimal ytzzsse = entryEntity.stream().map(entry -> entry.getBigDecimal("backamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        mainData.set("ytzzsse", ytzzsse);
    }

    /**
     * Turns a String or BigDecimal rate into text rounded half-up to 2 places; "13" gives "13.00"
     * and 0.005 gives "0.01". "0.00" collapses to "0". Any other type, null or an empty string
     * yields "0", as does a parse error, which is logged.
     */
    public String getTaxRateStr(Object taxrate) {
        String taxrateStr = "0";
        try {
            if (taxrate instanceof String && StringUtil.isNotEmpty(taxrate.toString()))
                taxrateStr = new BigDecimal(taxrate.toString()).setScale(2, RoundingMode.HALF_UP).toString();
            if (taxrate instanceof BigDecimal)
                taxrateStr = ((BigDecimal)taxrate).setScale(2, RoundingMode.HALF_UP).toString();
            taxrateStr = "0.00".equals(taxrateStr) ? "0" : taxrateStr;
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return taxrateStr;
    }

    /**
     * Rounds to the unit's precision. precisionaccount 2 truncates, 3 rounds up, and any other
     * value rounds half-up, so 2.341 at precision 2 gives 2.34, 2.35 and 2.34 respectively.
     * Without a unit, the value is rounded half-up to 10 places.
     */
    public BigDecimal getUnitQty(BigDecimal baseQuantity,DynamicObject unit){
        BigDecimal unitQty;
        if(unit !=null){
            int precisionaccount= unit.getInt("precisionaccount");
            int precision = unit.getInt("precision");
            if(precisionaccount==2){
                unitQty=baseQuantity.setScale(precision, RoundingMode.DOWN);
            }else if(precisionaccount ==3){
                unitQty=baseQuantity.setScale(precision, RoundingMode.UP);
            }else{
                unitQty=baseQuantity.setScale(precision, RoundingMode.HALF_UP);
            }
        }else{
            unitQty=baseQuantity.setScale(10, RoundingMode.HALF_UP);
        }
        return unitQty;
    }
}
