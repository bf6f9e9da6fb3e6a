/*
 * Drives the write-off edit forms through FormDriver and checks what WfManualEditPlugin does on
 * open, on query, on automatic and manual write-off, on org picking and on task clicks. Operations
 * started with invokeOperation stop at the licence refusal. To reach the code after that point,
 * autoFromBehindLicence hands a successful wfauto1 result straight to the plugin's
 * afterDoOperation. The write-off request recorded by WriteOffServiceImpl then shows the type id,
 * scheme and per-bill-type filters the plugin built. The reloaded grids, notices and button states
 * show how the form was left afterwards.
 */
package kd.taxc.tcetr.formplugin.wfmanual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.mpscmm.mscommon.mservice.common.impl.WriteOffServiceImpl;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.common.constant.WriteOffConstant;
import kd.taxc.tcetr.TestData;

/** Write-off jobs F1-F6 on the foreign-trade and manufacturer write-off forms, tried from behind the licence. */
class WfManualEditPluginTest {

    /**
     * SMART is the only form that also gets an input date range in open, and its request carries
     * three bill types; SCQY carries two.
     */
    private static final String SMART = "tcetr_smart_allocation";
    private static final String SCQY = "tcetr_scqy_wfmanualtpl";

    @BeforeEach
    void setUp() {
        // REQUESTS and LOGS are static lists, so they are emptied before each test; that is what
        // lets get(0) and size() refer to the current test's own calls.
        TestData.load("writeoff/data.json");
        WriteOffServiceImpl.REQUESTS.clear();
        LogServiceHelper.LOGS.clear();
    }

    /**
     * The custom parameter picks the write-off group or type, for example wfGroupNum=wmgroup or
     * wftypenumber=scqy. Scheme 41 is set here because f3 expects exactly 41 as sub_wf_scheme in
     * the request.
     */
    private static IFormView open(String formId, String param, String value) {
        IFormView view = FormDriver.openForm(formId, Map.of(param, value));
        setDates(view, "", "2024-03-01", "2024-03-31");
        setDates(view, "export", "2024-05-01", "2024-05-31");
        if (SMART.equals(formId)) {
            setDates(view, "input", "2024-03-01", "2024-03-31");
        }
        FormDriver.setValue(view, "wfscheme", 41L);
        return view;
    }

    /**
     * Field keys are built from the prefix: "" gives startdate/enddate, "export" gives
     * exportstartdate/exportenddate and "input" gives inputstartdate/inputenddate.
     */
    private static void setDates(IFormView view, String prefix, String start, String end) {
        FormDriver.setValue(view, prefix + "startdate", DateUtils.stringToDate(start));
        FormDriver.setValue(view, prefix + "enddate", DateUtils.stringToDate(end));
    }

    /**
     * Builds a successful wfauto1 result and passes it to afterDoOperation, so the plugin acts as
     * if the operation had passed its validation.
     */
    private static void autoFromBehindLicence(IFormView view) {
        OperationResult ok = new OperationResult();
        ok.setSuccess(true);
        FormOperate operate = new FormOperate("wfauto1", OperateOption.create(), view.getEntityId(), new LocaleString("auto"));
        // Only instances of WfManualEditPlugin get the event; any other plug-in on the view is
        // skipped.
        view.getService(FormViewPluginProxy.class).getPlugIns().stream().filter(p -> p instanceof WfManualEditPlugin)
                .forEach(p -> ((WfManualEditPlugin) p).afterDoOperation(new AfterDoOperationEventArgs(operate, "wfauto1", ok)));
    }

    /**
     * Values come back in grid row order, so comparing with List.of checks both the rows and their
     * order.
     */
    private static List<String> column(IFormView view, String entry, String field) {
        List<String> values = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(r -> values.add(r.getString(field)));
        return values;
    }

    /**
     * org holds a base-data object; if the field is empty the cast yields null and getLong throws.
     */
    private static long orgOf(IFormView view) {
        return ((DynamicObject) view.getModel().getValue("org")).getLong("id");
    }

    @Test
    void f1_defaultsPermittedTaxOrgAndLastMonth() {
        // No org parameter is passed, so the org and all date fields must come from the plugin's
        // defaults.
        IFormView view = FormDriver.openForm(SMART, Map.of("wfGroupNum", "wmgroup"));
        Date last = DateUtils.getLastMaxMonthDate();
        assertTrue(FormDriver.notifications(view, "error").contains(LicenseCheckServiceHelper.MESSAGE));
        assertEquals(1L, orgOf(view));
        // The defaults cover the month of getLastMaxMonthDate: the start is its first day, and
        // both the input end and the export end are its last day.
        assertEquals(DateUtils.getFirstDateOfMonth(last), view.getModel().getValue("startdate"));
        assertEquals(DateUtils.getLastDateOfMonth(last), view.getModel().getValue("inputenddate"));
        assertEquals(DateUtils.getLastDateOfMonth(last), view.getModel().getValue("exportenddate"));
        // An org passed as a parameter is kept when permitted (2), but org 4 falls back to the
        // default org 1.
        assertEquals(2L, orgOf(FormDriver.openForm(SMART, Map.of("org", "2"))));
        assertEquals(1L, orgOf(FormDriver.openForm(SMART, Map.of("org", "4"))));
    }

