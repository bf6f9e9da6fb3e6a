/*
 * Covers a foreign-trade draft built from write-off records 40 and 45. The first test opens the
 * page with those record ids and lets the calculation job run. Its save is refused by the licence
 * check and the records stay undrafted. It then saves a draft built directly by initWfData and
 * fires the job's close callback, so the page reloads it with its rows locked. The second test
 * calls initWfData alone and checks the goods, invoice and VAT rows it derives, including where a
 * rounding remainder lands.
 */
package kd.taxc.tcetr.business.draft.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.TestData;

/** D8: a foreign-trade draft built from write-off records by CktsDraftAutoCalcTask. */
class CktsDraftAutoCalcTaskTest {

    @BeforeEach
    void setUp() {
        TestData.load("draftwf/data.json");
    }

    @Test
    void d8_draftFromWfRecordsRunsTaskSaveRefusedByLicenceResetsRecordsThenBehindItReopensSavedDraft() {
        // With wfRecordId set, the page is expected to take org 1 and the datasource "hxsc" before
        // any user input.
        IFormView view = FormDriver.openBill("tcetr_ckts_dgdj", null, Map.of("wfRecordId", List.of(40L, 45L), "source", "createdraft"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals("hxsc", view.getModel().getValue("datasource"));
        TaskInfo task = JobForm.getLastTask();
        // The task data is a JSON string, and success comes back as the string "false", not as a
        // boolean.
        Map<?, ?> data = JSON.parseObject(task.getData());
        assertEquals("false", data.get("success"));
        assertEquals(LicenseCheckServiceHelper.MESSAGE, data.get("message"));
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), FormDriver.notifications(view, "error"));
        String billno = (String) view.getModel().getValue("billno");
        assertTrue(billno.startsWith("TCETR_CKTS_DGDJ-"), billno);
        // The job is registered under the draft's bill number, which starts with the upper-cased
        // entity name.
        assertEquals(billno, task.getJobId());
        for (long id : new long[]{40L, 45L}) {
            // After the refused save, both records have iscreatedraft "0".
            assertEquals("0", BusinessDataServiceHelper.loadSingle(id, "tcetr_updownwfrecord").getString("iscreatedraft"));
        }
        // Six drafts in the store show that the refused save added none.
        assertEquals(6, QueryServiceHelper.query("tcetr_ckts_dgdj", "id", null).size());
        assertTrue(((CktsCalcTaskClick) JobForm.createClick(task.getId())).release());

        // behind the licence: the built draft is saved, and the job's end reaches the page
        DynamicObject built = BusinessDataServiceHelper.newDynamicObject("tcetr_ckts_dgdj");
        for (String field : new String[]{"billno", "org", "sbny", "sbpc", "datasource"}) {
            // Only the header fields are copied from the page; initWfData fills the entry rows.
            built.set(field, view.getModel().getValue(field));
        }
        new CktsDraftService().initWfData(new CktsDraftAutoCalcTask(), List.of(40L, 45L), built);
        // Saving assigns the pk that the page is then expected to show.
        SaveServiceHelper.save(new DynamicObject[]{built});
        TaskInfo done = new TaskInfo();
        done.setId(task.getId());
        done.setJobId(billno);
        done.setTaskEnd(true);
        done.setData(JSON.toJSONString(Map.of("success", "true", "message", "Org 1")));
        view.getPageCache().remove("releaseTask");
        // The map holds taskend "true" and the finished task as JSON; its message "Org 1" becomes
        // the success notice "Org 1取数完成".
        view.fireClosedCallBack(JobForm.getLastJobFormInfo().getCloseCallBack(),
                Map.of("taskend", "true", "taskinfo", JSON.toJSONString(done)));
        assertEquals(built.getPkValue(), ((BillShowParameter) view.getFormShowParameter()).getPkId());
        assertEquals(built.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("outentryentity"));
        // For the reopened draft, the declaration field of row 0 and the invoice add button are
        // disabled.
        assertFalse(FormDriver.isEnabled(view, "exportbasedata1", 0));
        assertFalse(FormDriver.isEnabled(view, "invoiceaddrow"));
        assertEquals(List.of("Org 1取数完成"), FormDriver.notifications(view, "success"));
        assertTrue(((CktsCalcTaskClick) JobForm.createClick(task.getId())).release());
    }

