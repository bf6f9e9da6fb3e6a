/*
 * Fills a selection grid with invoice detail lines for the tax organisation passed in by the
 * caller, and hands the rows the user picks back to the opening page. afterCreateNewData reads
 * type, orgid and the already-selected detail ids from the custom parameters. It looks up the
 * org's unifiedsocialcode and runs one of two query builders, both of which exclude the
 * already-selected item ids. The btnok click handler then returns the picked entry rows, together
 * with the same type, to the parent and closes the form.
 */
package kd.taxc.tcetr.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcetr.business.draft.CktsDraftService;

public class ChtsDraftInvoiceDetailPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(ChtsDraftInvoiceDetailPlugin.class);
	private static final String RIM_INV_SPECIAL = "rim_inv_special";
	private static final String RIM_INV_ELECTRIC = "rim_inv_electric";
    private static final String OUT_INVOICE = "out_invoice";
    private static final String ZZS_INVOICE = "zzs_invoice";
	private static final String SIM_VATINVOICE = "sim_vatinvoice";
	/**
	 * One shared service instance, used to format tax-rate text and to resolve invoice type ids.
	 */
	private static final CktsDraftService cktsDraftService = new CktsDraftService();

	@Override
	public void registerListener(EventObject e) {
		// Only btnok gets a click listener, so click below only reacts to that button.
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String type = (String) customParams.get("type");
		String orgid = (String) customParams.get("orgid");
		DynamicObject taxorg =
				QueryServiceHelper.queryOne("bastax_taxorg","unifiedsocialcode, taxpayer",new QFilter[]{new QFilter("org","=",Long.parseLong(orgid))});
		// When bastax_taxorg has no row for the org, an empty string is used as the tax-number
		// filter value.
		String unifiedsocialcode =
				Optional.ofNullable(taxorg).map(s -> s.getString("unifiedsocialcode")).orElse("");
		// Unchecked cast; this list feeds the not in filters of both query builders.
		List<Long> selectedInvoiceDetailIds = (List<Long>) customParams.get("selectedInvoiceDetailIds");

        // Stays empty when type is neither out_invoice nor zzs_invoice, so the grid is only
        // cleared.
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        if (OUT_INVOICE.equals(type)) {
            resultList = getOutInvoiceDetail(unifiedsocialcode, selectedInvoiceDetailIds);
        }
        if (ZZS_INVOICE.equals(type)) {
            resultList = getZzsInvoiceDetail(unifiedsocialcode, selectedInvoiceDetailIds);
        }

		IDataModel model = this.getModel();
		// Existing rows are removed first, so reopening never appends to old rows; an empty result
		// leaves the grid empty and returns before the visibility update.
		model.deleteEntryData("entryentity");

		if (resultList.isEmpty()) {
			return;
		}
		// Rows are created in one batch sized to the result and filled by index inside
		// beginInit/endInit; updateView at the end redraws the grid.
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity", resultList.size());
		int rowIndex = 0;
		for (DynamicObject object : resultList) {
			//发票号码
			model.setValue("invoiceno", object.get("invoiceno"), rowIndex);
			//发票日期
			model.setValue("issuetime", object.getDate("invoicedate"), rowIndex);
			//购方信息
			model.setValue("buyername", object.get("buyername"), rowIndex);
			//货物名称
			model.setValue("goodsname", object.getString("goodsname"), rowIndex);
			//规格型号
			model.setValue("specification", object.getString("spec"), rowIndex);
			//单位
			model.setValue("unit", object.getString("unit"), rowIndex);
			//数量
			model.setValue("num", object.getBigDecimal("num"), rowIndex);
			//单价
			model.setValue("unitprice", object.getBigDecimal("unitprice"), rowIndex);
			//金额
			model.setValue("amount", object.getBigDecimal("amount"), rowIndex);
			//备注
			model.setValue("remark", object.getString("remark"), rowIndex);
			// Holds the item-level id (the itemsId alias), not the header id, which is the same
			// kind of id the not in filter compares with selectedInvoiceDetailIds.
			model.setValue("invoiceid", object.getLong("itemsId"), rowIndex);

			//卖方纳税人识别号
			model.setValue("salertaxno", object.get("salertaxno"), rowIndex);
			//卖方名称
			model.setValue("salername", object.get("salername"), rowIndex);
            //税率
            model.setValue("taxrate", cktsDraftService.getTaxRateStr(object.get("taxrate")), rowIndex);
			// invoicecode is selected only from rim_inv_special and sim_vatinvoice, so rows from
			// rim_inv_electric lack the property and skip this field.
			if(object.getDynamicObjectType().getProperties().containsKey("invoicecode")){
				//发票代码
				model.setValue("invoicecode", object.getString("invoicecode"), rowIndex);
			}

            //有效税额
            if (object.getDynamicObjectType().getProperties().containsKey("effective_tax_amount")) {
                // effective_tax_amount appears only in the zzs select list, so out_invoice rows
                // never set it; the column is shown below only for zzs_invoice.
                model.setValue("effective_tax_amount", object.getBigDecimal("effective_tax_amount"),rowIndex);
            }

			rowIndex++;
		}
        this.getView().setVisible(ZZS_INVOICE.equals(type), "effective_tax_amount");
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * Maps an invoice entity name to an IN filter whose ids cktsDraftService resolves from the
	 * listed codes; the two rim entities filter invoice_type, sim_vatinvoice filters
	 * baseinvoicetype, and any other name yields null.
	 */
	private QFilter getInvoiceTypeQfilter(String entityName) {
		QFilter filter = null;
		if (RIM_INV_SPECIAL.equals(entityName)) {
			filter = new QFilter("invoice_type", "in", cktsDraftService.getInvoiceTypeId("2",
					"4"));
		} else if (RIM_INV_ELECTRIC.equals(entityName)) {
			filter = new QFilter("invoice_type", "in", cktsDraftService.getInvoiceTypeId("27"));
		} else if (SIM_VATINVOICE.equals(entityName)) {
			filter = new QFilter("baseinvoicetype", "in", cktsDraftService.getInvoiceTypeId("1", "3", "26"));
		}
		return filter;
	}

    /**
     * Gathers detail lines where the org is buyer or seller, skipping already-selected item ids;
     * special invoices are added first, with invoice_code appended to the shared field list, then
     * electronic ones, so the result keeps that order.
     */
    public DynamicObjectCollection getZzsInvoiceDetail(String unifiedsocialcode, List<Long> selectedInvoiceDetailIds) {
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        QFilter notInIdFilter = new QFilter("items.id","not in",selectedInvoiceDetailIds);
        QFilter filter = new QFilter("buyer_tax_no","=",unifiedsocialcode).or(new QFilter("saler_tax_no","=",unifiedsocialcode));
        String selectFields = "id,items.id as itemsId,invoice_no as invoiceno,effective_tax_amount ,buyer_name as buyername,saler_tax_no as salertaxno,saler_name as salername,invoice_date as invoicedate,remark,items.goods_name as goodsname,items.unit as unit,items.num as num,items.unit_price as unitprice,items.tax_rate as taxrate,items.detail_amount as amount,items.spec_model as spec";
        resultList.addAll(QueryServiceHelper.query(RIM_INV_SPECIAL, selectFields+", invoice_code as invoicecode", new QFilter[] {notInIdFilter, filter,getInvoiceTypeQfilter(RIM_INV_SPECIAL)}));
        resultList.addAll(QueryServiceHelper.query(RIM_INV_ELECTRIC, selectFields, new QFilter[] {notInIdFilter, filter,getInvoiceTypeQfilter(RIM_INV_ELECTRIC)}));
        return resultList;
    }

    /**
     * Reads sim_vatinvoice detail lines where the org is the seller, limited to item tax rates
     * stored as the strings 0 or 0.0 and to the resolved base invoice types, again excluding
     * already-selected item ids.
     */
    public DynamicObjectCollection getOutInvoiceDetail(String unifiedsocialcode, List<Long> selectedInvoiceDetailIds) {
        QFilter notInIdFilter = new QFilter("items.id","not in",selectedInvoiceDetailIds);
        QFilter filter = new QFilter("salertaxno","=",unifiedsocialcode);
        QFilter zeroFilter = new QFilter("items.taxrate","in",Lists.newArrayList("0","0.0"));
        String selectFields = "id,items.id as itemsId,invoiceno,invoicecode,buyername,salertaxno,salername,issuetime as invoicedate,remark,items.goodsname as goodsname,items.unit as unit,items.num as num,items.unitprice as unitprice,items.taxrate as taxrate,items.amount as amount,items.specification as spec";
        return QueryServiceHelper.query(SIM_VATINVOICE, selectFields, new QFilter[] {notInIdFilter, zeroFilter, filter,getInvoiceTypeQfilter(SIM_VATINVOICE)});
    }
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button btn = (Button) source;
			if (btn.getKey().equals("btnok")) {
				// 获得插件参数对象
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				EntryGrid entryGrid = this.getControl("entryentity");
				int[] selectRows = entryGrid.getSelectRows();
				// With no selection the form shows a tip and stays open.
				if (selectRows.length == 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("未选中发票", "ChtsDraftInvoiceDetailPlugin_0", "taxc-tcetr", new Object[0]));
					return;
				}

				// Maps each selected grid index to its entry row entity, e.g. selections {0, 2}
				// give rows 0 and 2 in that order.
				List<DynamicObject> selectedRows = Arrays.stream(selectRows).boxed().map(index -> {
					return entryGrid.getModel().getEntryRowEntity("entryentity", index);
				}).collect(Collectors.toList());
				Map<String, Object> result = new HashMap<>(16);
				result.put("selectedRows", selectedRows);
				// The type is echoed back so the parent can tell which kind of detail was picked.
				result.put("type", customParams.get("type"));
				//返回父页面方法
				this.getView().returnDataToParent(result);
				// The dialog closes right after the result map is handed to the parent.
				this.getView().close();
			}
		}
	}

}
