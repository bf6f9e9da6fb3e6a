/*
 * Drives the draft page tcetr_ckts_dgdj through FormDriver on the records of draft/data.json.
 * draft() opens a new draft with source "createdraft" and sets org 1 and May 2024. picked() then
 * picks declaration 101, which yields three goods rows linked 20240500400000001 to
 * 20240500400000003. The tests cover the defaults and the licence refusal (D1), goods rows from a
 * declaration (D2), deal rates (D3) and renumbering on a change of period or batch (D4). They also
 * cover filling from a VAT link (D5), the invoice pickers (D6) and reopening a stored draft (D7).
 */
package kd.taxc.tcetr.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import kd.taxc.tcetr.TestData;

/** Foreign-trade draft tcetr_ckts_dgdj driven through the form runtime (D1-D7). */
class CktsDraftFormPluginTest {

    private static final String DG = "tcetr_ckts_dgdj";
    private static final String OUT = "outentryentity";
    /**
     * The link number of the first goods row after declaration 101 is picked: May 2024, batch 004,
     * sequence 1.
     */
    private static final String GLH = "20240500400000001";

    @BeforeEach
    void setUp() {
        TestData.load("draft/data.json");
    }

    private static Date day(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static IFormView draft() {
        // The batch follows from org 1 and May 2024: 004, as the link numbers in the tests show.
        IFormView v = FormDriver.openBill(DG, null, Map.of("source", "createdraft"));
        FormDriver.setValue(v, "org", 1L);
        FormDriver.setValue(v, "sbny", day(LocalDate.of(2024, 5, 1)));
        return v;
    }

    private static IFormView picked() {
        IFormView v = draft();
        FormDriver.pickF7(v, "exportbasedata1", 101L);
        return v;
    }

    private static DynamicObject row(IFormView v, String entry, int i) {
        return v.getModel().getEntryRowEntity(entry, i);
    }

    private static void num(String expected, Object actual) {
        // compareTo makes scale irrelevant; a value that is not a BigDecimal fails with
        // ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static List<Long> pickerIds(IFormView picker) {
        // The picker rows carry the invoice item id in "invoiceid", and the assertions compare the
        // ids in list order.
        return picker.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("invoiceid")).collect(Collectors.toList());
    }

    @Test
    void d1_newDraftFromCreatedraftHasCurrentOrgPeriodAndNextBatch() {
        // The default period is expected to be the first of last month, so two org 2 drafts in
        // that month take batches 001 and 002 before the page opens.
        Date lastMonth = day(LocalDate.now().minusMonths(1).withDayOfMonth(1));
        for (String sbpc : new String[] {"001", "002"}) {
            DynamicObject taken = BusinessDataServiceHelper.newDynamicObject(DG);
            taken.set("org", 2L);
            taken.set("sbny", lastMonth);
            taken.set("sbpc", sbpc);
            SaveServiceHelper.save(new DynamicObject[] {taken});
        }
        // With the session org set to 2, the new draft defaults to org 2 and batch 003; back on
        // org 1, the same month gives 001.
        RequestContext.get().setOrgId(2L);
        IFormView v = FormDriver.openBill(DG, null, Map.of("source", "createdraft"));
        assertEquals(2L, ((DynamicObject) v.getModel().getValue("org")).getLong("id"));
        assertEquals(lastMonth, v.getModel().getValue("sbny"));
        assertEquals("003", v.getModel().getValue("sbpc"));
        assertTrue(FormDriver.notifications(v, "error").isEmpty());
        RequestContext.get().setOrgId(1L);
        assertEquals("001", FormDriver.openBill(DG, null, Map.of("source", "createdraft")).getModel().getValue("sbpc"));
    }

    @Test
    void d1_fromMenuBehindLicenceShowsRefusalAndRefusesSave() {
        // Without parameters there is no "createdraft" source, and the page shows one licence
        // error.
        IFormView v = FormDriver.openBill(DG, null, null);
        assertEquals(1, FormDriver.notifications(v, "error").size());
        FormDriver.setValue(v, "org", 1L);
        FormDriver.invokeOperation(v, "save");
        List<OperationResult> results = FormDriver.operationResults(v);
        assertFalse(results.get(results.size() - 1).isSuccess());
        // Still five drafts, so the refused save stored nothing, and the invoice picker below
        // opens no child view.
        assertEquals(5, QueryServiceHelper.query(DG, "id", new QFilter[0]).size());
        FormDriver.itemClick(v, "invoiceaddrow");
        assertTrue(FormDriver.childViews(v).isEmpty());
    }

