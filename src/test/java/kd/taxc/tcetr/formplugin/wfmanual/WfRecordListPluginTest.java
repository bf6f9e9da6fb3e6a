/*
 * Opens the write-off record lists through FormDriver and checks which rows WfRecordListPlugin
 * shows, plus its draft creation, draft viewing and reverse write-off. The plugin reads the
 * wftypeid parameter, which is given as one id or as ids joined by commas. Draft creation through
 * a menu click stops at the licence validator. For that reason afterOperation hands a chosen
 * OperationResult straight to each plug-in's afterDoOperation: passed() builds a successful one,
 * and one test builds one that carries validation errors. Draft state is read back from the stored
 * record after each step.
 */
package kd.taxc.tcetr.formplugin.wfmanual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormDriver;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.tcetr.common.constant.WriteOffConstant;
import kd.taxc.tcetr.TestData;

/** Write-off record list jobs X1-X4 (foreign-trade and manufacturer records). */
class WfRecordListPluginTest {

    private static final String WMQY = "tcetr_updownwfrecord";

    @BeforeEach
    void setUp() {
        // The fixture is reloaded so that each record's iscreatedraft value starts again from the
        // file.
        TestData.load("writeoff/data.json");
    }

    private static IFormView list(String entity, Object wfTypeId) {
        return FormDriver.openList(entity, Map.of("wftypeid", wfTypeId));
    }