    @Test
    void f2_queryNeedsOrgAndDates() {
        IFormView view = open(SMART, "wfGroupNum", "wmgroup");
        FormDriver.setValue(view, "org", null);
        FormDriver.invokeOperation(view, "query");
        assertTrue(FormDriver.notifications(view, "error").contains("请选择查询的税务组织"));
        // The org is restored before enddate is cleared, so the second refusal can only come from
        // the date check.
        FormDriver.setValue(view, "org", 1L);
        FormDriver.setValue(view, "enddate", null);
        FormDriver.invokeOperation(view, "query");
        assertTrue(FormDriver.notifications(view, "error").contains("请选择查询日期范围"));
    }

    @Test
    void f3_autoWriteOffFromBehindLicenceRunsTaskWithTypeFiltersAndReloadsGrids() {
        IFormView view = open(SMART, "wfGroupNum", "wmgroup");
        // Right after open the grids are still empty, so the operation is refused before any
        // write-off starts.
        FormDriver.invokeOperation(view, "wfauto1");
        assertTrue(FormDriver.notifications(view, "error").contains("核销失败：出口报关单、发票均有数据才能核销。"));
        // An empty scheme is refused even when the operation itself reported success.
        FormDriver.setValue(view, "wfscheme", null);
        autoFromBehindLicence(view);
        assertTrue(FormDriver.notifications(view, "error").contains("核销方案不能为空。"));
        FormDriver.setValue(view, "wfscheme", 41L);
        autoFromBehindLicence(view);

        assertEquals(1, WriteOffServiceImpl.REQUESTS.size());
        WriteOffServiceImpl.Request request = WriteOffServiceImpl.REQUESTS.get(0);
        // The request's type id is the foreign-trade constant, and the schema map carries scheme
        // 41 from open with sub_equalsfirst set to true.
        assertEquals(WriteOffConstant.WRITEOFF_WMQY.longValue(), request.wfTypeId);
        assertEquals(41, ((Number) request.schemaMap.get("sub_wf_scheme")).intValue());
        assertEquals(Boolean.TRUE, request.schemaMap.get("sub_equalsfirst"));
        // There is one condition map per bill type, keyed 61, 62 and 63 in that order.
        assertEquals(List.of("61", "62", "63"), new ArrayList<>(request.conditionsMap.keySet()));
        String declarations = request.conditionsMap.get("61").get("pageFilter");
        // The org column differs by bill type: 61 filters on org and exportdate, while 63 filters
        // on taxorg and issuetime.
        assertTrue(declarations.contains("org = 1") && declarations.contains("exportdate"), declarations);
        assertTrue(request.conditionsMap.get("61").get("wfTypeCFilter").contains("billstatus"));
        assertTrue(request.conditionsMap.get("62").get("pageFilter").contains("authenticate_time"));
        String invoices = request.conditionsMap.get("63").get("pageFilter");
        assertTrue(invoices.contains("taxorg = 1") && invoices.contains("issuetime"), invoices);
        assertEquals(1, ((Number) request.extParam.get("org")).intValue());

        // After the run the three grids reload with one row each, the auto button is enabled again
        // and btncurwf stays hidden.
        assertTrue(FormDriver.notifications(view, "success").get(0).contains("外贸自动核销任务运行结束"));
        assertEquals(List.of("D-IN"), column(view, "entry_a", "billno_a"));
        assertEquals(List.of("P-IN"), column(view, "entry_b", "invoice_no_b"));
        assertEquals(List.of("S-IN"), column(view, "entry_c", "invoiceno_c"));
        assertTrue(FormDriver.isEnabled(view, "btnautowf1"));
        assertFalse(FormDriver.isVisible(view, "btncurwf"));
    }

    @Test
    void f3_busyOrgRefusedFromBehindLicenceWhileLockHeld() {
        IFormView view = open(SMART, "wfGroupNum", "wmgroup");
        DLock running = DLock.createReentrant("wmautowftasklockkey:1", "another run");
        // tryLock(0) returns at once, so the test fails rather than waits if the key is already
        // taken.
        assertTrue(running.tryLock(0));
        try {
            autoFromBehindLicence(view);
        } finally {
            // The lock is released in finally so the retry at the end of the test finds it free
            // even if the call throws.
            running.unlock();
        }
        assertTrue(WriteOffServiceImpl.REQUESTS.isEmpty());
        assertTrue(FormDriver.notifications(view, "error").contains("当前组织[Org 1]已有任务在执行。"));
        // While refused, no request is sent, no grid is loaded, and the error names the org as Org
        // 1.
        assertTrue(view.getModel().getEntryEntity("entry_a").isEmpty());
        assertTrue(FormDriver.isEnabled(view, "btnautowf1"));
        autoFromBehindLicence(view);
        assertEquals(1, WriteOffServiceImpl.REQUESTS.size(), "the lock is free again");
    }

