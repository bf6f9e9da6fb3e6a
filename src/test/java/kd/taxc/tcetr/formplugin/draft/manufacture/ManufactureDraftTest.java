/*
 * Tests the manufacturer draft form, its list and its save operation against a shared fixture.
 * Some tests open the draft from the menu, pick a declaration or invoices, and check the derived
 * amounts. Others build the draft from write-off records or reopen saved drafts. Several steps are
 * refused by the licence check, so tests either assert its message or run the step through
 * TestData.operateBehindLicence. Small helpers find rows by field value, run a save that must
 * fail, and compare decimals by value.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.TestData;

/** M1-M9: the manufacturer draft tcetr_manufacturer_draft, its list and save checks. */
class ManufactureDraftTest {

    private static final String DRAFT = "tcetr_manufacturer_draft";

    @BeforeEach
    void setUp() {
        // The fixture is reloaded before every test, so edits and saves do not leak between tests.
        TestData.load("draftwf/data.json");
    }

    @Test
    void m1_newDraftFromMenuRefusedByLicenceStillDefaultsPeriodAndSource() {
        // Null pk and null params mean a new draft opened from the menu. The licence error is
        // shown, yet taxperiod still defaults to the first day of the previous month and
        // datasource to sdxz.
        IFormView view = FormDriver.openBill(DRAFT, null, null);
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), FormDriver.notifications(view, "error"));
        assertEquals(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)), view.getModel().getValue("taxperiod"));
        assertEquals("sdxz", view.getModel().getValue("datasource"));
    }

    @Test
    void m2_pickDeclarationBehindLicenceFillsGoodsRowsRebuildsComboClearsLinks() {
        IFormView view = menuDraftWithInvoiceRow();
        FormDriver.setValue(view, "taxrateprop", new BigDecimal("0.13"), 0);
        // pickF7 returns false when the pick is refused: declaration 13 is rejected and 10 is
        // taken.
        assertFalse(FormDriver.pickF7(view, "exportbasedata", 13L));
        assertTrue(FormDriver.pickF7(view, "exportbasedata", 10L));
        DynamicObjectCollection out = view.getModel().getEntryEntity("outentryentity");
        assertEquals(List.of("EX00101", "EX00102"), out.stream().map(r -> r.getString("goodsecdnum")).collect(Collectors.toList()));
        assertDec("200", out.get(0), "exportdollar");
        assertDec("0", out.get(1), "exportdollar");
        assertEquals(11L, out.get(0).getLong("exportdetailid"));
        assertEquals("R1", out.get(0).getString("jljgszch"));
        // After the pick, the exportgoodsno combo lists exactly the goods numbers of the picked
        // declaration, and the invoice row's earlier goods number is cleared.
        assertEquals(List.of("EX00101", "EX00102"), FormDriver.comboItems(view, "exportgoodsno").stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        DynamicObject invoice = view.getModel().getEntryRowEntity("invoiceentryentity", 0);
        assertEquals("", invoice.getString("exportgoodsno"));
        assertDec("0", invoice, "taxrateprop");
    }

    @Test
    void m3_exportgoodsnoSetsRateFractionsAndRatesPropagateBehindLicence() {
        IFormView view = menuDraftWithInvoiceRow();
        FormDriver.pickF7(view, "exportbasedata", 10L);
        // Choosing a goods number on invoice row 0 fills its taxrateprop with 0.13 and its
        // edrateprop with 0.09.
        FormDriver.setValue(view, "exportgoodsno", "EX00101", 0);
        DynamicObject invoice = view.getModel().getEntryRowEntity("invoiceentryentity", 0);
        assertDec("0.13", invoice, "taxrateprop");
        assertDec("0.09", invoice, "edrateprop");
        // Setting dealrate 7 on row 0 also fills that row's dollarrate with 7, so the sell amount
        // is 200 × 7 = 1400.
        FormDriver.setValue(view, "dealrate", new BigDecimal("7"), 0);
        FormDriver.setValue(view, "dealrate", new BigDecimal("8"), 1);
        FormDriver.setValue(view, "dollarrate", new BigDecimal("7"), 1);
        DynamicObjectCollection out = view.getModel().getEntryEntity("outentryentity");
        assertDec("7", out.get(0), "dollarrate");
        assertDec("1400", out.get(0), "exportsellamount");
        assertDec("200", out.get(0), "exportdollar");
        // On row 1, dealrate 8 and dollarrate 7 give a sell amount of 1200, and 1200 / 7 =
        // 171.428…, which rounds to 171.43 dollars.
        assertDec("1200", out.get(1), "exportsellamount");
        assertDec("171.43", out.get(1), "exportdollar");
    }

    @Test
    void m4_invoicePickerBehindLicenceAppendsTickedRows() {
        IFormView view = FormDriver.openBill(DRAFT, null, null);
        FormDriver.setValue(view, "org", 1L);
        // Without the licence bypass the click opens no picker. The loop therefore runs the
        // operation past the licence check each time.
        FormDriver.itemClick(view, "invoiceaddrow");
        assertTrue(FormDriver.childViews(view).isEmpty());
        for (int i = 0; i < 2; i++) {
            TestData.operateBehindLicence(view, "invoiceaddrow");
            FormView picker = FormDriver.lastChild(view);
            assertEquals("tcetr_invoice_list", picker.getFormShowParameter().getFormId());
            // The picker lists 2 lines and then 1 line, so an invoice line already appended is not
            // offered again.
            assertEquals(2 - i, picker.getModel().getEntryEntity("entryentity").size());
            // Ticks the first picker row and confirms, which appends that invoice line to the
            // draft.
            FormDriver.tickRows(picker, "entryentity", 0);
            FormDriver.click(picker, "btnok");
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity("invoiceentryentity");
        assertEquals(List.of(21L, 22L), rows.stream().map(r -> r.getLong("sinvoicedetailid")).sorted().collect(Collectors.toList()));
        assertEquals("S001", rows.get(1).getString("sinvoiceno"));
    }

    @Test
    void m5_fromWfRecordsConvertsQuantityByUnitOfWriteOffAndLocksForm() {
        // A wfRecordId list with source createdraft builds the draft from those write-off records.
        // Org 1 and datasource hxsc come from them, not from the user.
        IFormView view = FormDriver.openBill(DRAFT, null, Map.of("wfRecordId", List.of(60L, 63L), "source", "createdraft"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals("hxsc", view.getModel().getValue("datasource"));
        DynamicObjectCollection out = view.getModel().getEntryEntity("outentryentity");
        // Rows are found by goods item number, not by position. Item 1 uses secondunit as hxdw and
        // item 2 uses tradeunit, which gives 11 and 2.33 as the converted tradeqty.
        DynamicObject second = row(out, "goodsitemno", "1");
        assertEquals("secondunit", second.getString("hxdw"));
        assertDec("11", second, "tradeqty");
        assertDec("100", second, "exportdollar");
        assertDec("1000", second, "exportsellamount");
        assertEquals(2L, second.getLong("tradeunit.id"));
        DynamicObject trade = row(out, "goodsitemno", "2");
        assertEquals("tradeunit", trade.getString("hxdw"));
        assertDec("2.33", trade, "tradeqty");
        assertDec("150", trade, "exportsellamount");
        // The lookup value is 21L because row() matches with equals, and the stored id is a Long.
        DynamicObject invoice = row(view.getModel().getEntryEntity("invoiceentryentity"), "sinvoicedetailid", 21L);
        assertDec("5", invoice, "num");
        assertDec("0.13", invoice, "taxrateprop");
        assertDec("0.09", invoice, "edrateprop");
        assertDec("40", invoice, "mzhdkse");
        assertDec("90", invoice, "mdtse");
        assertEquals("EX00101", invoice.getString("exportgoodsno"));
        // A draft built from records is locked: org and invoiceaddrow are disabled, exportbasedata
        // is hidden, and no licence message appears.
        assertFalse(FormDriver.isEnabled(view, "org"));
        assertFalse(FormDriver.isEnabled(view, "invoiceaddrow"));
        assertFalse(FormDriver.isVisible(view, "exportbasedata"));
        assertTrue(FormDriver.notifications(view).isEmpty());
        // Record 66 has no invoice lines. The quantity is still converted to 2.33, but the sell
        // amount stays 0.
        IFormView noInvoices = FormDriver.openBill(DRAFT, null, Map.of("wfRecordId", List.of(66L), "source", "createdraft"));
        DynamicObject only = noInvoices.getModel().getEntryRowEntity("outentryentity", 0);
        assertDec("2.33", only, "tradeqty");
        assertDec("0", only, "exportsellamount");
    }

    @Test
    void m6_reopenManualDraftBehindLicenceRefreshesRowsFromDeclarationAndInvoices() {
        // Reopening saved draft 701 shows the licence error, yet the goods and invoice rows are
        // still refreshed from the declaration and the invoices.
        IFormView view = FormDriver.openBill(DRAFT, 701L, null);
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), FormDriver.notifications(view, "error"));
        DynamicObject out = view.getModel().getEntryRowEntity("outentryentity", 0);
        assertEquals("1", out.getString("goodsitemno"));
        assertDec("45", out, "tradeqty");
        assertDec("200", out, "tradeamount");
        DynamicObject invoice = view.getModel().getEntryRowEntity("invoiceentryentity", 0);
        assertEquals("Fan", invoice.getString("goodsname"));
        assertDec("150", invoice, "amount");
        assertEquals("EX00101", FormDriver.comboItems(view, "exportgoodsno").get(0).getValue());
    }

    @Test
    void m7_closingReopenedDraftWithoutEditLeavesNoChanges() {
        IFormView view = FormDriver.openBill(DRAFT, 706L, null);
        assertEquals(1, view.getModel().getEntryEntity("invoiceentryentity").size());
        // Draft 706 is already marked changed right after it opens, before any user edit.
        assertTrue(view.getModel().isDataChanged());
        FormDriver.close(view);
        // Closing without an edit clears the changed flag. The dealrate edit below keeps the flag
        // set after close.
        assertFalse(view.getModel().isDataChanged());
        IFormView edited = FormDriver.openBill(DRAFT, 706L, null);
        FormDriver.setValue(edited, "dealrate", new BigDecimal("7"), 0);
        FormDriver.close(edited);
        assertTrue(edited.getModel().isDataChanged());
    }

    @Test
    void m8_saveChecksOrgAndEntriesThenRefusedByLicenceValidator() {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(DRAFT);
        // Org 2 with no entry rows gives four messages in a fixed order: unaudited org, then empty
        // export detail, then empty export invoices, then the licence validator last.
        draft.set("org", 2L);
        List<String> messages = save(draft);
        assertEquals(4, messages.size());
        assertTrue(messages.get(0).contains("未审核") && messages.get(1).contains("出口明细") && messages.get(2).contains("出口发票"));
        assertEquals(LicenseCheckServiceHelper.MESSAGE, messages.get(3));
        // Draft 701 passes the other checks and fails only on the licence validator.
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), save(BusinessDataServiceHelper.loadSingle(701L, DRAFT)));
    }

    @Test
    void m9_listLinkedFiltersAndGesbbOpensDeclareEdit() {
        // The viewHistory link filters by org, by the whole month as taxperiod and by declaration
        // number DEC1, which leaves only draft 701.
        IFormView list = FormDriver.openList(DRAFT, Map.of("viewHistory", true, "orgid", 1L, "sbny", "2024-03-01", "declarenumber", "DEC1"));
        assertEquals(List.of("1"), ((FormView) list).getControlFilters().getFilter("org.name"));
        assertEquals(List.of("2024-03-01", "2024-03-31"), ((FormView) list).getControlFilters().getFilter("taxperiod"));
        assertEquals(List.of(701L), FormDriver.listRows(list).getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        IFormView all = FormDriver.openList(DRAFT, null);
        FormDriver.selectListRows(all, 701L, 704L);
        FormDriver.itemClick(all, "gesbb");
        FormDriver.selectListRows(all, 705L);
        FormDriver.itemClick(all, "gesbb");
        // The selection 701 with 704 and the selection 705 are each refused with one error. The
        // second error names the period 2024-04, and neither opens a form.
        assertEquals(2, FormDriver.notifications(all, "error").size());
        assertTrue(FormDriver.notifications(all, "error").get(1).contains("2024-04"));
        assertTrue(FormDriver.childViews(all).isEmpty());
        FormDriver.selectListRows(all, 701L);
        FormDriver.itemClick(all, "gesbb");
        // Draft 701 alone opens tcetr_declare_edit with type etrscsum and the ids passed as
        // Integers.
        FormView declare = FormDriver.lastChild(all);
        assertEquals("tcetr_declare_edit", declare.getFormShowParameter().getFormId());
        assertEquals("etrscsum", declare.getFormShowParameter().getCustomParam("type"));
        assertEquals(true, declare.getFormShowParameter().getCustomParam("createsbb"));
        assertEquals(List.of(701), declare.getFormShowParameter().getCustomParam("pkids"));
    }

    /**
     * Opens a new draft from the menu with org 1 and one blank invoice row, so that tests can
     * address invoice row 0.
     */
    private static IFormView menuDraftWithInvoiceRow() {
        IFormView view = FormDriver.openBill(DRAFT, null, null);
        FormDriver.setValue(view, "org", 1L);
        view.getModel().createNewEntryRow("invoiceentryentity");
        return view;
    }

    private static List<String> save(DynamicObject draft) {
        OperationResult result = SaveServiceHelper.saveOperate(DRAFT, new DynamicObject[]{draft}, OperateOption.create());
        // Every caller expects the save to fail, so the assertion is made here once.
        assertFalse(result.isSuccess());
        // Collects the messages of all errors and validation results, in the order in which the
        // result holds them.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject row(DynamicObjectCollection rows, String field, Object value) {
        // Returns the first matching row and throws when none matches. Because equals is used, the
        // value's type must match the stored type.
        return rows.stream().filter(r -> value.equals(r.get(field))).findFirst().orElseThrow();
    }

    private static void assertDec(String expected, DynamicObject obj, String field) {
        // compareTo ignores scale, so "0" matches 0.00. The failure message shows the actual
        // value.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field + " = " + obj.getBigDecimal(field));
    }
}
