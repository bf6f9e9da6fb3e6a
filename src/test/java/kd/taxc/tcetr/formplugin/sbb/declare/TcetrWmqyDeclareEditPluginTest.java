/*
 * Covers the foreign-trade drawback declaration bill tcetr_wmqy_declare_query, reloading
 * declare/data.json before each case. Its operations are first run normally, where the licence
 * check refuses them, and then again through TestData.operateBehindLicence to reach the rules
 * behind that check. Pages come from gesbb on drafts 201 and 202, which builds an unsaved
 * declaration, or from opening stored bill 301 (April 2024, batch 001) or 302 (declared). Results
 * are read from the page model, stored records, the exported workbook and collected messages.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.TestData;

/** Foreign-trade declaration jobs W1-W6 on tcetr_wmqy_declare_query, its operations tried from just behind its licence check. */
class TcetrWmqyDeclareEditPluginTest {

    @BeforeEach
    void load() {
        TestData.load("declare/data.json");
    }

    /**
     * Selects export-drawback drafts 201 and 202 and generates a declaration from them, returning
     * the bill that opens.
     */
    private IFormView generate() {
        IFormView list = FormDriver.openList("tcetr_ckts_dgdj", null);
        FormDriver.selectListRows(list, 201L, 202L);
        FormDriver.itemClick(list, "gesbb");
        return FormDriver.lastChild(list);
    }

    /**
     * Formats a date value as yyyy-MM-dd so period fields can be compared as text.
     */
    private static String day(Object date) {
        return DateUtils.format((java.util.Date) date, "yyyy-MM-dd");
    }

    @Test
    void w1_gesbbBuildsDeclarationFromDraftsThenLicenceRefuses() {
        // The generated bill takes org, May 2024 month, batch 001 and taxpayer data from the
        // drafts. skssqz is set to 2024-05-31, the month end. It gets a new id and an SBB-202405-
        // bill number, and its out and in entries carry the draft details and sbbid. Opening it
        // still reports the licence error.
        IFormView page = generate();
        assertEquals("tcetr_wmqy_declare_query", page.getFormShowParameter().getFormId());
        DynamicObject m = page.getModel().getDataEntity();
        assertEquals(1L, m.getLong("org.id"));
        assertEquals("2024-05-01", day(m.getDate("month")));
        assertEquals("001", m.getString("batchno"));
        assertEquals("91110000TAX1", m.getString("nsrsbh"));
        assertEquals("Taxpayer One", m.getString("nsrmc"));
        assertEquals("2024-05-31", day(m.getDate("skssqz")));
        assertEquals("drawback|editing|A", m.getString("type") + "|" + m.getString("declarestatus") + "|" + m.getString("billstatus"));
        assertTrue(m.getLong("id") > 100000L);
        assertTrue(m.getString("billno").startsWith("SBB-202405-"), m.getString("billno"));
        List<DynamicObject> out = m.getDynamicObjectCollection("entryentity");
        assertEquals("20240500100000001,20240500100000002", out.stream().map(r -> r.getString("subbillno")).collect(Collectors.joining(",")));
        assertEquals("EC10|INV-1|8471300000|Piece|1500.5", out.get(0).getString("customsno") + "|" + out.get(0).getString("invoiceno") + "|"
                + out.get(0).getString("goodsno.number") + "|" + out.get(0).getString("unit.name") + "|" + out.get(0).getBigDecimal("fobusd").stripTrailingZeros());
        assertEquals(m.getLong("id"), out.get(1).getLong("sbbid"));
        List<DynamicObject> in = m.getDynamicObjectCollection("entryentity1");
        assertEquals(new BigDecimal("130.00"), in.get(0).getBigDecimal("rebateamount"));
        assertEquals(new BigDecimal("43.33"), in.get(1).getBigDecimal("rebateamount"));
        assertEquals("P-2|91SUP2|8471300000", in.get(1).getString("voucherno") + "|" + in.get(1).getString("nsrsbh1") + "|" + in.get(1).getString("goodsno1.number"));
        assertEquals(List.of("当前组织未获得本应用的许可，无法使用此功能。"), FormDriver.notifications(page, "error"));
    }

