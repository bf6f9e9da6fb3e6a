/*
 * Exercises the declaration list toolbar and hyperlinks against records 101-106 (drawback) and
 * 201-203 (etrscsum) reloaded from declarelist/data.json before every case. Most cases go through
 * act, which opens a fresh drawback list, selects rows and clicks one toolbar item. They then read
 * back stored declarations, draft status, refund rows or the messages, confirms and operation
 * results the view collected. Several records carry states the cases depend on: 105 is locked by
 * another user and already declared, 101 is unaudited with later batch drafts, and 106 has
 * downstream refund info that blocks cancelling.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.tcetr.TestData;

/** Declaration list jobs L1-L10 driven on the drawback list (of tcetr_wmqy_declare_query) and the etrscsum list. */
class TaxDeclareQueryListPluginTest {

    @BeforeEach
    void load() {
        TestData.load("declarelist/data.json");
    }

    /** The drawback declaration list is the list of tcetr_wmqy_declare_query; the others list tcetr_declare_main. */
    static IFormView list(String type) {
        // Only the drawback type lists a different bill form. Every other template type, such as
        // etrscsum, lists tcetr_declare_main.
        String billFormId = "drawback".equals(type) ? "tcetr_wmqy_declare_query" : "tcetr_declare_main";
        return FormDriver.openList(billFormId, Map.of("templatetype", type));
    }

    /**
     * A new list view is opened on each call. The returned view's notifications and results
     * therefore come only from this one click on the selected pks.
     */
    static IFormView act(String op, Object... pks) {
        IFormView view = list("drawback");
        FormDriver.selectListRows(view, pks);
        FormDriver.itemClick(view, op);
        return view;
    }

