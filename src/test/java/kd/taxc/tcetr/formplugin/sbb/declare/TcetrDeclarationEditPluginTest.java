/*
 * Covers tcetr_declare_edit and the bdtaxr_declare page it embeds, reloading declare/data.json
 * before each case. The embedded page is found through the page id kept under declarepageid in the
 * parent's page cache. Its declareRequestData parameter is parsed into a DeclareRequestModel to
 * read the id, operation (edit or read), period, bill number and linked draft ids. Pages are
 * reached three ways: from the menu, from the etrscsum list hyperlink, or from the gesbb button on
 * the manufacturer draft list. Record 312 is locked by another user, and record 311 is an April
 * 2024 declaration.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormDriver;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcetr.TestData;

/** Declaration edit jobs E1-E7 on tcetr_declare_edit with its child page bdtaxr_declare. */
class TcetrDeclarationEditPluginTest {

    @BeforeEach
    void load() {
        TestData.load("declare/data.json");
    }

    /**
     * The parent keeps the embedded page's id under declarepageid. Each call looks it up again, so
     * it returns whichever child the cache names at that moment.
     */
    private static IFormView child(IFormView page) {
        return page.getView(page.getPageCache().get("declarepageid"));
    }

    /**
     * Parses the child's declareRequestData JSON each time, so a call made after save, edit or
     * cancel shows the operation and id as they are then.
     */
    private static DeclareRequestModel request(IFormView page) {
        return JSON.parseObject((String) child(page).getFormShowParameter().getCustomParams().get("declareRequestData"), DeclareRequestModel.class);
    }

    private static IFormView hyperlink(long pk) {
        IFormView list = FormDriver.openList("tcetr_declare_main", Map.of("templatetype", "etrscsum"));
        FormDriver.hyperLinkClick(list, pk, "billno");
        return FormDriver.lastChild(list);
    }

