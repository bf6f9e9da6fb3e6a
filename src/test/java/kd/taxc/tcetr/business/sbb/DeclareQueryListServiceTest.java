/*
 * Calls DeclareQueryListService.submit with each operation key on declarations from
 * declarelist/data.json and compares the refusal text, which names the org and the period. An
 * unknown bill gives "请先选择要执行的数据" when the last argument is true and the "reset" message when it
 * is false. With an enabled workflow definition saved for the main entity, submit is expected to
 * move bill 101 from "A" to "B" and set the auditor to the current user.
 */
package kd.taxc.tcetr.business.sbb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcetr.TestData;

/** DeclareQueryListService's state rules and messages for submit, unsubmit, audit and unaudit. */
class DeclareQueryListServiceTest {

    private static final String MAIN = "tcetr_declare_main";

    @BeforeEach
    void load() {
        TestData.load("declarelist/data.json");
    }

    private static String refused(String key, Object... pks) {
        // The fourth argument is true in every refusal case.
        ValidDataResultVo result = DeclareQueryListService.submit(List.of(pks), key, MAIN, true);
        assertFalse(result.getSuccess(), key);
        return result.getMessage();
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, MAIN).getString("billstatus");
    }

    @Test
    void eachOperationRefusesBillsOutsideItsStatesWithItsMessage() {
        assertEquals("Org 1组织2024-02属期:单据状态必须为已暂存才能提交。", refused("submit", 102L));
        assertEquals("Org 1组织2024-01属期:单据状态必须为已提交才能撤销。", refused("unsubmit", 101L));
        assertEquals("Org 1组织2024-01属期:单据状态必须为已提交才能审核。", refused("audit", 101L));
        assertEquals("Org 1组织2024-03属期申报表已提交审批，请勿重复操作。", refused("audit", 103L));
        assertEquals("Org 1组织2024-01属期请先提交审核", refused("unaudit", 101L));
        assertEquals("Org 1组织2024-05属期申报表已申报，不能反审核", refused("unaudit", 105L));
        assertEquals("Org 1组织2024-01属期申报表已提交审批，请勿重复操作。", refused("apply", 101L));
        // With bills 101 and 102, the refusal is that of 102, and 101 stays "A", as asserted next:
        // one bill in the wrong state stops the whole batch.
        assertEquals("Org 1组织2024-02属期:单据状态必须为已暂存才能提交。", refused("submit", 101L, 102L));
        assertEquals("A", status(101L));
        assertEquals("请先选择要执行的数据", refused("submit", 999L));
        assertEquals("报表数据不存在或已被重置,请刷新后再操作",
                DeclareQueryListService.submit(List.of(999L), "submit", MAIN, false).getMessage());
    }

    @Test
    void allowedStateGoesThroughTheWorkflowOperationWhenAWorkflowIsEnabled() {
        // The workflow definition counts as enabled for the entity when entrabill names it and
        // enable is "enable".
        DynamicObject workflow = BusinessDataServiceHelper.newDynamicObject("wf_processdefinition");
        workflow.set("entrabill", MAIN);
        workflow.set("enable", "enable");
        SaveServiceHelper.save(new DynamicObject[] {workflow});
        ValidDataResultVo result = DeclareQueryListService.submit(List.of(101L), "submit", MAIN, true);
        assertTrue(result.getSuccess());
        assertEquals("提交成功", result.getMessage());
        assertEquals("B", status(101L));
        // Auditor 1 is the current user that TestData.load sets.
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(101L, MAIN).getLong("auditor.id"));
    }
}