    @Test
    void d2_pickDeclarationFillsGoodsRows() {
        IFormView v = draft();
        IDataModel m = v.getModel();
        // A stale invoice row and VAT row linked to "OLD" are set up so the test can check that
        // picking a declaration clears their links and the refund total.
        m.createNewEntryRow("invoiceentryentity");
        row(v, "invoiceentryentity", 0).set("invoiceglh", "OLD");
        m.createNewEntryRow("entryentity");
        row(v, "entryentity", 0).set("zzsglh", "OLD");
        row(v, "entryentity", 0).set("backamount", BigDecimal.TEN);
        // pickF7 returns whether the value was accepted: declarations 102 and 103 are refused, and
        // only 101 fills the rows.
        assertFalse(FormDriver.pickF7(v, "exportbasedata1", 102L));
        assertFalse(FormDriver.pickF7(v, "exportbasedata1", 103L));
        assertTrue(FormDriver.pickF7(v, "exportbasedata1", 101L));
        assertEquals(3, m.getEntryRowCount(OUT));
        DynamicObject r = row(v, OUT, 0);
        assertEquals(GLH, r.getString("goodsglh"));
        assertEquals("20240500400000003", row(v, OUT, 2).getString("goodsglh"));
        num("100", r.get("fobprice"));
        num("100", r.get("tradeqty"));
        num("1000", r.get("tradeamount"));
        // Export sales stay 0 until a deal rate is set, as D3 shows.
        num("0", r.get("exportsellamount"));
        assertEquals("8501", r.getString("hscode.number"));
        assertEquals("kg", r.getString("tradeunit.number"));
        assertEquals("USD", r.getString("tradecurrency.number"));
        assertEquals("pcs", r.getString("unit1.number"));
        assertEquals(1011L, r.getLong("goodsid"));
        assertEquals("D10101", r.getString("goodsecdnum"));
        assertEquals(day(LocalDate.of(2024, 4, 20)), r.getDate("ckrq1"));
        assertEquals("D10103", row(v, OUT, 2).getString("goodsecdnum"));
        for (String combo : new String[] {"invoiceglh", "zzsglh"}) {
            assertEquals(List.of(GLH, "20240500400000002", "20240500400000003"),
                    FormDriver.comboItems(v, combo).stream().map(ComboItem::getValue).collect(Collectors.toList()));
        }
        assertEquals("", row(v, "invoiceentryentity", 0).getString("invoiceglh"));
        assertEquals("", row(v, "entryentity", 0).getString("zzsglh"));
        num("0", m.getValue("ytzzsse"));
        // Clearing the declaration with null is accepted and removes every goods row.
        assertTrue(FormDriver.pickF7(v, "exportbasedata1", null));
        assertEquals(0, m.getEntryRowCount(OUT));
    }

    @Test
    void d3_dealRateGoesToRowsOfItsCurrency() {
        IFormView v = picked();
        // The rate typed on row 1 also reaches row 0, which shares its currency, while row 2 stays
        // 0.
        FormDriver.setValue(v, "dealrate", new BigDecimal("7"), 1);
        for (int i = 0; i < 2; i++) {
            num("7", row(v, OUT, i).get("dealrate"));
            num("7", row(v, OUT, i).get("dollarrate"));
        }
        // Row 0: trade amount 1000 × rate 7 = 7000 export sales, and 7000 / dollar rate 7 = 1000
        // FOB; row 1's 3500 comes from a trade amount of 500.
        num("7000", row(v, OUT, 0).get("exportsellamount"));
        num("1000", row(v, OUT, 0).get("fobprice"));
        num("3500", row(v, OUT, 1).get("exportsellamount"));
        num("0", row(v, OUT, 2).get("dealrate"));
        FormDriver.setValue(v, "dealrate", new BigDecimal("8"), 2);
        // Row 2's 1600 at rate 8 implies a trade amount of 200. Its FOB stays 0 until a dollar
        // rate is set; then 1600 / 1.1 = 1454.5454… is rounded to 1454.55.
        num("1600", row(v, OUT, 2).get("exportsellamount"));
        num("0", row(v, OUT, 2).get("fobprice"));
        FormDriver.setValue(v, "dollarrate", new BigDecimal("1.1"), 2);
        num("1454.55", row(v, OUT, 2).get("fobprice"));
        // The dollar rate set on row 2 does not spread to row 0.
        num("7", row(v, OUT, 0).get("dollarrate"));
        // With row 2's currency cleared, a new rate on row 0 reaches only row 1, and row 2 keeps
        // 8.
        FormDriver.setValue(v, "tradecurrency", null, 2);
        FormDriver.setValue(v, "dealrate", new BigDecimal("6"), 0);
        num("6", row(v, OUT, 1).get("dealrate"));
        num("8", row(v, OUT, 2).get("dealrate"));
    }

