/*
 * Fills and maintains a draft form that pairs export declaration lines (outentryentity) with
 * invoice lines (invoiceentryentity). When write-off records from tcetr_wfrecord_scqy are passed
 * in, or are linked to a saved draft, both grids are rebuilt from those records, with export rows
 * first and then invoice rows. Otherwise the user picks a declaration, the export rows are copied
 * from it, and invoice rows come from a modal invoice list. Edits to the deal rate, dollar rate or
 * linked goods number recompute dependent amounts and rates on the affected rows. The page-cache
 * key "alreadyinitflag" records whether the user has changed anything since binding, and
 * beforeClosed reads it to decide whether to clear the model's changed state.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import com.google.common.collect.Lists;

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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.functionalinterfaceext.ThreeConsumer;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcetr.business.draft.CktsDraftService;

/**
 * 制造业转换修改
 */
public class ManufactureDraftFormPlugin extends AbstractBillPlugIn implements AfterF7SelectListener,
		BeforeF7SelectListener {

	/**
	 * Currency number compared against each row's tradecurrency "number" to decide whether the
	 * deal rate is itself the dollar rate.
	 */
	private final static String USD = "USD";

	/**
	 * 成交汇率
	 */
	private final static String DEALRATE = "dealrate";
	/**
	 * 成交货币
	 */
	private final static String TRADECURRENCY = "tradecurrency";
	/**
	 * 单据成交金额
	 */
	private final static String TRADEAMOUNT = "tradeamount";
	/**
	 * 单据组件添加行
	 */
	private final static String INVOICE_ADD_ROW = "invoiceaddrow";
	/**
	 * 调用的表单ID
	 */
	private final static String TCETR_INVOICE_LIST = "tcetr_invoice_list";
	/**
	 * 单据实体
	 */
	private final static String INVOICEENTRYENTITY = "invoiceentryentity";
	/**
	 * 返回的类型标识
	 */
	private final static String OUT_INVOICE = "out_invoice";
	/**
	 * 报关单明细实体标识
	 */
	private final static String OUTENTRYENTITY = "outentryentity";
	/**
	 * 美元汇率
	 */
	private final static String DOLLARRATE = "dollarrate";
	/**
	 * 出口销售金额
	 */
	private final static String EXPORTSELLAMOUNT = "exportsellamount";
	/**
	 * 报关单出口美元金额
	 */
	private final static String EXPORTDOLLAR = "exportdollar";
	/**
	 * Single shared stateless helper used for declaration loading, invoice lookup, write-off unit
	 * lookup and unit conversion; it is static, so every form instance uses the same object.
	 */
	private static CktsDraftService cktsDraftService = new CktsDraftService();



	/**
	 * Registers this plugin for both declaration pickers: the header one (exportbasedata) and the
	 * entry-row one (exportbasedata1), so both get the same org and status filter and the same
	 * post-selection reset.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit exportbasedata = this.getControl("exportbasedata");
		BasedataEdit exportbasedata1 = this.getControl("exportbasedata1");
		exportbasedata.addBeforeF7SelectListener(this);
		exportbasedata.addAfterF7SelectListener(this);
		exportbasedata1.addBeforeF7SelectListener(this);
		exportbasedata1.addAfterF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 验证是否已经授权，维护状态判断
		Object source = this.getView().getFormShowParameter().getCustomParam("source");
		// Drafts opened with the custom param source = "createdraft" skip the org licence check;
		// every other way of opening runs it before data is bound.
		if (!"createdraft".equals(source)) {
			LicenseCheckServiceHelper.checkOrgAuth(this.getModel(), this.getView());
		}
	}

	/*
	 * 创建新转换草稿赋初值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 取上期月份
		this.getModel().setValue("taxperiod", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
		// In ADDNEW status getWfRecordIds reads the wfRecordId custom param, so this decides from
		// the launch parameters alone.
		List<Object> wfRecordIds = getWfRecordIds();
		if (wfRecordIds != null && !wfRecordIds.isEmpty()) {
			// The data source is "hxsc" when workflow records are passed or linked, otherwise
			// "sdxz". getWfRecordIds depends on this value for saved drafts.
			this.getModel().setValue("datasource", "hxsc");
		} else {
			this.getModel().setValue("datasource", "sdxz");
		}
	}

	/**
	 * Picks one of two fill paths: with linked write-off records, org, row add/delete and the
	 * manual declaration fields are locked or hidden and the grids are rebuilt from the records;
	 * without them, rows already on the saved draft are refreshed from the chosen declaration.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		List<Object> wfRecordIds = getWfRecordIds();
		if (wfRecordIds != null && !wfRecordIds.isEmpty()) {
			this.getView().setEnable(Boolean.FALSE, "org", "invoiceaddrow", "invoicedelrow");
			this.getView().setVisible(Boolean.FALSE, "exportbasedata", "exportdate", "dlckhwzmmh", "exportinfo");
			initWfData(wfRecordIds);
		} else {
			updateEntityDataByExport();
		}
		// Only an existing draft (not ADDNEW) gets the flag set to "1", which beforeClosed uses to
		// ignore changes caused by this binding.
		String initflag = this.getPageCache().get("alreadyinitflag");
		if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && !"1".equals(initflag)) {
			this.getPageCache().put("alreadyinitflag", "1");
		}

	}

	/**
	 * When the flag is still "1", no property change has happened since binding
	 * (beforePropertyChanged resets it to "0"), so the model is marked unchanged before closing.
	 */
	public void beforeClosed(BeforeClosedEvent e) {

		String initflag = this.getPageCache().get("alreadyinitflag");
		if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && "1".equals(initflag)) {
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * 修改草稿-通过报关单初始化明细
	 */
	private void updateEntityDataByExport() {
		// Does nothing for drafts with no declaration chosen; the invoice rows are then left as
		// stored.
		DynamicObject exportObject = (DynamicObject) this.getModel().getValue("exportbasedata");
		if (null == exportObject) {
			return;
		}
		setExportDetail(exportObject);
		setExportInvoiceDetail();
		// Rebuilds the goods-number dropdown on invoice rows from the goodsecdnum values of the
		// refreshed export rows.
		setEntityBGDH(this.getModel().getEntryEntity(OUTENTRYENTITY).stream()
				.map(s -> s.getString("goodsecdnum")).collect(Collectors.toList()));
	}

	/**
	 * Returns the linked write-off record ids: the launch param list for a new unsaved draft,
	 * records whose draftid is this draft and iscreatedraft = "1" for a saved draft with
	 * datasource "hxsc", or null otherwise. Callers treat null and empty the same.
	 */
	private List<Object> getWfRecordIds() {
		// 新单未保存
		if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			return (List<Object>) customParams.get("wfRecordId");
		}
		if (isCreateFromWf()) {
			Object id = this.getModel().getValue("id");
			DynamicObjectCollection query = QueryServiceHelper.query("tcetr_wfrecord_scqy", "draftid,id",
					new QFilter[] { new QFilter("draftid", "=", id).and("iscreatedraft", "=", "1") });
			return query.stream().map(a -> a.get("id")).collect(Collectors.toList());
		}

		// Null here means a saved draft created manually ("sdxz"), so no write-off path is taken.
		return null;
	}

	private boolean isCreateFromWf() {
		return "hxsc".equals(this.getModel().getValue("datasource"));
	}

	/**
	 * Loads the write-off records, sets the org from the first one, then groups each record's
	 * entry lines by a key taken from that record's first export declaration line. Records without
	 * such a line contribute nothing.
	 */
	private void initWfData(List<Object> wfRecordIds) {
		if (wfRecordIds != null && !wfRecordIds.isEmpty()) {
			DynamicObject[] wfRecords = BusinessDataServiceHelper.load(wfRecordIds.toArray(),
					MetadataServiceHelper.getDataEntityType("tcetr_wfrecord_scqy"));
			// Org is taken only from the first record; a non-positive id leaves the org field
			// unchanged.
			long orgId = wfRecords[0].getLong("taxorg.id");
			if (orgId > 0) {
				this.getModel().setValue("org", orgId);
			}
			Map<String, List<DynamicObject>> exportGroup = new HashMap();
			Map<String, List<DynamicObject>> invoiceGroup = new HashMap();
			Map<String, String> hxdwMap = new HashMap<>();
			for (DynamicObject dynamicObject : wfRecords) {
				DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
				// Only the first declaration line of a record builds the group key, and all of
				// that record's lines, declaration and invoice, join that group.
				DynamicObject export = entry.stream()
						.filter(o -> "tdm_export_declaration".equals(o.getString("billtype.number"))).findFirst()
						.orElse(null);
				if (export != null) {
					// 产品条目+批次
					String groupKey = export.getString("billno") + "_" + export.getString("invoicecode");
					// Write-off unit per group; when several records share a key, the last record
					// processed sets it.
					hxdwMap.put(groupKey, cktsDraftService.getHxdw(dynamicObject.get("writeofftypeid.id")));
					for (DynamicObject obj : entry) {
						if ("tdm_export_declaration".equals(obj.getString("billtype.number"))) {
							// Lines with other bill types are neither export nor invoice lines and
							// are ignored.
							exportGroup.computeIfAbsent(groupKey, o -> new ArrayList<>()).add(obj);
						} else if ("sim_vatinvoice".equals(obj.getString("billtype.number"))) {
							invoiceGroup.computeIfAbsent(groupKey, o -> new ArrayList<>()).add(obj);
						}
					}
				}
			}
			// Export rows must be built before invoice rows, which link to them through the goods
			// number built from the same billno and invoicecode.
			setExportDetail(exportGroup, invoiceGroup, hxdwMap);
			setExportInvoiceDetail(invoiceGroup);
		}
	}

	/**
	 * 根据核销记录设置关联发票明细
	 * 
	 * @param invoiceGroup 按报关单分组的发票核销明细
	 */
	private void setExportInvoiceDetail(Map<String, List<DynamicObject>> invoiceGroup) {
		if (invoiceGroup != null && !invoiceGroup.isEmpty()) {
			// Flattens all groups into one list of invoice item ids so a single query on
			// sim_vatinvoice fetches every item.
			List<Long> billEntryIds = invoiceGroup.values().stream().map(a -> a.stream()).reduce(Stream::concat)
					.orElseGet(Stream::empty).map(o -> o.getLong("billentryid")).collect(Collectors.toList());
			String selectFields = "id,items.id as invoiceid,invoiceno,invoicecode,buyername,salertaxno,salername,"
					+ "issuetime as invoicedate,remark," + "items.goodsname as goodsname,items.unit as unit,"
					+ "items.num as num,items.unitprice as unitprice," + "items.taxrate as taxrate,"
					+ "items.amount as amount,items.specification as specification";
			DynamicObjectCollection resultList = QueryServiceHelper.query("sim_vatinvoice", selectFields,
					new QFilter[] { new QFilter("items.id", "in", billEntryIds) });

			// Keyed by invoice item id for lookup per write-off line; Collectors.toMap throws
			// IllegalStateException if the query returns the same item id twice.
			Map<Long, DynamicObject> invoiceMap = resultList.stream()
					.collect(Collectors.toMap(d -> d.getLong("invoiceid"), d -> d));

			// Between beginInit and endInit the setValue calls fill rows without firing property
			// change handlers; the grid is then refreshed once at the end.
			this.getModel().beginInit();
			this.getModel().deleteEntryData(INVOICEENTRYENTITY);
			// Row index advances only when a row is created, so skipped lines do not leave gaps.
			int index = 0;
			for (Map.Entry<String, List<DynamicObject>> gEntry : invoiceGroup.entrySet()) {
				List<DynamicObject> invoiceDetails = gEntry.getValue();
				for (DynamicObject invoiceDetail : invoiceDetails) {
					// Looks up the declaration line of the write-off record this invoice line
					// belongs to, to get the refund rate and goods number.
					DynamicObject exportWfDetail = getWfRecordExportDetail(invoiceDetail);
					long billEntryId = invoiceDetail.getLong("billentryid");
					DynamicObject object = invoiceMap.get(billEntryId);
					// Write-off lines whose invoice item is not returned by the query produce no
					// row.
					if (object == null) {
						continue;
					}
					IDataModel model = this.getModel();
					model.createNewEntryRow(INVOICEENTRYENTITY);
					model.setValue("sissuetime", object.getDate("invoicedate"), index);
					model.setValue("sinvoiceno", object.getString("invoiceno"), index);
					model.setValue("sbuyername", object.getString("buyername"), index);
					model.setValue("goodsname", object.getString("goodsname"), index);
					model.setValue("sinvoicedetailid", object.getLong("invoiceid"), index);
					model.setValue("specification", object.getString("specification"), index);
					model.setValue("unit", object.getString("unit"), index);
					model.setValue("unitprice", object.getBigDecimal("unitprice"), index);
					// Quantity, amount and tax rate come from the write-off line (its allocated
					// share), not from the invoice item itself.
					model.setValue("num", invoiceDetail.getBigDecimal("qty"), index);
					model.setValue("amount", invoiceDetail.getBigDecimal("ftje"), index);
					model.setValue("invoicetaxrate",invoiceDetail.getString("taxrate"),index);
					// 征税率
					BigDecimal taxrate = invoiceDetail.getBigDecimal("taxrate");
					model.setValue("taxrateprop", taxrate, index);
					// With no declaration line found, the refund rate stays zero, so mdtse is zero
					// and mzhdkse equals the full amount times the tax rate.
					BigDecimal tsl = BigDecimal.ZERO;
					if (exportWfDetail != null) {
						tsl = exportWfDetail.getBigDecimal("taxrate");
						model.setValue("edrateprop", tsl, index);
						// Same billno + "0" + code format as goodsecdnum on the export rows, so
						// the dropdown value matches an export row.
						model.setValue("exportgoodsno",
								exportWfDetail.getString("billno") + "0" + exportWfDetail.getString("invoicecode"),
								index);
					}
					// Example: ftje 1000, tax rate 0.13 and refund rate 0.09 give mzhdkse 1000 ×
					// 0.04 = 40 and mdtse 1000 × 0.09 = 90.
					BigDecimal mzhdkse = invoiceDetail.getBigDecimal("ftje").multiply(taxrate.subtract(tsl));
					model.setValue("mzhdkse", mzhdkse, index);
					BigDecimal mdtse = invoiceDetail.getBigDecimal("ftje").multiply(tsl);
					model.setValue("mdtse", mdtse, index);
					index++;
				}
			}
			this.getModel().endInit();
			this.getView().getModel().updateCache();
			// updateCache plus updateView pushes the rows written during init to the client grid.
			this.getView().updateView(INVOICEENTRYENTITY);
		}
	}

	/**
	 * 根据核销记录设置报关单明细
	 * 
	 * @param exportGroup 按报关单分组的报关单核销明细
	 * @param invoiceGroup 按报关单分组的发票核销明细
	 * @param hxdwMap 各分组的核销单位
	 */
	private void setExportDetail(Map<String, List<DynamicObject>> exportGroup,
			Map<String, List<DynamicObject>> invoiceGroup, Map<String, String> hxdwMap) {
		// Rebuilds the export grid: for each group, loads the declarations by the billid of its
		// write-off lines and adds one row per declaration entry whose itemno equals the group's
		// code part.
		if (exportGroup != null && !exportGroup.isEmpty()) {
			this.getModel().beginInit();
			this.getModel().deleteEntryData(OUTENTRYENTITY);
			IDataModel model = this.getModel();
			int index = 0;
			for (Map.Entry<String, List<DynamicObject>> gEntry : exportGroup.entrySet()) {
				List<DynamicObject> wfDetail = gEntry.getValue();
				// Declarations are loaded per group; a group whose ids return nothing adds no
				// rows.
				DynamicObject[] exportDeclarations = cktsDraftService.getExportDeclaration(
						wfDetail.stream().map(o -> o.getLong("billid")).collect(Collectors.toList()));
				if (exportDeclarations == null || exportDeclarations.length == 0) {
					continue;
				}
				String groupKey = gEntry.getKey();
				// Groups without invoice lines get an empty list, so the sales amount sums to
				// zero.
				List<DynamicObject> invoiceList = invoiceGroup.getOrDefault(groupKey, new ArrayList<>());
				// The key is built in initWfData as billno + "_" + invoicecode, so keyParts[1] is taken
				// as the item number. This holds only while the bill number has no underscore.
				String[] keyParts = groupKey.split("_");
				for (DynamicObject exportDeclaration : exportDeclarations) {
					DynamicObjectCollection entryentity = exportDeclaration.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entryentity) {
						String itemno = entry.getString("itemno");
						// 取批次对应的商品
						if (keyParts[1].equals(itemno)) {
							this.getModel().createNewEntryRow(OUTENTRYENTITY);
							// Write-off unit decides how the summed quantity is converted below.
							String hxdw = hxdwMap.get(groupKey);
							BigDecimal qty = BigDecimal.ZERO;
							BigDecimal ftje = BigDecimal.ZERO;
							BigDecimal rmb = BigDecimal.ZERO;
							// Quantity and dollar amount add up only the write-off lines whose
							// invoicecode equals this entry's itemno.
							if (wfDetail != null && !wfDetail.isEmpty()) {
								for (DynamicObject obj : wfDetail) {
									if (Objects.equals(itemno,obj.getString("invoicecode"))) {
										qty = qty.add(obj.getBigDecimal("qty"));
										ftje = ftje.add(obj.getBigDecimal("ftje"));
									}
								}
								// Sales amount is the sum of ftje over every invoice line in the
								// group, so each row matched in the same group receives that same
								// total.
								rmb = getExportsellAmountByWfDetail(invoiceList);
							}
							
							model.setValue(EXPORTDOLLAR, ftje, index);
							model.setValue(EXPORTSELLAMOUNT, rmb, index);
							
							// 处理待换算数量
							BigDecimal firstunitqty = entry.getBigDecimal("firstunitqty");
							BigDecimal tradeqty = entry.getBigDecimal("tradeqty");
							BigDecimal secondunitqty = entry.getBigDecimal("secondunitqty");
							// Converts the write-off quantity into the first statutory unit.
							// Example for "tradeunit": qty 50, firstunitqty 200, tradeqty 100 give
							// 50 × 200 / 100 = 100.0000000000 (scale 10, half-up); "secondunit"
							// divides by secondunitqty instead, and any other value leaves qty
							// unchanged.
							if ("tradeunit".equals(hxdw)) {
								// 法定数量/成交数量=换算数量/qty
								qty = qty.multiply(firstunitqty).divide(tradeqty, 10, RoundingMode.HALF_UP);
							} else if ("secondunit".equals(hxdw)) {
								qty = qty.multiply(firstunitqty).divide(secondunitqty, 10, RoundingMode.HALF_UP);
							}
							// Zero quantity skips unit conversion and is written as zero.
							if(BigDecimal.ZERO.compareTo(qty)!=0) {
								qty = cktsDraftService.getUnitQty(qty, (DynamicObject)entry.get("firstunit"));	
							}
							model.setValue("tradeqty", qty, index);
							
							String exportBillno = exportDeclaration.getString("billno");
							// 核销单位
							model.setValue("hxdw", hxdw, index);
							// 关联报关单明细ID
							model.setValue("exportdetailid", entry.get("id"), index);
							// 关联报关单ID
							model.setValue("exportbasedata1", exportDeclaration.get("id"), index);
							// 海关编号
							model.setValue("jljgszch", exportDeclaration.get("recordno"), index);
							// 报关单编号
							model.setValue("goodsecdnum", exportBillno + "0" + itemno, index);
							// 商品料号
							model.setValue("goodsitemno", itemno, index);
							// 海关编码
							model.setValue("hscode", entry.get("hscode"), index);
							// 成交单位
							model.setValue("tradeunit", entry.get("firstunit"), index);
							// 成交货币
							model.setValue("tradecurrency", entry.get("tradecurrency"), index);
							// 成交单价
							model.setValue("tradeprice", entry.get("tradeprice"), index);
							// 成交金额
							model.setValue("tradeamount", entry.get("tradeamount"), index);
							// 产销国
							model.setValue("dcountry", entry.get("dcountry"), index);
							// Index is advanced only for matched entries, keeping it in step with
							// the rows created.
							index++;
						}
					}
				}
			}
			this.getModel().endInit();
			this.getView().getModel().updateCache();
			this.getView().updateView(OUTENTRYENTITY);
		}
	}

	/**
	 * Sums ftje over the given invoice write-off lines, starting from zero, so an empty list
	 * yields 0.
	 */
	private BigDecimal getExportsellAmountByWfDetail(List<DynamicObject> invoiceList){
		// 发票核销分摊金额合计
		return invoiceList.stream().map(a -> a.getBigDecimal("ftje")).reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	
	
	/**
	 * 首次标识报关单号时赋值
	 *
	 * @param exportObject 报关单基础资料
	 */
	private void setExportDetail(DynamicObject exportObject) {
		// Refreshes existing export rows in place: each row whose exportdetailid equals a
		// declaration entry id gets the entry's current fields. Rows with no match keep their
		// values; no rows are added or removed.
		DynamicObjectCollection baseExportDetailCollection = this.getModel().getEntryEntity("outentryentity");
		DynamicObjectCollection entryEntityCollection = exportObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject baseObject : baseExportDetailCollection) {
			for (DynamicObject dynamicObject : entryEntityCollection) {
				if (baseObject.getString("exportdetailid").equals(dynamicObject.getString("id"))) {
					baseObject.set("goodsitemno", dynamicObject.getString("itemno"));
					baseObject.set("exportbasedata1_id", exportObject.get("id"));
					baseObject.set("hscode", dynamicObject.get("hscode"));
					// Quantity here is the entry's firstunitqty, while the manual pick path in
					// propertyChanged copies tradeqty.
					baseObject.set("tradeqty", dynamicObject.get("firstunitqty"));
					baseObject.set("tradeunit", dynamicObject.get("firstunit"));
					baseObject.set("tradecurrency", dynamicObject.get("tradecurrency"));
					baseObject.set("tradeprice", dynamicObject.get("tradeprice"));
					baseObject.set("tradeamount", dynamicObject.get("tradeamount"));
					baseObject.set("dcountry", dynamicObject.get("dcountry"));
				}
			}
		}
		this.getView().getModel().updateCache();
		this.getView().updateView("outentryentity");
	}

	/**
	 * 设置销售单据列表组件
	 */
	private void setExportInvoiceDetail() {
		// Re-reads each invoice row's item by its sinvoicedetailid and overwrites the display
		// fields with the current invoice data.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
		for (DynamicObject object : entryEntity) {
			DynamicObjectCollection invoiceList = cktsDraftService
					.getInvoiceList(Lists.newArrayList(object.getLong("sinvoicedetailid")));
			// Only the first returned row is used for each item id.
			DynamicObject invoiceObj = invoiceList.get(0);
			object.set("sinvoicedetailid", invoiceObj.getLong("sinvoicedetailid"));
			object.set("sinvoiceno", invoiceObj.getString("invoiceno"));
			object.set("sissuetime", invoiceObj.getDate("issuetime"));
			object.set("sbuyername", invoiceObj.getString("buyername"));
			object.set("goodsname", invoiceObj.getString("goodsname"));
			object.set("specification", invoiceObj.getString("specification"));
			object.set("unit", invoiceObj.getString("unit"));
			object.set("num", invoiceObj.getBigDecimal("num"));
			object.set("unitprice", invoiceObj.getBigDecimal("unitprice"));
			object.set("amount", invoiceObj.getBigDecimal("amount"));
			object.set("invoicetaxrate",invoiceObj.getString("taxrate"));
		}
		this.getView().getModel().updateCache();
		this.getView().updateView(INVOICEENTRYENTITY);
	}

	/**
	 * 设置报关单编号
	 *
	 * @param codes 编号内容
	 */
	private void setEntityBGDH(List<String> codes) {
		// Replaces the dropdown options of the invoice-row goods number with the given codes, each
		// used as both label and value.
		ComboEdit exportgoodsno = this.getControl("exportgoodsno");
		List<ComboItem> goodsBGDH = codes.stream().map(s -> new ComboItem(new LocaleString(s), s))
				.collect(Collectors.toList());
		exportgoodsno.setComboItems(goodsBGDH);
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {

		super.beforePropertyChanged(e);
		String name = e.getProperty().getName();
		// Any property change clears the flag so that beforeClosed no longer suppresses the
		// changed state.
		this.getPageCache().put("alreadyinitflag", "0");
		if ("exportgoodsno".equals(name)) {
			// Only the first change in the change set is handled; its row index locates the
			// invoice row being edited.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String exportgoodsno = (String) e.getChangeSet()[0].getNewValue();
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(INVOICEENTRYENTITY, rowIndex);

			// Finds the export row whose goodsecdnum equals the chosen number; the first match
			// wins.
			DynamicObject goodsRow = this.getModel().getEntryEntity(OUTENTRYENTITY).stream()
					.filter(s -> s.getString("goodsecdnum").equals(exportgoodsno)).findFirst().orElse(null);
			if (goodsRow != null) {
				BigDecimal taxrate = Optional.ofNullable(goodsRow.getDynamicObject("hscode"))
						.map(s -> s.getBigDecimal("taxrate")).orElse(BigDecimal.ZERO);
				BigDecimal edrate = Optional.ofNullable(goodsRow.getDynamicObject("hscode"))
						.map(s -> s.getBigDecimal("edrate")).orElse(BigDecimal.ZERO);
				// hscode rates are percentages and are stored as fractions, e.g. 13 becomes 0.1300
				// (scale 4, half-up); a missing hscode gives 0.
				entryRowEntity.set("taxrateprop", taxrate.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
				entryRowEntity.set("edrateprop", edrate.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
			} else {
				// An unknown goods number clears both rates to zero.
				entryRowEntity.set("taxrateprop", BigDecimal.ZERO);
				entryRowEntity.set("edrateprop", BigDecimal.ZERO);
			}
			// Written here directly on the row entity as well, then only that row is redrawn.
			entryRowEntity.set("exportgoodsno", exportgoodsno);
			this.getView().updateView(INVOICEENTRYENTITY, rowIndex);
		}
	}

	/**
	 * Handles three fields: a new header declaration rebuilds the export grid, a deal rate change
	 * spreads to rows of the same currency, and a dollar rate change recomputes that row's dollar
	 * amount.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// 手工指定报关单,由于汇率的问题，这里可能是手填或者成交货币为USD，需要判断
		if ("exportbasedata".equals(name)) {
			// Old export rows are removed first, so choosing null leaves the grid empty.
			clearEntry(OUTENTRYENTITY);
			DynamicObject exportObject = (DynamicObject) this.getModel().getValue("exportbasedata");
			if (null == exportObject) {
				return;
			}
			DynamicObjectCollection entryEntityCollection = exportObject.getDynamicObjectCollection("entryentity");
			IDataModel model = this.getModel();
			model.beginInit();
			// Creates one row per declaration entry so index matches the entry position in the
			// loop.
			model.batchCreateNewEntryRow(OUTENTRYENTITY, entryEntityCollection.size());
			for (int index = 0; index < entryEntityCollection.size(); index++) {
				DynamicObject object = entryEntityCollection.get(index);
				model.setValue("exportdetailid", object.getLong("id"), index);
				model.setValue("exportbasedata1", exportObject.getLong("id"), index);
				// 商品编号
				model.setValue("goodsitemno", object.getString("itemno"), index);
				model.setValue("hscode", object.get("hscode"), index);
				model.setValue("tradeqty", object.get("tradeqty"), index);
				model.setValue("tradeunit", object.get("tradeunit"), index);
				model.setValue("tradecurrency", object.get("tradecurrency"), index);
				model.setValue("tradeprice", object.get("tradeprice"), index);
				model.setValue("tradeamount", object.get("tradeamount"), index);
				model.setValue("dcountry", object.get("dcountry"), index);
				// getDollarrate reads the row's own dealrate and returns it only for USD rows,
				// otherwise zero.
				model.setValue(DOLLARRATE, getDollarrate(model, index), index);
				model.setValue("jljgszch", exportObject.get("recordno"), index);
				// Only USD rows take the trade amount as the dollar amount; other currencies start
				// at zero until rates are entered.
				model.setValue(EXPORTDOLLAR,
						USD.equals(object.getDynamicObject(TRADECURRENCY).getString("number"))
								? object.get(TRADEAMOUNT)
								: BigDecimal.ZERO,
						index);

				// A null header declaration would give an empty bill number prefix, so the goods
				// number is "0" + itemno.
				String exportdata = Optional.ofNullable((DynamicObject) model.getValue("exportbasedata"))
						.map(s -> s.getString("billno")).orElse("");
				// 报关单编号
				model.setValue("goodsecdnum", exportdata + "0" + object.getString("itemno"), index);
			}
			model.endInit();
			this.getView().getModel().updateCache();
			this.getView().updateView(OUTENTRYENTITY);
		}
		// Rows are matched by currency number; a row with no currency gives "" and then matches no
		// row.
		if (DEALRATE.equals(name)) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);

			// 影响同币种的其他明细行
			String number = Optional.ofNullable(entryRowEntity.getDynamicObject(TRADECURRENCY))
					.map(s -> s.getString("number")).orElse("");

			this.getModel().getEntryEntity(OUTENTRYENTITY).stream().forEach(s -> {
				// 同类型的珂互转
				if (s.getDynamicObject(TRADECURRENCY) != null
						&& s.getDynamicObject(TRADECURRENCY).getString("number").equals(number)) {
					// For USD rows the deal rate is the dollar rate; for others the dollar amount
					// is recomputed with the new deal rate and the row's dollar rate.
					s.set(DEALRATE, newValue);
					if (USD.equals(number)) {
						s.set(DOLLARRATE, newValue);
					} else {
						s.set(EXPORTDOLLAR, getExportSellDollar(s));
					}
					// Example: trade amount 1000 at deal rate 7.1 gives a sales amount of 7100.
					s.set(EXPORTSELLAMOUNT, s.getBigDecimal(TRADEAMOUNT).multiply(s.getBigDecimal(DEALRATE)));
				}
			});
			this.getView().updateView(OUTENTRYENTITY);
		}
		if (DOLLARRATE.equals(name)) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
			// USD rows are skipped because their dollar amount is the trade amount, not a rate
			// conversion.
			if (entryRowEntity.getDynamicObject(TRADECURRENCY) != null
					&& !USD.equals(entryRowEntity.getDynamicObject(TRADECURRENCY).getString("number"))) {
				entryRowEntity.set(EXPORTDOLLAR, getExportSellDollar(entryRowEntity));
				this.getView().updateView(OUTENTRYENTITY);
			}
		}

	}

	/**
	 * Converts the trade amount to dollars through the local currency: amount × deal rate ÷ dollar
	 * rate, rounded to 2 places half-up. Example: 1000 at deal rate 7.8 with dollar rate 7.2 gives
	 * 1083.33; a null or zero rate on either side gives 0.
	 */
	private BigDecimal getExportSellDollar(DynamicObject rowEntity) {
		BigDecimal dealrate = rowEntity.getBigDecimal(DEALRATE);
		BigDecimal dollarrate = rowEntity.getBigDecimal(DOLLARRATE);
		if (dealrate == null || dealrate.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		if (dollarrate != null && dollarrate.compareTo(BigDecimal.ZERO) != 0) {
			return rowEntity.getBigDecimal(TRADEAMOUNT).multiply(dealrate).divide(dollarrate, 2, BigDecimal.ROUND_HALF_UP);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns the row's deal rate when its currency number is USD, otherwise zero; a row without a
	 * currency counts as non-USD.
	 */
	private BigDecimal getDollarrate(IDataModel model, int index) {
		DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
		String number = Optional.ofNullable(rowEntity.getDynamicObject(TRADECURRENCY))
				.map(s -> s.getString("number")).orElse("");
		if (USD.equals(number)) {
			return rowEntity.getBigDecimal(DEALRATE);
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Clears the in-memory collection and then deletes the entry data in the model.
	 */
	private void clearEntry(String entryName) {
		this.getModel().getEntryEntity(entryName).clear();
		this.getModel().deleteEntryData(entryName);
	}

	/**
	 * Limits both declaration pickers to declarations of the current org with billstatus "C"; with
	 * no org chosen, the filter uses org id 0.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id"))
				.orElse(0L);
		List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
		customQFilters.add(new QFilter("org", "=", orgId));
		customQFilters.add(new QFilter("billstatus", "=", "C"));
	}

	/**
	 * After any declaration pick the goods-number options are rebuilt from the current export
	 * rows, and every invoice row's goods number and both rates are cleared, since their earlier
	 * link may no longer exist.
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		setEntityBGDH(this.getModel().getEntryEntity(OUTENTRYENTITY).stream()
				.map(s -> s.getString("goodsecdnum")).collect(Collectors.toList()));
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
		if (entryEntity != null && entryEntity.size() > 0) {
			entryEntity.stream().forEach(s -> {
				s.set("exportgoodsno", "");
				s.set("taxrateprop", BigDecimal.ZERO);
				s.set("edrateprop", BigDecimal.ZERO);
			});
			this.getView().updateView(INVOICEENTRYENTITY);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		OperateOption option = source.getOption();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Passes the launch write-off ids to the operation as JSON under "wfRecordId"; drafts
		// opened without them add nothing.
		List<Object> wfRecordIds = (List<Object>) customParams.get("wfRecordId");
		if (wfRecordIds != null && !wfRecordIds.isEmpty()) {
			option.setVariableValue("wfRecordId", SerializationUtils.toJsonString(wfRecordIds));

		}

	}

	/**
	 * After the invoice add-row operation, opens tcetr_invoice_list modally with the org id ("0"
	 * when unset) and the item ids already on the grid, so the picker can exclude them.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String itemKey = afterDoOperationEventArgs.getOperateKey();
		String orgid = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getString("id"))
				.orElse("0");
		// 打开发票选择页面，排除已选的发票明细
		if (INVOICE_ADD_ROW.equals(itemKey)) {
			DynamicObjectCollection invoiceentryentity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
			List<Long> sinvoicedetailid = invoiceentryentity.stream().map(s -> s.getLong("sinvoicedetailid"))
					.collect(Collectors.toList());
			Map<String, Object> map = getCustomsObjectMap(OUT_INVOICE, sinvoicedetailid, orgid);
			PageShowCommon.showForm(ShowType.Modal, TCETR_INVOICE_LIST, this.getView(), map, this);
		}
	}

	/**
	 * Builds the custom params read by the invoice list page: type, orgid and
	 * selectedInvoiceDetailIds.
	 */
	public Map<String, Object> getCustomsObjectMap(String type, List<Long> selectedInvoiceIds, String orgid) {
		Map<String, Object> map = new HashMap(16);
		map.put("type", type);
		map.put("orgid", orgid);
		map.put("selectedInvoiceDetailIds", selectedInvoiceIds);
		return map;
	}

	/**
	 * Handles the invoice list's return: when its type is out_invoice, the selected rows are
	 * appended to the invoice grid; a null return does nothing.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getActionId().equals(TCETR_INVOICE_LIST)
				&& closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
			List<DynamicObject> selectedRows = (List<DynamicObject>) result.get("selectedRows");
			String type = (String) result.get("type");
			if (OUT_INVOICE.equals(type)) {
				setEntityDetail(selectedRows, INVOICEENTRYENTITY, (model, index, object) -> {
					setOutInvoiceModelValue(model, index, object);
				});
			}
		}
	}

	/**
	 * Adds one grid row per selected row and fills it through the callback. An empty grid gets all
	 * rows created at once and filled by position; otherwise each row is appended and filled at
	 * the index createNewEntryRow returns, so existing rows are kept.
	 */
	private void setEntityDetail(List<DynamicObject> selectedRows, String entryentity,
			ThreeConsumer<IDataModel, Integer, DynamicObject> threeConsumer) {
		IDataModel model = getModel();
		DynamicObjectCollection entity = model.getEntryEntity(entryentity);
		model.beginInit();
		if (null == entity || entity.size() == 0) {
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

	/**
	 * Maps an invoice list row to invoice grid fields; the list's invoiceid becomes
	 * sinvoicedetailid, which setExportInvoiceDetail later uses to re-read the item.
	 */
	private void setOutInvoiceModelValue(IDataModel model, int index, DynamicObject object) {
		model.setValue("sinvoicedetailid", object.getLong("invoiceid"), index);
		model.setValue("sinvoiceno", object.getString("invoiceno"), index);
		model.setValue("sissuetime", object.getDate("issuetime"), index);
		model.setValue("sbuyername", object.getString("buyername"), index);
		model.setValue("goodsname", object.getString("goodsname"), index);
		model.setValue("specification", object.getString("specification"), index);
		model.setValue("unit", object.getString("unit"), index);
		model.setValue("num", object.getBigDecimal("num"), index);
		model.setValue("unitprice", object.getBigDecimal("unitprice"), index);
		model.setValue("amount", object.getBigDecimal("amount"), index);
		model.setValue("invoicetaxrate", object.getString("taxrate"), index);
	}

	// 取发票明细所属核销记录中的报关单分录
	private DynamicObject getWfRecordExportDetail(DynamicObject invoiceDetail) {

		if (invoiceDetail != null) {
			// Invoice lines are items of a write-off record's "entry" collection, so the parent is
			// that record and its first declaration line is returned, or null if it has none.
			DynamicObject wfRecord = (DynamicObject) invoiceDetail.getParent();
			DynamicObjectCollection entry = wfRecord.getDynamicObjectCollection("entry");
			if (entry != null) {
				return entry.stream()
						.filter(o -> "tdm_export_declaration".equals(o.getString("billtype.number"))).findFirst()
						.orElse(null);
			}
		}

		return null;
	}

}
