/*
 * Tests the distribution-rate form and list: defaults for a new rate, snapping dates to month
 * bounds, save checks for bounds, order, empty dates and overlap, and refreshing the list after a
 * rate form is closed. Views are driven through FormDriver. Direct saves go through
 * OperationServiceHelper, and stored values are checked by reloading them with
 * BusinessDataServiceHelper.
 */
package kd.taxc.tcetr.formplugin.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.TestData;

/** Distribution rate jobs R1-R3: defaults, date snapping, save checks and list refresh. */
class DistributionRateTest {

    private static final String RATE = "tcetr_distribution_rate";

    @BeforeEach
    void setUp() {
        // The write-off fixture is reloaded before every test, so rates saved in one test do not
        // affect overlap checks in another.
        TestData.load("writeoff/data.json");
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    private static long orgOf(IFormView view) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        // A missing org maps to 0, so a test can assert that no org was set without a null check.
        return org == null ? 0L : org.getLong("id");
    }

    private static OperationResult lastResult(IFormView view) {
        List<OperationResult> results = FormDriver.operationResults(view);
        // Results pile up on the view, so the last one belongs to the most recent operation.
        return results.get(results.size() - 1);
    }

    @Test
    void r1_newRateTakesOrgAndTwelveMonthsAndSnapsEdits() {
        IFormView list = FormDriver.openList(RATE, new HashMap<>());
        // A new rate opened from a list searched by org 2 takes org 2. Its start is the first of
        // the current month and its end is the last day of the eleventh month after that, which
        // spans twelve months.
        FormDriver.searchList(list, "org.id", "2");
        FormDriver.itemClick(list, "new");
        IFormView rate = FormDriver.lastChild(list);
        Date start = DateUtils.getFirstDateOfMonth(new Date());
        assertEquals(2L, orgOf(rate));
        assertEquals(start, rate.getModel().getValue("startdate"));
        assertEquals(DateUtils.getLastDateOfMonth(DateUtils.addMonth(start, 11)), rate.getModel().getValue("enddate"));

        // A mid-month start snaps to the 1st, and the end is recomputed to twelve months from that
        // start. A mid-month end then snaps to the last day of its month.
        FormDriver.setValue(rate, "startdate", date("2026-03-17"));
        assertEquals(date("2026-03-01"), rate.getModel().getValue("startdate"));
        assertEquals(date("2027-02-28"), rate.getModel().getValue("enddate"));
        FormDriver.setValue(rate, "enddate", date("2026-06-10"));
        assertEquals(date("2026-06-30"), rate.getModel().getValue("enddate"));

        // A rate opened from the menu takes request org 1. After the request org is set to 3, the
        // rate opens with no org.
        assertEquals(1L, orgOf(FormDriver.openBill(RATE, null, null)));
        RequestContext.get().setOrgId(3L);
        assertEquals(0L, orgOf(FormDriver.openBill(RATE, null, null)));
    }

    @Test
    void r2_overlappingRateRefusedWithOtherNumberElseStoredSnapped() {
        IFormView rate = FormDriver.openBill(RATE, null, null);
        FormDriver.setValue(rate, "startdate", date("2024-12-05"));
        // The start month overlaps an existing rate, so the save is refused and the message names
        // that rate's number, FR-1.
        FormDriver.invokeOperation(rate, "save");
        OperationResult refused = lastResult(rate);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("FR-1"), refused.getMessage());

        FormDriver.setValue(rate, "startdate", date("2025-01-20"));
        FormDriver.invokeOperation(rate, "save");
        assertTrue(lastResult(rate).isSuccess(), lastResult(rate).getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(rate.getModel().getDataEntity().getPkValue(), RATE);
        // The stored start is snapped to the 1st, and the end falls twelve months later on the
        // last day of the month.
        assertEquals(date("2025-01-01"), stored.getDate("startdate"));
        assertEquals(date("2025-12-31"), stored.getDate("enddate"));
        // Saving the stored rate again succeeds, so the overlap check leaves out the rate being
        // saved.
        FormDriver.invokeOperation(rate, "save");
        assertTrue(lastResult(rate).isSuccess(), "a rate does not overlap itself");
    }

    @Test
    void r3_closingTheRateRefreshesTheList() {
        IFormView list = FormDriver.openList(RATE, new HashMap<>());
        assertEquals(2, FormDriver.listRows(list).getRows().size());
        FormDriver.itemClick(list, "new");
        IFormView rate = FormDriver.lastChild(list);
        FormDriver.setValue(rate, "startdate", date("2030-01-01"));
        FormDriver.invokeOperation(rate, "save");
        // Saving alone does not refresh the list. The list goes from 2 to 3 rows only after the
        // rate form is closed.
        assertEquals(2, FormDriver.listRows(list).getRows().size());
        FormDriver.close(rate);
        assertEquals(3, FormDriver.listRows(list).getRows().size());
        // Clicking the number link on rate 31 opens it, and an edit saved there reaches storage.
        FormDriver.hyperLinkClick(list, 31L, "number");
        IFormView linked = FormDriver.lastChild(list);
        FormDriver.setValue(linked, "enddate", date("2024-06-30"));
        FormDriver.invokeOperation(linked, "save");
        FormDriver.close(linked);
        assertEquals(date("2024-06-30"), BusinessDataServiceHelper.loadSingle(31L, RATE).getDate("enddate"));
    }

    @Test
    void saveChecksDateBoundsAndSnapsTimes() {
        // Three bad inputs each give their own message: dates off month bounds, an end before the
        // start, and an empty start.
        OperationResult result = save(1L, "2025-01-15", "2025-06-29");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("有效期起必须为月初，有效期止必须为月末"), result.getMessage());
        result = save(1L, "2025-06-01", "2025-01-31");
        assertTrue(result.getMessage().contains("有效期止不能小于有效期起"), result.getMessage());
        result = save(1L, null, "2025-01-31");
        assertTrue(result.getMessage().contains("有效期起或止不能为空"), result.getMessage());

        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject(RATE);
        rate.set("org", 1L);
        // Times of day on boundary dates are accepted. The stored dates equal DateUtils' first and
        // last day of the month, not the times that were passed in.
        rate.set("startdate", date("2025-01-01 09:30:00"));
        rate.set("enddate", date("2025-01-31 08:00:00"));
        assertTrue(OperationServiceHelper.executeOperate("save", RATE, new DynamicObject[] {rate}, OperateOption.create()).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(rate.getPkValue(), RATE);
        assertEquals(DateUtils.getFirstDateOfMonth(date("2025-01-01")), stored.getDate("startdate"));
        assertEquals(DateUtils.getLastDateOfMonth(date("2025-01-01")), stored.getDate("enddate"));
    }

    private static OperationResult save(long org, String start, String end) {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject(RATE);
        rate.set("org", org);
        rate.set("startdate", start == null ? null : date(start));
        // Callers pass null only for the start, so the end is always parsed.
        rate.set("enddate", date(end));
        return OperationServiceHelper.executeOperate("save", RATE, new DynamicObject[] {rate}, OperateOption.create());
    }
}