    /**
     * Ids come back in list order, so x1 checks their order as well.
     */
    private static List<Long> rows(IFormView list) {
        List<Long> ids = new ArrayList<>();
        FormDriver.listRows(list).getRows().forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * Reads the stored record rather than the list row, so writes made by the plugin or by the
     * draft page are seen.
     */
    private static String draftState(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("iscreatedraft");
    }

    /**
     * Every plug-in on the list view is cast to WfRecordListPlugin; a plug-in of any other type
     * would make the cast throw.
     */
    private static void afterOperation(IFormView list, String key, OperationResult result) {
        FormOperate operate = new FormOperate(key, OperateOption.create(), list.getEntityId(), new LocaleString(key));
        list.getService(FormViewPluginProxy.class).getPlugIns().forEach(p -> ((WfRecordListPlugin) p)
                .afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
    }

    /**
     * The success pk ids tell the plugin which records the draft is for.
     */
    private static OperationResult passed(Object... pks) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.getSuccessPkIds().addAll(List.of(pks));
        return result;
    }

    @Test
    void x1_rowsOfTheWriteOffTypesAndHhcbHiddenForManufacturer() {
        IFormView wmqy = list(WMQY, WriteOffConstant.WRITEOFF_WMQY);
        assertEquals(List.of(101L, 102L, 103L, 104L), rows(wmqy));
        assertTrue(FormDriver.isVisible(wmqy, "hhcb"));
        assertEquals(5, rows(list(WMQY, WriteOffConstant.WRITEOFF_WMQY + "," + WriteOffConstant.WRITEOFF_WMQY_ELC)).size());
        IFormView scqy = list("tcetr_wfrecord_scqy", WriteOffConstant.WRITEOFF_SCQY);
        assertEquals(List.of(111L), rows(scqy));
        assertFalse(FormDriver.isVisible(scqy, "hhcb"));
    }

    @Test
    void x2_createDraftRefusedByLicenceValidator() {
        IFormView list = list(WMQY, WriteOffConstant.WRITEOFF_WMQY);
        FormDriver.selectListRows(list, 101L);
        FormDriver.itemClick(list, "createdraft");
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), FormDriver.notifications(list, "error"));
        assertTrue(FormDriver.childViews(list).isEmpty());
        assertEquals("0", draftState(WMQY, 101L));
    }

    @Test
    void x2_draftOpensUnderOrgLockFromBehindLicenceValidator() {
        IFormView list = list(WMQY, WriteOffConstant.WRITEOFF_WMQY);
        // The plugin locks createdraft: followed by the org id, so holding this key must make the
        // first attempt refuse with an error that names Org 1.
        DLock other = DLock.createReentrant("createdraft:1", "another draft");
        assertTrue(other.tryLock(0));
        try {
            afterOperation(list, "createdraft", passed(101L));
        } finally {
            other.unlock();
        }
        assertTrue(FormDriver.notifications(list, "error").get(0).contains("Org 1"));
        assertTrue(FormDriver.childViews(list).isEmpty());
        assertEquals("0", draftState(WMQY, 101L));

        // Once the key is free, a tcetr_ckts_dgdj draft page opens with source createdraft and
        // wfRecordId [101].
        afterOperation(list, "createdraft", passed(101L));
        FormView draft = FormDriver.lastChild(list);
        assertEquals("tcetr_ckts_dgdj", draft.getEntityId());
        assertEquals("createdraft", draft.getFormShowParameter().getCustomParam("source"));
        assertEquals(List.of(101), draft.getFormShowParameter().getCustomParam("wfRecordId"));
        assertFalse(FormDriver.notifications(draft, "error").isEmpty(), "the draft reports its refused save");
        // The record is set to 2 when the draft opens. The draft's own save is then refused, and
        // that refusal sets it back to 0.
        assertEquals("0", draftState(WMQY, 101L), "marked 2, then released by the draft's refused save");

        IFormView scqy = list("tcetr_wfrecord_scqy", WriteOffConstant.WRITEOFF_SCQY);
        // The manufacturer list opens tcetr_manufacturer_draft instead.
        afterOperation(scqy, "createdraft", passed(111L));
        assertEquals("tcetr_manufacturer_draft", FormDriver.lastChild(scqy).getEntityId());
    }

    @Test
    void createDraftErrorsShownInKeyOrder() {
        IFormView list = list(WMQY, WriteOffConstant.WRITEOFF_WMQY);
        OperationResult result = new OperationResult();
        // isCreateDraft is added twice, so that key holds two errors, and its shown message is
        // both lines joined.
        for (String key : new String[] {"orgnotauth", "isCreateDraft", "isCreateDraft", "sameQylx", "sameOrg"}) {
            ValidateResult error = new ValidateResult();
            error.setMessage(key);
            result.getValidateResult().addValidateError(key, error);
        }
        afterOperation(list, "createdraft", result);
        // Each call shows only one error group, picked in this order: sameOrg as a tip, then
        // sameQylx as a second tip, then isCreateDraft as an operation result, and last orgnotauth
        // as an error. Each group is cleared before the next call so the following one surfaces.
        assertEquals(List.of("sameOrg"), FormDriver.notifications(list, "tip"));
        result.getValidateResult().getValidateErrors("sameOrg").clear();
        afterOperation(list, "createdraft", result);
        assertEquals("sameQylx", FormDriver.notifications(list, "tip").get(1));
        result.getValidateResult().getValidateErrors("sameQylx").clear();
        afterOperation(list, "createdraft", result);
        List<OperationResult> shown = FormDriver.operationResults(list);
        assertEquals("isCreateDraft" + System.lineSeparator() + "isCreateDraft", shown.get(shown.size() - 1).getMessage());
        result.getValidateResult().getValidateErrors("isCreateDraft").clear();
        afterOperation(list, "createdraft", result);
        assertEquals(List.of("orgnotauth"), FormDriver.notifications(list, "error"));
        // No draft page opens while any validation error remains.
        assertTrue(FormDriver.childViews(list).isEmpty());
    }

    @Test
    void x3_viewDraftOpensGeneratedDraftOnly() {
        // Selecting 101 with 103, or 104 alone, gives a tip each time and opens nothing; only 103
        // on its own opens its stored draft DG-1.
        IFormView list = list(WMQY, WriteOffConstant.WRITEOFF_WMQY);
        FormDriver.selectListRows(list, 101L, 103L);
        FormDriver.itemClick(list, "viewdraft");
        FormDriver.selectListRows(list, 104L);
        FormDriver.itemClick(list, "viewdraft");
        assertEquals(2, FormDriver.notifications(list, "tip").size());
        assertTrue(FormDriver.childViews(list).isEmpty());
        FormDriver.selectListRows(list, 103L);
        FormDriver.itemClick(list, "viewdraft");
        FormView draft = FormDriver.lastChild(list);
        assertEquals("tcetr_ckts_dgdj", draft.getEntityId());
        assertEquals("DG-1", draft.getModel().getValue("billno"));
    }

    @Test
    void x4_reverseWriteOffRefusedWhileDraftExistsOrIsBeingGenerated() {
        // Records 103 and 104 are refused in one failed result that names both, W3 and W4, each
        // with its own reason.
        IFormView list = list(WMQY, WriteOffConstant.WRITEOFF_WMQY);
        FormDriver.selectListRows(list, 103L, 104L);
        FormDriver.itemClick(list, "backwriteoff");
        OperationResult refused = FormDriver.operationResults(list).get(0);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("核销序号W3的核销结果已生成底稿，不支持反核销"), refused.getMessage());
        assertTrue(refused.getMessage().contains("核销序号W4的核销结果生成底稿进行中，不支持反核销"), refused.getMessage());
        // Record 101 reverses successfully and opens no page.
        FormDriver.selectListRows(list, 101L);
        FormDriver.itemClick(list, "backwriteoff");
        assertTrue(FormDriver.operationResults(list).get(1).isSuccess());
        assertNull(FormDriver.lastChild(list));
    }
}
