/*
 * Drives the show page of a declared record through FormDriver. Each case reloads
 * declarelist/data.json, opens the etrscsum declaration list and clicks a record's billno
 * hyperlink, then treats the list's last child as the show page. The checks cover the org and
 * period filled for record 203, the bdtaxr_declare page it opens, and the history tab. That tab
 * reports an error when no drafts are stored and opens a history list when they are.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormDriver;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.TestData;

/** Show page of a declared declaration (S1), opened from the declaration list's hyperlink. */
class DeclareShowPluginTest {

    @BeforeEach
    void load() {
        TestData.load("declarelist/data.json");
    }

    /**
     * Opens the tcetr_declare_main list filtered by templatetype, follows the billno hyperlink of
     * row pk, and returns the newest child of the list.
     */
    private static FormView show(String type, long pk) {
        IFormView list = FormDriver.openList("tcetr_declare_main", Map.of("templatetype", type));
        FormDriver.hyperLinkClick(list, pk, "billno");
        return FormDriver.lastChild(list);
    }

    @Test
    void s1_showPageSetsOrgAndPeriodAndOpensHistoryOnlyWithStoredDrafts() {
        FormView page = show("etrscsum", 203L);
        assertEquals(1L, ((DynamicObject) page.getModel().getValue("org")).getLong("id"));
        assertEquals(DateUtils.stringToDate("2024-03-01"), page.getModel().getValue("startdate"));
        assertEquals(DateUtils.stringToDate("2024-03-31"), page.getModel().getValue("enddate"));
        assertEquals("bdtaxr_declare", FormDriver.lastChild(page).getFormShowParameter().getFormId());
        // Record 203 has no stored drafts, so the tab click adds an error and no view. The child
        // count stays at one, the bdtaxr_declare page opened with the show page.
        FormDriver.click(page, "tabpageap5");
        assertEquals(List.of("系统未检测到有存储的底稿数据。"), FormDriver.notifications(page, "error"));
        assertEquals(1, FormDriver.childViews(page).size());
        // Record 202 has stored drafts, so the same tab click opens the tcetr_manufacturer_dg_his
        // list holding only draft 401 and raises no message.
        page = show("etrscsum", 202L);
        FormDriver.click(page, "tabpageap5");
        FormView history = FormDriver.lastChild(page);
        assertEquals("tcetr_manufacturer_dg_his", ((ListShowParameter) history.getFormShowParameter()).getBillFormId());
        assertEquals(List.of(401L), FormDriver.listRows(history).getRows().stream().map(r -> r.getLong("id"))
                .collect(Collectors.toList()));
        assertTrue(FormDriver.notifications(page).isEmpty());
    }
}
