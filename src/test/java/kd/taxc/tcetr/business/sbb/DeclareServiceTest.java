/*
 * Checks DeclareService lookups on the declarations of declare/data.json. queryPatch gives the
 * highest batch of an org, month and status, or null when none matches. queryLastDeclareMain gives
 * the newest declaration of an org and status, or null.
 */
package kd.taxc.tcetr.business.sbb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.TestData;

/** DeclareService lookups of stored declarations: highest batch and last declaration of a status. */
class DeclareServiceTest {

    @BeforeEach
    void load() {
        TestData.load("declare/data.json");
    }

    private static Date month(String text) {
        // Parsed with DateUtils, the same helper that formats the months in the assertions.
        return DateUtils.stringToDate(text);
    }

    @Test
    void queryPatchGivesHighestBatchOfMonthAndStatus() {
        assertEquals("002", DeclareService.queryPatch(1L, month("2024-04-01"), "editing"));
        assertEquals("001", DeclareService.queryPatch(1L, month("2024-03-01"), "declared"));
        assertNull(DeclareService.queryPatch(1L, month("2024-04-01"), "declared"));
        assertNull(DeclareService.queryPatch(3L, month("2024-04-01"), "editing"));
    }

    @Test
    void queryLastDeclareMainGivesNewestOfOrgAndStatus() {
        DynamicObject editing = DeclareService.queryLastDeclareMain(1L, "editing");
        // The newest editing declaration of org 1 has an empty batch number, so the joined text
        // ends with the bar.
        assertEquals("2024-04-01|", DateUtils.format(editing.getDate("month")) + "|" + editing.getString("batchno"));
        DynamicObject declared = DeclareService.queryLastDeclareMain(1L, "declared");
        assertEquals("2024-03-01|001", DateUtils.format(declared.getDate("month")) + "|" + declared.getString("batchno"));
        assertNull(DeclareService.queryLastDeclareMain(3L, "editing"));
    }
}