    @Test
    void d4_newPeriodRegeneratesBatchAndRenumbersKeepingLinks() {
        IFormView v = picked();
        IDataModel m = v.getModel();
        m.createNewEntryRow("invoiceentryentity");
        // The invoice row and the VAT row are linked to goods rows 2 and 3 so that their links can
        // be followed through renumbering.
        FormDriver.setValue(v, "invoiceglh", "20240500400000002", 0);
        m.createNewEntryRow("entryentity");
        FormDriver.setValue(v, "zzsglh", "20240500400000003", 0);
        // June 2024 gives org 1 batch 008, and each link number is rebuilt as 202406 + 008 + its
        // old sequence, so the invoice row still points at goods row 2 and the VAT row at goods
        // row 3.
        FormDriver.setValue(v, "sbny", day(LocalDate.of(2024, 6, 1)));
        assertEquals("008", m.getValue("sbpc"));
        assertEquals("20240600800000001", row(v, OUT, 0).getString("goodsglh"));
        assertEquals("20240600800000002", row(v, "invoiceentryentity", 0).getString("invoiceglh"));
        assertEquals("20240600800000003", row(v, "entryentity", 0).getString("zzsglh"));
        // A typed batch renumbers too: with 010, goods row 3 becomes 20240601000000003.
        FormDriver.setValue(v, "sbpc", "010");
        assertEquals("20240601000000003", row(v, OUT, 2).getString("goodsglh"));
        assertEquals("20240601000000002", row(v, "invoiceentryentity", 0).getString("invoiceglh"));
        // July has no draft for org 1, so the batch goes back to 001 even though 010 had been
        // typed.
        FormDriver.setValue(v, "sbny", day(LocalDate.of(2024, 7, 1)));
        assertEquals("001", m.getValue("sbpc"));
        assertEquals("20240700100000003", row(v, "entryentity", 0).getString("zzsglh"));
    }

    @Test
    void d5_vatLinkFillsRatesAndRepeatedInvoiceLinkWarns() {
        IFormView v = picked();
        IDataModel m = v.getModel();
        // Two VAT rows with tax bases 1000 and 555 are linked to goods rows 1 and 2.
        m.batchCreateNewEntryRow("entryentity", 2);
        row(v, "entryentity", 0).set("jsje", new BigDecimal("1000"));
        row(v, "entryentity", 1).set("jsje", new BigDecimal("555"));
        FormDriver.setValue(v, "zzsglh", GLH, 0);
        FormDriver.setValue(v, "zzsglh", "20240500400000002", 1);
        DynamicObject vat = row(v, "entryentity", 0);
        // The rates come from the linked goods row: 13 levied and 9 refunded, so 1000 × 9% = 90.
        // The total of 139.95 fits 90 plus 555 × 9% = 49.95.
        num("13", vat.get("taxrateprop"));
        num("9", vat.get("edrateprop"));
        num("90", vat.get("backamount"));
        assertEquals("pcs", vat.getString("jhjldw.number"));
        num("139.95", m.getValue("ytzzsse"));
        // A link that matches no goods row sets that row's refund to 0, and the total drops back
        // to 90.
        FormDriver.setValue(v, "zzsglh", "NONE", 1);
        num("0", row(v, "entryentity", 1).get("backamount"));
        num("90", m.getValue("ytzzsse"));
        m.batchCreateNewEntryRow("invoiceentryentity", 2);
        FormDriver.setValue(v, "invoiceglh", GLH, 0);
        assertTrue(FormDriver.notifications(v, "tip").isEmpty());
        // A second invoice row on the same link raises one tip, and the value is kept, not
        // rejected.
        FormDriver.setValue(v, "invoiceglh", GLH, 1);
        assertEquals(1, FormDriver.notifications(v, "tip").size());
        assertEquals(GLH, row(v, "invoiceentryentity", 1).getString("invoiceglh"));
    }