    static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tcetr_declare_main");
    }

    /**
     * Reads the status of an export-drawback draft (tcetr_ckts_dgdj) so apply and cancel can be
     * checked for carrying over to drafts.
     */
    static String draftStatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tcetr_ckts_dgdj").getString("declarestatus");
    }

    static List<Long> rowIds(IFormView view) {
        return FormDriver.listRows(view).getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Takes the last operation result the view recorded. With no results, get(-1) throws
     * IndexOutOfBoundsException, so callers use it only after an operation that reports one.
     */
    static OperationResult shownResult(IFormView view) {
        List<OperationResult> results = FormDriver.operationResults(view);
        return results.get(results.size() - 1);
    }

    /**
     * Reads refund rows for the given declaration numbers, sorted by declarenum then taxcategory,
     * as "num category amount office". The amount is stripped of trailing zeros, so 100.00 becomes
     * 1E+2 and then "100" through toPlainString. An unmatched number yields an empty list.
     */
    static List<String> refunds(String... nums) {
        return QueryServiceHelper.query("tpo_taxrefundinfo", "declarenum,taxcategory,refundableamount,taxoffice",
                new QFilter[] {new QFilter("declarenum", "in", List.of(nums))}, "declarenum,taxcategory").stream()
                .map(r -> r.getString("declarenum") + " " + r.getLong("taxcategory") + " "
                        + r.getBigDecimal("refundableamount").stripTrailingZeros().toPlainString() + " " + r.getLong("taxoffice"))
                .collect(Collectors.toList());
    }

    @Test
    void l1_rowsOfTheTemplateTypeWithPeriodColumnAndCachedStartDate() {
        IFormView view = list("drawback");
        assertEquals(List.of(101L, 102L, 103L, 104L, 105L, 106L), rowIds(view));
        // The period column joins start and end date with "~", here the January 2024 period of the
        // first row, 101.
        assertEquals("2024-01-01~2024-01-31", FormDriver.listRows(view).getFormatValues().get(0).get("skssqq"));
        FormDriver.searchList(view, "skssqq", "2024-03-01", "2024-04-30");
        // The period search is kept in the page cache as a JSON array of its two bounds. Only 103
        // and 104 fall in March to April.
        assertEquals("[\"2024-03-01\",\"2024-04-30\"]", view.getPageCache().get("skssqq"));
        assertEquals(List.of(103L, 104L), rowIds(view));
        assertEquals(List.of(201L, 202L, 203L), rowIds(list("etrscsum")));
    }

    @Test
    void l2_recordsLockedByAnotherUserBlockDeleteAndStatusOperations() {
        // 105 is locked by another user, so delete ends in a tip naming the locking user and
        // record, and the record stays stored.
        IFormView view = act("delete", 105L);
        assertEquals(List.of("Bob正在编辑SBB105记录，请稍后再试或联系系统管理员。\r\n"), FormDriver.notifications(view, "tip"));
        assertNotNull(stored(105));
        // With the locked 105 in the selection, unaudit is refused as a whole through a single
        // failure confirm. No notification and no operation result are left.
        view = act("unaudit", 105L, 106L);
        assertEquals(List.of("操作失败"), FormDriver.confirms(view));
        assertTrue(FormDriver.notifications(view).isEmpty());
        assertTrue(FormDriver.operationResults(view).isEmpty());
    }

    @Test
    void l3_submitUnsubmitAuditUnauditFromTheList() {
        IFormView view = list("drawback");
        FormDriver.selectListRows(view, 101L);
        // Each pair is an operation and the billstatus expected after it: A after unsubmit and
        // unaudit, B after submit, C after audit. The operation name is passed as the assertion
        // message so a failing step is identified.
        String[][] steps = {{"submit", "B"}, {"unsubmit", "A"}, {"submit", "B"}, {"audit", "C"}, {"unaudit", "A"}};
        for (String[] step : steps) {
            FormDriver.itemClick(view, step[0]);
            assertEquals(step[1], stored(101).getString("billstatus"), step[0]);
        }
        assertEquals(List.of("提交成功", "撤销成功", "提交成功", "审核成功", "反审核成功"), FormDriver.notifications(view, "success"));
        // The auditor id is still 1 after unaudit has returned the record to A.
        assertEquals(1L, stored(101).getLong("auditor.id"));
    }

    @Test
    void l4_applyDeclaresAuditedRecordsAndTheirDraftsAndSendsRefundInfo() {
        // Both records are audited, so apply marks them declared with declarer and date. It
        // carries the declared status to drafts 304 and 305 and writes one refund row per tax
        // category: two for SBB103, one for SBB104, all under office 77.
        IFormView view = act("apply", 103L, 104L);
        assertEquals(List.of("操作成功"), FormDriver.notifications(view));
        for (long id : new long[] {103L, 104L}) {
            assertEquals("declared", stored(id).getString("declarestatus"));
            assertEquals(1L, stored(id).getLong("declarer.id"));
            assertNotNull(stored(id).getDate("declaredate"));
        }
        assertEquals("declared", draftStatus(304L));
        assertEquals("declared", draftStatus(305L));
        assertEquals(List.of("SBB103 1 100 77", "SBB103 2 50 77", "SBB104 1 80 77"), refunds("SBB103", "SBB104"));
    }

    @Test
    void l5_cancelApplyDeletesRefundInfoAndReturnsToEditing() {
        // Cancelling 105 returns the record and its draft 306 to editing, clears the declare date
        // and removes every SBB105 refund row.
        IFormView view = act("cancelapply", 105L);
        assertEquals(List.of("操作成功"), FormDriver.notifications(view));
        assertEquals("editing", stored(105).getString("declarestatus"));
        assertNull(stored(105).getDate("declaredate"));
        assertEquals("editing", draftStatus(306L));
        assertTrue(refunds("SBB105").isEmpty());
    }

    @Test
    void applyAndCancelApplyPartialFailures() {
        // Unaudited 101 makes the whole apply fail with one error. Audited 103 is left editing,
        // with its draft 304 and no refund rows.
        IFormView view = act("apply", 103L, 101L);
        assertEquals(List.of("已审核的申报表才能提交申报: Org 1 2024年01月01日 至 2024年01月31日 不符合条件" + System.lineSeparator()),
                FormDriver.notifications(view, "error"));
        assertEquals("editing", stored(103).getString("declarestatus"));
        assertEquals("editing", draftStatus(304L));
        assertTrue(refunds("SBB103").isEmpty());
        // Adding the already declared 105 turns the refusal into a failed operation result whose
        // message names 105's May period.
        view = act("apply", 103L, 101L, 105L);
        assertFalse(shownResult(view).isSuccess());
        assertTrue(shownResult(view).getMessage().contains(
                "只有申报状态未申报或申报失败状态可确认申报: Org 1 2024年05月01日 至 2024年05月31日 不符合条件"));
        // Cancelling works per record here: 105 returns to editing, while 106 is refused because
        // of its refund row. That row (category 1, amount 70, office 0), its declared status and
        // its draft 307 are kept.
        view = act("cancelapply", 105L, 106L);
        assertEquals(List.of("申报表编号：SBB106取消失败，下游的退税信息为未退税或未生成凭证，才能取消申报" + System.lineSeparator()),
                FormDriver.notifications(view, "error"));
        assertEquals("editing", stored(105).getString("declarestatus"));
        assertEquals("declared", stored(106).getString("declarestatus"));
        assertEquals("declared", draftStatus(307L));
        assertEquals(List.of("SBB106 1 70 0"), refunds("SBB106"));
        // Undeclared 103 and blocked 106 together put both refusal reasons into the one operation
        // result message.
        view = act("cancelapply", 103L, 106L);
        String message = shownResult(view).getMessage();
        assertTrue(message.contains("只有申报状态为申报成功可取消申报: Org 1 2024年03月01日 至 2024年03月31日 外贸企业出口退税申报不符合条件"));
        assertTrue(message.contains("申报表编号：SBB106取消失败"));
    }

    @Test
    void l6_exportFillsTheDeclarationTemplateAsXlsx() throws IOException {
        // Exporting one record opens a temp-file URL whose xlsx name joins the template name, org
        // name and period month. Cells are read as strings, and the regex drops a trailing ".0…"
        // so "100" and "100.0" both match.
        IFormView view = act("export", 103L);
        String url = FormDriver.openedUrls(view).get(0);
        assertEquals("外贸企业出口退税申报_Org 12024-03.xlsx", TempFileCache.getFile(url).getName());
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(TempFileCache.getFile(url)))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Taxpayer", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Org 1", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("202403", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("100", sheet.getRow(2).getCell(1).getStringCellValue().replaceAll("\\.0+$", ""));
        }
        // Selecting two records is refused with a tip and produces no file.
        view = act("export", 103L, 104L);
        assertEquals(List.of("暂不支持导出多份申报表，请选择一条申报记录再操作导出"), FormDriver.notifications(view, "tip"));
    }

    @Test
    void l7_importOpensTheDialogAndRefreshesTheListOnClose() {
        IFormView view = list("drawback");
        // Import opens bdtaxr_import_dialog_new, restricted to the list's template type through
        // templatetypelist.
        FormDriver.itemClick(view, "import");
        FormView dialog = FormDriver.lastChild(view);
        assertEquals("bdtaxr_import_dialog_new", dialog.getFormShowParameter().getFormId());
        assertEquals(List.of("drawback"), dialog.getFormShowParameter().getCustomParam("templatetypelist"));
        // A record saved while the dialog is open stays out of the list, which keeps 6 rows. The
        // list only reloads to 7 when the dialog is closed.
        DynamicObject imported = BusinessDataServiceHelper.newDynamicObject("tcetr_declare_main");
        imported.set("type", "drawback");
        SaveServiceHelper.save(new DynamicObject[] {imported});
        assertEquals(6, rowIds(view).size());
        FormDriver.close(dialog);
        assertEquals(7, rowIds(view).size());
    }

    @Test
    void l8_viewFlowchartOfOneRecordInAWorkflow() {
        // 103 is in a workflow, so the flowchart view opens with its id as a string businesskey.
        // 101 is not, and gets an error with no child view.
        IFormView view = act("viewflowchart", 103L);
        assertEquals("103", FormDriver.lastChild(view).getFormShowParameter().getCustomParam("businesskey"));
        view = act("viewflowchart", 101L);
        assertEquals(List.of("单据不在流程中，无法查看流程图"), FormDriver.notifications(view, "error"));
        assertTrue(FormDriver.childViews(view).isEmpty());
        view = act("viewflowchart", 101L, 103L);
        assertEquals(List.of("暂不支持查看多个流程记录，请选择一条申报记录再操作"), FormDriver.notifications(view, "tip"));
    }

    @Test
    void l9_hyperlinkOpensTheDeclarePageOrWhenDeclaredTheShowPage() {
        IFormView view = list("etrscsum");
        // Editing record 201 opens tcetr_declare_edit with its id as sbbid. Declared 202 opens
        // tcetr_declare_show with a request whose operation is read.
        FormDriver.hyperLinkClick(view, 201L, "billno");
        FormView page = FormDriver.lastChild(view);
        assertEquals("tcetr_declare_edit", page.getFormShowParameter().getFormId());
        assertEquals("201", page.getFormShowParameter().getCustomParam("sbbid"));
        FormDriver.hyperLinkClick(view, 202L, "billno");
        page = FormDriver.lastChild(view);
        assertEquals("tcetr_declare_show", page.getFormShowParameter().getFormId());
        assertTrue(((String) page.getFormShowParameter().getCustomParam("declareRequestData")).contains("\"operation\":\"read\""));
        view = list("drawback");
        // Drawback rows open the tcetr_wmqy_declare_query bill whether editing (101) or declared
        // (105). It loads the clicked billno and reports the licence message as an error.
        for (long id : new long[] {101L, 105L}) {
            FormDriver.hyperLinkClick(view, id, "billno");
            page = FormDriver.lastChild(view);
            assertEquals("tcetr_wmqy_declare_query", page.getFormShowParameter().getFormId());
            assertEquals("SBB" + id, page.getModel().getValue("billno"));
            assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), FormDriver.notifications(page, "error"));
        }
    }

    @Test
    void l10_deleteRefusedWithLaterBatchDraftsElseReportDataDeletedAndDraftsReleased() {
        // 101's org already has drafts of a later batch for January 2024, so delete is refused
        // with that reason and the record stays.
        IFormView view = act("delete", 101L);
        assertNotNull(stored(101));
        assertTrue(shownResult(view).getMessage().startsWith(
                "Org 1在2024年01月01日-2024年01月31日已生成后续“批次”的底稿"));
        // Deleting 102 also removes its out detail 501 and in detail 503 but keeps 502. It unlinks
        // draft 303 (sbbid 0, empty billno, editing) and drops 102 from the refreshed list.
        view = act("delete", 102L);
        assertTrue(shownResult(view).isSuccess());
        assertNull(stored(102));
        assertNull(BusinessDataServiceHelper.loadSingle(501L, "tcetr_drawback_out_detail"));
        assertNull(BusinessDataServiceHelper.loadSingle(503L, "tcetr_drawback_in_detail"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(502L, "tcetr_drawback_out_detail"));
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(303L, "tcetr_ckts_dgdj");
        assertEquals(0L, draft.getLong("sbbid"));
        assertEquals("", draft.getString("sbbbillno"));
        assertEquals("editing", draft.getString("declarestatus"));
        assertEquals(List.of(101L, 103L, 104L, 105L, 106L), rowIds(view));
    }
}