    @Test
    void w2_saveRefusedByLicenceLeavesDraftsThenBehindLicenceWritesSbbidAndBillno() {
        // The refused save leaves its cause in the first operation result. Nothing is stored and
        // draft 201 stays unlinked. Behind the licence, save stores the bill and links drafts 201
        // and 202 by id and billno, while draft 204 keeps sbbid "0".
        IFormView page = generate();
        long id = page.getModel().getDataEntity().getLong("id");
        String billno = page.getModel().getDataEntity().getString("billno");
        FormDriver.itemClick(page, "save");
        assertTrue(FormDriver.operationResults(page).get(0).getMessage().startsWith("licence refused"));
        assertNull(BusinessDataServiceHelper.loadSingle(id, "tcetr_declare_main"));
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(201L, "tcetr_ckts_dgdj").getLong("sbbid"));
        TestData.operateBehindLicence(page, "save");
        assertEquals(billno, BusinessDataServiceHelper.loadSingle(id, "tcetr_declare_main").getString("billno"));
        for (long draft : new long[] {201L, 202L}) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(draft, "tcetr_ckts_dgdj");
            assertEquals(id + "|" + billno, d.getLong("sbbid") + "|" + d.getString("sbbbillno"));
        }
        assertEquals("0", BusinessDataServiceHelper.loadSingle(204L, "tcetr_ckts_dgdj").getString("sbbid"));
    }

    @Test
    void w3_statusOperationsRefusedByLicenceThenFollowStateRulesBehindIt() {
        // Submit is refused by the licence, so the record stays A with no success message.
        IFormView page = FormDriver.openBill("tcetr_wmqy_declare_query", 301L, null);
        FormDriver.itemClick(page, "submit");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(301L, "tcetr_declare_main").getString("billstatus"));
        assertTrue(FormDriver.notifications(page, "success").isEmpty());
        // Behind the licence, unaudit at B and unsubmit at C are each refused with a tip, leaving
        // B and C. Only submit, audit and the final unaudit succeed. Declared 302 refuses unaudit
        // and stays C.
        TestData.operateBehindLicence(page, "submit");
        assertEquals("B", page.getModel().getValue("billstatus"));
        TestData.operateBehindLicence(page, "unaudit");
        assertEquals("B", page.getModel().getValue("billstatus"));
        TestData.operateBehindLicence(page, "audit");
        assertEquals("C", page.getModel().getValue("billstatus"));
        TestData.operateBehindLicence(page, "unsubmit");
        TestData.operateBehindLicence(page, "unaudit");
        assertEquals("A", page.getModel().getValue("billstatus"));
        assertEquals(List.of("提交成功", "审核成功", "反审核成功"), FormDriver.notifications(page, "success"));
        assertEquals(List.of("Org 1组织2024-04属期请先提交审核", "Org 1组织2024-04属期:单据状态必须为已提交才能撤销。"), FormDriver.notifications(page, "tip"));
        IFormView declared = FormDriver.openBill("tcetr_wmqy_declare_query", 302L, null);
        TestData.operateBehindLicence(declared, "unaudit");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(302L, "tcetr_declare_main").getString("billstatus"));
        assertEquals(List.of("Org 1组织2024-03属期申报表已申报，不能反审核"), FormDriver.notifications(declared, "tip"));
    }

    @Test
    void w4_exportSheetOpensWorkbookOfThreeSheets() throws Exception {
        IFormView page = FormDriver.openBill("tcetr_wmqy_declare_query", 301L, null);
        // The exported file name joins the title, org name, period month and batch. The first
        // sheet has field keys in row 0 and values in row 1. The detail sheets are read as strings
        // with quantities, amounts and rates already formatted.
        TestData.operateBehindLicence(page, "exportsheet");
        String url = FormDriver.openedUrls(page).get(0);
        File file = TempFileCache.getFile(url);
        assertEquals("外贸企业出口退税申报表_Org 1202404_001.xlsx", file.getName());
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            assertEquals(3, wb.getNumberOfSheets());
            assertEquals("基本信息|外贸企业出口退税出口明细申报表|外贸企业出口退税进货明细申报表",
                    wb.getSheetName(0) + "|" + wb.getSheetName(1) + "|" + wb.getSheetName(2));
            assertEquals("Taxpayer One|91110000TAX1|2024-04|001|1234.50|100.00|0.00", row(wb.getSheetAt(0), 1));
            assertEquals("nsrmc|nsrsbh|month|batchno1|sbtse|zzsamount1|xfsamount", row(wb.getSheetAt(0), 0));
            assertEquals("1|20240400100000001|INV-9|EC90||2024-04-10|8471300000|Laptop|Piece|8.000|1500.50|||", row(wb.getSheetAt(1), 1));
            assertEquals("1|20240400100000001||1|P-9|91SUP1|2024-04-03|8471300000|Laptop|pcs|12.500|1000.00|0.1300|0.1300|130.00|",
                    row(wb.getSheetAt(2), 1));
        }
    }

    /**
     * Joins one row's cells with "|". The width comes from row 0's getLastCellNum, the count up to
     * its last cell, and missing cells read as empty, so "|||" at the end means three empty
     * trailing columns.
     */
    private static String row(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
            text.append(c == 0 ? "" : "|").append(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
        }
        return text.toString();
    }

    @Test
    void w5_viewDraftListsDraftsOfTheBatch() {
        IFormView page = FormDriver.openBill("tcetr_wmqy_declare_query", 301L, null);
        // Without the licence viewdraft opens nothing. Behind it, the tcetr_ckts_dgdj list opens
        // holding only DG-3, the draft of 301's batch.
        FormDriver.itemClick(page, "viewdraft");
        assertTrue(FormDriver.childViews(page).isEmpty());
        TestData.operateBehindLicence(page, "viewdraft");
        IFormView list = FormDriver.lastChild(page);
        assertEquals("tcetr_ckts_dgdj", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals(List.of("DG-3"), FormDriver.listRows(list).getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    void w6_monthRecomputesPeriodAndUnpermittedOrgIsCleared() {
        IFormView page = FormDriver.openBill("tcetr_wmqy_declare_query", 301L, null);
        // A February 2024 month gives the period 2024-02-01 to 2024-02-29, the leap-year month
        // end. Org 2 is not permitted, so it is cleared and reported as the second error entry.
        FormDriver.setValue(page, "month", "2024-02-01");
        assertEquals("2024-02-01|2024-02-29", day(page.getModel().getValue("skssqq")) + "|" + day(page.getModel().getValue("skssqz")));
        FormDriver.setValue(page, "org", 2L);
        assertNull(page.getModel().getValue("org"));
        assertEquals("您没有该税务组织的权限。", FormDriver.notifications(page, "error").get(1));
    }
}