    @Test
    void initWfDataBuildsGoodsInvoiceAndVatRowsWithRemainderOnLargestRow() {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("tcetr_ckts_dgdj");
        draft.set("org", 1L);
        // The month is given as text; the link numbers asserted below come out as 202405 + batch
        // 002 + a sequence.
        draft.set("sbny", "2024-05-01");
        draft.set("sbpc", "002");
        new CktsDraftService().initWfData(new CktsDraftAutoCalcTask(), List.of(40L, 45L), draft);

        DynamicObjectCollection out = draft.getDynamicObjectCollection("outentryentity");
        assertEquals(2, out.size());
        // Rows are looked up by field value, not by index, so the assertions do not depend on row
        // order.
        DynamicObject second = row(out, "goodsitemno", "1");
        // hxdw names the unit a goods row was counted in: "secondunit" here and "tradeunit" on the
        // other row.
        assertEquals("secondunit", second.getString("hxdw"));
        assertDec("5", second, "qty");
        assertDec("100", second, "fobprice");
        assertDec("11", second, "exportqty");
        assertDec("25", second, "tradeqty");
        assertEquals("EX00101", second.getString("goodsecdnum"));
        assertEquals(10L, second.getLong("exportbasedata1.id"));
        DynamicObject trade = row(out, "goodsitemno", "2");
        assertEquals("tradeunit", trade.getString("hxdw"));
        assertDec("2.33", trade, "exportqty");
        assertDec("10", trade, "tradeqty");
        assertEquals(List.of("20240500200000001", "20240500200000002"),
                out.stream().map(r -> r.getString("goodsglh")).sorted().toList());

        DynamicObject invoice = draft.getDynamicObjectCollection("invoiceentryentity").get(0);
        assertEquals("S001", invoice.getString("sinvoiceno"));
        assertEquals(21L, invoice.getLong("sinvoicedetailid"));
        assertEquals("Trader", invoice.getString("sbuyername"));
        assertEquals("Motor WF", invoice.getString("goodsname"));
        assertDec("1000", invoice, "amount");
        // The invoice shares its link number with the goods row of item 1.
        assertEquals(second.getString("goodsglh"), invoice.getString("invoiceglh"));

        DynamicObjectCollection vat = draft.getDynamicObjectCollection("entryentity");
        DynamicObject small = row(vat, "sinvoicedetailid2", 31L);
        DynamicObject large = row(vat, "sinvoicedetailid2", 32L);
        // Purchase quantities 3 and 8 split the total. The small row's tax base 300 at refund rate
        // 9 gives 27, the large row gets 54, and the two add up to the header total of 81.
        assertDec("3", small, "jhsl");
        assertDec("8", large, "jhsl");
        assertDec("300", small, "jsje");
        assertDec("27", small, "backamount");
        assertDec("54", large, "backamount");
        assertDec("9", large, "edrateprop");
        assertEquals("C01P001", large.getString("jhpzh"));
        // The VAT tax rate is stored as text with two places, "13.00".
        assertEquals("13.00", large.getString("zzstaxrate"));
        assertEquals(second.getString("goodsglh"), large.getString("zzsglh"));
        assertEquals(2L, large.getLong("jhjldw.id"));
        assertDec("81", draft, "ytzzsse");
    }

    private static DynamicObject row(DynamicObjectCollection rows, String field, Object value) {
        // orElseThrow makes a missing row fail at once with NoSuchElementException instead of a
        // null dereference later.
        return rows.stream().filter(r -> value.equals(r.get(field))).findFirst().orElseThrow();
    }

    private static void assertDec(String expected, DynamicObject obj, String field) {
        // compareTo ignores scale, so "5" matches 5.00; on failure, the message shows the actual
        // value.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field + " = " + obj.getBigDecimal(field));
    }
}