    @Test
    void d6_invoicePickerAppendsTickedRowsToDraft() {
        IFormView v = picked();
        FormDriver.itemClick(v, "invoiceaddrow");
        IFormView picker = FormDriver.lastChild(v);
        assertEquals("tcetr_invoice_list", picker.getEntityId());
        // Only picker row 1 is ticked, invoice item 2012 (pump), so a single invoice row is
        // appended.
        FormDriver.tickRows(picker, "entryentity", 1);
        FormDriver.click(picker, "btnok");
        assertEquals(1, v.getModel().getEntryRowCount("invoiceentryentity"));
        DynamicObject inv = row(v, "invoiceentryentity", 0);
        assertEquals("S201", inv.getString("sinvoiceno"));
        assertEquals(2012L, inv.getLong("sinvoicedetailid"));
        assertEquals("pump", inv.getString("goodsname"));
        assertEquals("Buyer", inv.getString("sbuyername"));
        assertEquals(day(LocalDate.of(2024, 4, 2)), inv.getDate("sissuetime"));
        num("200", inv.get("amount"));
        assertEquals("0", inv.getString("invoicetaxrate"));
        FormDriver.itemClick(v, "goodsaddrow");
        picker = FormDriver.lastChild(v);
        // goodsaddrow opens the purchase picker, and ticking rows 0 and 3 appends two VAT rows in
        // that order.
        FormDriver.tickRows(picker, "entryentity", 0, 3);
        FormDriver.click(picker, "btnok");
        DynamicObject vat = row(v, "entryentity", 0);
        assertEquals("K301P301", vat.getString("jhpzh"));
        assertEquals(3011L, vat.getLong("sinvoicedetailid2"));
        num("40", vat.get("jhsl"));
        num("100", vat.get("jsje"));
        // Unlike the write-off path, this picker writes the tax rate as a fraction, "0.13".
        assertEquals("0.13", vat.getString("zzstaxrate"));
        assertEquals("Supplier", vat.getString("ghfmc"));
        assertEquals("kg", vat.getString("zzsunit"));
        assertEquals(day(LocalDate.of(2024, 3, 5)), vat.getDate("kprq"));
        assertEquals("E401", row(v, "entryentity", 1).getString("jhpzh"));
    }

    @Test
    void d6_pickerListsOrgInvoicesNotOnDraftAndTipsWithNothingTicked() {
        IFormView v = picked();
        FormDriver.itemClick(v, "invoiceaddrow");
        IFormView picker = FormDriver.lastChild(v);
        // The picker lists org 1's zero-rate invoice items not yet on the draft; once 2011 is
        // added, only 2012 remains.
        assertEquals(List.of(2011L, 2012L), pickerIds(picker));
        // The tax amount column is hidden in the sales invoice picker and shown in the purchase
        // picker.
        assertFalse(FormDriver.isVisible(picker, "effective_tax_amount"));
        // OK with nothing ticked gives one tip and adds nothing.
        FormDriver.click(picker, "btnok");
        assertEquals(1, FormDriver.notifications(picker, "tip").size());
        FormDriver.tickRows(picker, "entryentity", 0);
        FormDriver.click(picker, "btnok");
        FormDriver.itemClick(v, "invoiceaddrow");
        assertEquals(List.of(2012L), pickerIds(FormDriver.lastChild(v)));
        FormDriver.itemClick(v, "goodsaddrow");
        picker = FormDriver.lastChild(v);
        assertEquals(List.of(3011L, 3012L, 3021L, 4011L), pickerIds(picker));
        assertTrue(FormDriver.isVisible(picker, "effective_tax_amount"));
        int children = FormDriver.childViews(v).size();
        // With the org cleared, goodsaddrow opens no picker, so the child view count stays the
        // same.
        FormDriver.setValue(v, "org", null);
        FormDriver.itemClick(v, "goodsaddrow");
        assertEquals(children, FormDriver.childViews(v).size());
    }

    @Test
    void d7_reopenedDraftRefreshesFromInvoicesAndDeclarationsAndLocksWfRows() {
        // Opening stored draft 505 refreshes its invoice and goods rows from their sources, yet
        // the model is expected to stay unchanged.
        IFormView v = FormDriver.openBill(DG, 505L, Map.of("source", "createdraft"));
        DynamicObject inv = row(v, "invoiceentryentity", 0);
        assertEquals("motor", inv.getString("goodsname"));
        num("500", inv.get("amount"));
        DynamicObject out = row(v, OUT, 0);
        num("1000", out.get("tradeamount"));
        num("25", out.get("tradeqty"));
        assertEquals("USD", out.getString("tradecurrency.number"));
        assertFalse(v.getModel().isDataChanged());
        // The combo is rebuilt from the stored link numbers of April 2024, batch 002.
        assertEquals("20240400200000001", FormDriver.comboItems(v, "invoiceglh").get(0).getValue());
        // The declaration field and the invoice add button are disabled, as for the draft the job
        // builds in CktsDraftAutoCalcTaskTest.
        assertFalse(FormDriver.isEnabled(v, "exportbasedata1", 0));
        assertFalse(FormDriver.isEnabled(v, "invoiceaddrow"));
    }
}