    /**
     * Selects manufacturer drafts 401 and 402 and generates a declaration for them, returning the
     * edit page that opens.
     */
    private static IFormView generate() {
        IFormView list = FormDriver.openList("tcetr_manufacturer_draft", null);
        FormDriver.selectListRows(list, 401L, 402L);
        FormDriver.itemClick(list, "gesbb");
        return FormDriver.lastChild(list);
    }

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tcetr_declare_main");
    }

    @Test
    void e1_menuOpensLastEditingDeclarationInEditMode() {
        // Opened from the menu with no record given, the page loads 311, org 1's editing
        // declaration for April 2024, in edit mode. The toolbar therefore shows only save and
        // cancel.
        IFormView page = FormDriver.openForm("tcetr_declare_edit", Map.of("templatetype", "etrscsum", "type", "etrscsum"));
        assertEquals(1L, ((DynamicObject) page.getModel().getValue("org")).getLong("id"));
        DeclareRequestModel req = request(page);
        assertEquals("311|edit|2024-04-01|2024-04-30|SBB-202404-0311", req.getId() + "|" + req.getOperation() + "|" + req.getSkssqq() + "|"
                + req.getSkssqz() + "|" + req.getBillNo());
        assertEquals("tabcontent", child(page).getFormShowParameter().getOpenStyle().getTargetKey());
        assertTrue(FormDriver.isVisible(page, "save") && FormDriver.isVisible(page, "cancel"));
        assertFalse(FormDriver.isVisible(page, "edit") || FormDriver.isVisible(page, "submit") || FormDriver.isVisible(page, "batchno"));
    }

    @Test
    void e2_manufacturerGesbbOpensNewDeclarationForTheDrafts() {
        IFormView page = generate();
        assertEquals("tcetr_declare_edit", page.getFormShowParameter().getFormId());
        DeclareRequestModel req = request(page);
        // A new declaration gets an id above 100000 and a May 2024 bill number. The request
        // carries the two draft ids joined as "401,402" under pkids.
        assertTrue(req.getId() > 100000L);
        assertEquals("etrscsum|edit|2024-05-01|401,402", req.getTemplateType() + "|" + req.getOperation() + "|" + req.getSkssqq() + "|"
                + req.getBusinessMap().get("pkids"));
        assertTrue(req.getBillNo().startsWith("SBB-202405-"));
        assertTrue(FormDriver.isVisible(page, "save"));
    }

    @Test
    void e3_listHyperlinkOpensDeclarationReadOnly() {
        IFormView page = hyperlink(311L);
        assertEquals("tcetr_declare_edit", page.getFormShowParameter().getFormId());
        assertEquals("311|read", request(page).getId() + "|" + request(page).getOperation());
        assertTrue(FormDriver.isVisible(page, "edit") && FormDriver.isVisible(page, "submit"));
        assertFalse(FormDriver.isVisible(page, "save"));
        assertEquals("50.00", ((BigDecimal) child(page).getModel().getValue("sbtse")).setScale(2).toPlainString());
    }

    @Test
    void e4_editLockSaveWritesBackAndCancel() {
        // 312 is locked by another user, so edit gives a tip and the request stays read.
        IFormView locked = hyperlink(312L);
        FormDriver.itemClick(locked, "edit");
        assertEquals(List.of("Li正在编辑该记录，请稍后再试或联系系统管理员。"), FormDriver.notifications(locked, "tip"));
        assertEquals("read", request(locked).getOperation());

        IFormView page = generate();
        // The amount is typed into the embedded page. Saving stores it on tcetr_declare_main with
        // billstatus A, links both drafts by id and billno, and puts the page back in read.
        FormDriver.setValue(child(page), "sbtse", new BigDecimal("88"));
        FormDriver.itemClick(page, "save");
        long id = request(page).getId();
        DynamicObject saved = stored(id);
        assertEquals("A|88", saved.getString("billstatus") + "|" + saved.getBigDecimal("sbtse").stripTrailingZeros().toPlainString());
        for (long draft : new long[] {401L, 402L}) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(draft, "tcetr_manufacturer_draft");
            assertEquals(id + "|" + saved.getString("billno"), d.getLong("sbbid") + "|" + d.getString("sbbbillno"));
        }
        assertEquals("read", request(page).getOperation());
        assertEquals(List.of("保存成功"), FormDriver.notifications(page, "success"));

        // Edit takes a bos_datalock row keyed by the record id as a string. Cancel after a change
        // asks for confirmation, and Yes returns to read and removes the lock.
        FormDriver.itemClick(page, "edit");
        assertTrue(QueryServiceHelper.exists("bos_datalock", new QFilter[] {new QFilter("objectid", "=", String.valueOf(id))}));
        FormDriver.setValue(child(page), "sbtse", new BigDecimal("99"));
        FormDriver.itemClick(page, "cancel");
        assertEquals(1, FormDriver.confirms(page).size());
        FormDriver.answerConfirm(page, MessageBoxResult.Yes);
        assertEquals("read", request(page).getOperation());
        assertFalse(QueryServiceHelper.exists("bos_datalock", new QFilter[] {new QFilter("objectid", "=", String.valueOf(id))}));

        // Edit followed straight by cancel, with nothing changed, leaves the recorded confirms at
        // one and the request at read.
        FormDriver.itemClick(page, "edit");
        FormDriver.itemClick(page, "cancel");
        assertEquals(1, FormDriver.confirms(page).size());
        assertEquals("read", request(page).getOperation());

        // Once the stored status is B, save is refused. Clearing the month gives a second error.
        // The lock taken by edit is still held after both failed saves.
        saved.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {saved});
        FormDriver.itemClick(page, "edit");
        FormDriver.itemClick(page, "save");
        assertEquals("申报表已经提交或已审核,不允许修改保存！", FormDriver.notifications(page, "error").get(0));
        FormDriver.itemClick(page, "edit");
        FormDriver.setValue(page, "month", null);
        FormDriver.itemClick(page, "save");
        assertEquals("申报年月不能为空", FormDriver.notifications(page, "error").get(1));
        assertTrue(QueryServiceHelper.exists("bos_datalock", new QFilter[] {new QFilter("objectid", "=", String.valueOf(id))}));
    }

    @Test
    void e4_cancelWithoutStoredDeclarationReleasesDraftsAndCloses() {
        // The declaration was never saved, and draft 405 is loaded already linked to its id.
        // Cancel then asks nothing, resets the draft to sbbid 0, empty billno and editing, and
        // closes the page.
        IFormView page = generate();
        long id = request(page).getId();
        DataStore.loadJson(new ByteArrayInputStream(("{\"tcetr_manufacturer_draft\": [{\"id\": 405, \"org\": 1, \"sbbid\": " + id
                + ", \"sbbbillno\": \"X\", \"declarestatus\": \"declared\"}]}").getBytes()));
        FormDriver.itemClick(page, "cancel");
        assertTrue(FormDriver.confirms(page).isEmpty());
        DynamicObject d = BusinessDataServiceHelper.loadSingle(405L, "tcetr_manufacturer_draft");
        assertEquals("0||editing", d.getLong("sbbid") + "|" + d.getString("sbbbillno") + "|" + d.getString("declarestatus"));
        assertTrue(((FormView) page).isClosed());
    }

    @Test
    void editLock_holderMayEditAndRunStateOperations() {
        // User 2 is the holder of 312's lock, so edit switches to edit mode and submit moves the
        // record to B without a lock tip.
        RequestContext.get().setCurrUserId(2L);
        IFormView page = hyperlink(312L);
        FormDriver.itemClick(page, "edit");
        assertEquals("edit", request(page).getOperation());
        FormDriver.itemClick(page, "submit");
        assertEquals("B", stored(312L).getString("billstatus"));
        assertTrue(FormDriver.notifications(page, "tip").isEmpty());
    }

    @Test
    void pkids_saveLinksDraftsOfOrgMonthBatchOrNoneWithoutBatch() {
        // For drawback, month is cleared and then set after batch 001, which picks declaration
        // 301. Save then links only draft 203 of that org, month and batch; draft 204 stays
        // unlinked.
        IFormView page = FormDriver.openForm("tcetr_declare_edit", Map.of("templatetype", "drawback", "type", "drawback"));
        FormDriver.setValue(page, "month", null);
        FormDriver.setValue(page, "batchno", "001");
        FormDriver.setValue(page, "month", "2024-04-01");
        assertEquals(301L, request(page).getId());
        FormDriver.itemClick(page, "save");
        assertEquals("301|SBB-202404-0301", draft("tcetr_ckts_dgdj", 203L));
        assertEquals("0|", draft("tcetr_ckts_dgdj", 204L));

        // An etrscsum declaration has no batch, so save stores pkids as "0" and draft 404 ends
        // unlinked.
        IFormView etrscsum = hyperlink(311L);
        FormDriver.itemClick(etrscsum, "edit");
        FormDriver.itemClick(etrscsum, "save");
        assertEquals("0", etrscsum.getPageCache().get("pkids"));
        assertEquals("0|", draft("tcetr_manufacturer_draft", 404L));
    }

    /**
     * Formats a draft's link as "sbbid|sbbbillno". An unlinked draft reads "0|".
     */
    private static String draft(String entity, long id) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(id, entity);
        return d.getLong("sbbid") + "|" + d.getString("sbbbillno");
    }

    @Test
    void e5_stateOperationsFollowRulesAndLockBlocks() {
        // Submit on the locked 312 is refused with a tip and billstatus stays A.
        IFormView locked = hyperlink(312L);
        FormDriver.itemClick(locked, "submit");
        assertEquals("A", stored(312L).getString("billstatus"));
        assertEquals(List.of("Li正在编辑该记录，请稍后再试或联系系统管理员。"), FormDriver.notifications(locked, "tip"));

        // 311 moves A to B on submit, which disables the submit button, and then B to C on audit.
        // Unsubmit at C is refused with a tip, while unaudit returns it to A.
        IFormView page = hyperlink(311L);
        FormDriver.itemClick(page, "submit");
        assertEquals("B", stored(311L).getString("billstatus"));
        assertFalse(FormDriver.isEnabled(page, "submit"));
        FormDriver.itemClick(page, "audit");
        assertEquals("C", stored(311L).getString("billstatus"));
        FormDriver.itemClick(page, "unsubmit");
        assertEquals(List.of("Org 1组织2024-04属期:单据状态必须为已提交才能撤销。"), FormDriver.notifications(page, "tip"));
        FormDriver.itemClick(page, "unaudit");
        assertEquals("A", stored(311L).getString("billstatus"));
    }

    @Test
    void e6_viewDraftListsDraftsOfTheDeclaration() {
        IFormView page = hyperlink(311L);
        // The draft list opened by viewdraft holds only MD-3, the draft linked to 311.
        FormDriver.itemClick(page, "viewdraft");
        IFormView list = FormDriver.lastChild(page);
        assertEquals("tcetr_manufacturer_draft", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals(List.of("MD-3"), FormDriver.listRows(list).getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    void e7_orgAndMonthReloadAndCallbackFillsAmounts() {
        IFormView page = FormDriver.openForm("tcetr_declare_edit", Map.of("templatetype", "etrscsum", "type", "etrscsum"));
        // March 2024 selects declaration 312. The sheet callback copies the child's amounts to the
        // parent: 70, 30 and 7. After the child's sbtse becomes 71.5, a second callback updates
        // only that amount.
        FormDriver.setValue(page, "month", "2024-03-01");
        assertEquals(312L, request(page).getId());
        FormDriver.clientCallBack(page, "sheet");
        assertEquals("70|30|7", amounts(page));
        FormDriver.setValue(child(page), "sbtse", new BigDecimal("71.5"));
        FormDriver.clientCallBack(page, "sheet");
        assertEquals("71.5|30|7", amounts(page));
        // Org 2 is rejected and org 1 stays. Org 3 is accepted, which clears the month and makes
        // the request point at org 3 with id 0.
        FormDriver.setValue(page, "org", 2L);
        assertEquals(1L, ((DynamicObject) page.getModel().getValue("org")).getLong("id"));
        FormDriver.setValue(page, "org", 3L);
        assertNull(page.getModel().getValue("month"));
        assertEquals("3|0", request(page).getOrgId() + "|" + request(page).getId());
    }

    /**
     * Joins the parent's sbtse, zzsamount and xfsamount with trailing zeros dropped, e.g.
     * "70|30|7".
     */
    private static String amounts(IFormView page) {
        return ((BigDecimal) page.getModel().getValue("sbtse")).stripTrailingZeros().toPlainString() + "|"
                + ((BigDecimal) page.getModel().getValue("zzsamount")).stripTrailingZeros().toPlainString() + "|"
                + ((BigDecimal) page.getModel().getValue("xfsamount")).stripTrailingZeros().toPlainString();
    }
}