    @Test
    void f4_manualWriteOffNeedsTickedRowsInEveryGridBeforeLicence() {
        IFormView view = open(SMART, "wfGroupNum", "wmgroup");
        autoFromBehindLicence(view);
        FormDriver.tickRows(view, "entry_a", 0);
        FormDriver.tickRows(view, "entry_b", 0);
        FormDriver.invokeOperation(view, "wfmanual");
        String refused = "核销失败：出口报关单、发票均选有数据才能核销。";
        assertTrue(FormDriver.notifications(view, "error").contains(refused));
        // The refusal leaves the whole field true.
        assertEquals(Boolean.TRUE, view.getModel().getValue("whole"));
        FormDriver.tickRows(view, "entry_c", 0);
        // Errors from before are counted so that only messages added by the second call are
        // compared; the only new one must be the licence message.
        int before = FormDriver.notifications(view, "error").size();
        FormDriver.invokeOperation(view, "wfmanual");
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), FormDriver.notifications(view, "error").subList(before,
                FormDriver.notifications(view, "error").size()));
    }

    @Test
    void f5_orgPickerOffersPermittedTaxOrgsOnly() {
        IFormView view = open(SMART, "wfGroupNum", "wmgroup");
        assertTrue(FormDriver.pickF7(view, "org", 2L));
        assertFalse(FormDriver.pickF7(view, "org", 3L), "not a tax org");
        assertFalse(FormDriver.pickF7(view, "org", 4L), "not permitted");
    }

    @Test
    void f6_taskClickOpensTaskListProgressOrMessage() {
        IFormView view = open(SMART, "wfGroupNum", "wmgroup");
        autoFromBehindLicence(view);
        TaskInfo task = JobForm.getLastTask();
        ClickEventArgs ended = new ClickEventArgs();
        JobForm.createClick(task.getId()).click(ended);
        // A click on an ended task clears the task and opens the sch_task list.
        assertTrue(ended.isClearTask());
        assertEquals("sch_task", ((ListShowParameter) FormDriver.lastChild(view).getFormShowParameter()).getBillFormId());

        // Once the task is marked unfinished, two clicks still open only one sch_taskprogress
        // page, and that page carries the task id as sch_taskid.
        task.setTaskEnd(false);
        JobForm.createClick(task.getId()).click(new ClickEventArgs());
        JobForm.createClick(task.getId()).click(new ClickEventArgs());
        assertEquals(1, FormDriver.childViews(view).stream().filter(c -> "sch_taskprogress".equals(c.getEntityId())).count());
        assertEquals(task.getId(), FormDriver.lastChild(view).getFormShowParameter().getCustomParam("sch_taskid"));

        // With a null third argument the click opens no page; it shows a single message.
        AbstractTaskClick.create(JobForm.getLastJobFormInfo(), task.getId(), null, view).click(new ClickEventArgs());
        assertEquals(1, FormDriver.messages(view).size());
    }

    @Test
    void perTypeFiltersOfManufacturerForm() {
        // The manufacturer form is opened by write-off type rather than group and has only two
        // grids.
        IFormView view = open(SCQY, "wftypenumber", "scqy");
        autoFromBehindLicence(view);
        Map<String, Map<String, String>> conditions = WriteOffServiceImpl.REQUESTS.get(0).conditionsMap;
        assertEquals(List.of("64", "65"), new ArrayList<>(conditions.keySet()));
        assertTrue(conditions.get("65").get("pageFilter").contains("taxorg = 1"));
        // Here entry_a also gets the D-SAVED bill, so the same fixture yields two rows where the
        // foreign-trade form shows one.
        assertEquals(List.of("D-IN", "D-SAVED"), column(view, "entry_a", "billno_a"));
        assertEquals(List.of("S-IN"), column(view, "entry_b", "invoiceno_b"));
    }

    @Test
    void orgAndDateFilterCheckRefusesBillTypeWithoutDate() {
        // With wftypenumber orgonly, no request is sent. Both an error notice and the first log
        // entry name tdm_export_declaration, and the auto button is enabled again.
        IFormView view = open(SMART, "wftypenumber", "orgonly");
        autoFromBehindLicence(view);
        assertTrue(WriteOffServiceImpl.REQUESTS.isEmpty());
        assertTrue(FormDriver.notifications(view, "error").stream().anyMatch(m -> m.contains("tdm_export_declaration")));
        assertTrue(LogServiceHelper.LOGS.get(0).getOpDescription().contains("tdm_export_declaration"));
        assertTrue(FormDriver.isEnabled(view, "btnautowf1"));

        // The same form opened with orgdate passes the check and sends its request.
        view = open(SMART, "wftypenumber", "orgdate");
        autoFromBehindLicence(view);
        assertEquals(1, WriteOffServiceImpl.REQUESTS.size());
        assertEquals(List.of("D-IN", "D-SAVED"), column(view, "entry_a", "billno_a"));
    }
}
