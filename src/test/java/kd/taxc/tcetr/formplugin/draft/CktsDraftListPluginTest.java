/*
 * Tests the foreign-trade draft list tcetr_ckts_dgdj in two ways: opening it from a declaration,
 * which narrows the list, and the gesbb button, which checks the selected drafts before it opens a
 * declaration query. Each test drives the list through FormDriver. It then asserts on the control
 * filters, the visible rows, the notifications by kind, and the child forms that were opened.
 */
package kd.taxc.tcetr.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormDriver;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.taxc.tcetr.TestData;

/** D10 and D11: the foreign-trade draft list opened from a declaration, and gesbb. */
class CktsDraftListPluginTest {

    @BeforeEach
    void setUp() {
        // The fixture is loaded before every test, so each test starts from the same draft rows.
        TestData.load("draftwf/data.json");
    }

    @Test
    void d10_listFromDeclarationPresetsOrgAndMonthAndLimitsToBatch() {
        IFormView list = FormDriver.openList("tcetr_ckts_dgdj",
                Map.of("linkDraft", true, "orgid", 1L, "sbny", "2024-03-01", "sbpc", "001"));
        assertEquals(List.of("1"), ((FormView) list).getControlFilters().getFilter("org.name"));
        assertEquals(List.of("2024-03-01", "2024-03-31"), ((FormView) list).getControlFilters().getFilter("sbny"));
        assertEquals(List.of(501L, 502L), rows(list));
        // Without params all six fixture rows show, so the narrowing comes only from the link
        // params.
        assertEquals(6, rows(FormDriver.openList("tcetr_ckts_dgdj", null)).size());
    }

    @Test
    void d11_gesbbOpensDeclarationQueryWithSelectedDrafts() {
        IFormView list = FormDriver.openList("tcetr_ckts_dgdj", null);
        FormDriver.selectListRows(list, 501L, 502L);
        FormDriver.itemClick(list, "gesbb");
        FormView declare = FormDriver.lastChild(list);
        assertEquals("tcetr_wmqy_declare_query", declare.getFormShowParameter().getFormId());
        assertEquals(true, declare.getFormShowParameter().getCustomParam("createsbb"));
        // The expected list holds Integers, and List.equals compares Long and Integer as unequal,
        // so the param must carry int ids even though longs were selected.
        assertEquals(List.of(501, 502), declare.getFormShowParameter().getCustomParam("pkids"));
        assertEquals("001", declare.getFormShowParameter().getCustomParam("sbpc"));
    }

    @Test
    void gesbbChecksSelectionStatusDeclaredGroupBatchAndCompletenessInOrder() {
        IFormView list = FormDriver.openList("tcetr_ckts_dgdj", null);
        FormDriver.itemClick(list, "gesbb");
        // An empty selection gives a tip, not an error, and it is not counted among the five
        // errors below.
        assertEquals(List.of("请选择要执行的数据。"), FormDriver.notifications(list, "tip"));
        // Each selection is meant to hit a different check, in order: 503 fails on status, 504
        // already has a declaration, 501 with 506 mixes groups, 505 names batch 003 and SBB1, and
        // 501 alone names draft DG002. In d11, 501 together with 502 passes all checks.
        for (Object[] pks : new Object[][]{{503L}, {504L}, {501L, 506L}, {505L}, {501L}}) {
            FormDriver.selectListRows(list, pks);
            FormDriver.itemClick(list, "gesbb");
        }
        List<String> errors = FormDriver.notifications(list, "error");
        assertEquals(5, errors.size());
        assertTrue(errors.get(0).startsWith("只有已审核"));
        assertTrue(errors.get(1).startsWith("申报表已生成"));
        assertTrue(errors.get(2).startsWith("同【税务组织】"));
        assertTrue(errors.get(3).contains("【003】") && errors.get(3).contains("SBB1"));
        assertTrue(errors.get(4).startsWith("底稿编号为DG002为"));
        // None of the refused clicks opened a child form.
        assertEquals(List.of(), FormDriver.childViews(list));
    }

    /**
     * The ids are sorted so that the assertions do not depend on the order in which the list
     * returns rows.
     */
    private static List<Long> rows(IFormView list) {
        return FormDriver.listRows(list).getRows().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }
}
