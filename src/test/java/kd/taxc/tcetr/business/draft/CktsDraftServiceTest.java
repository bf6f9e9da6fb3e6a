/*
 * Checks CktsDraftService, PatchNumberService and CktsDraftSbbStatusUtils against the drafts of
 * draft/data.json, which are reloaded before each test. Batch numbers are expected as the next
 * number after the highest stored for an org and month, zero-padded to three digits, or "001" when
 * there is none. Link numbers are expected as year-month, batch and an eight-digit sequence. The
 * status updates are expected to change only their own fields, leaving other fields and entry rows
 * as stored.
 */
package kd.taxc.tcetr.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import kd.taxc.tcetr.TestData;

/** Rules of the foreign-trade draft service on stored drafts, invoices and units. */
class CktsDraftServiceTest {

    /**
     * The first of May 2024 at local midnight; day() builds every month the same way.
     */
    private static final Date MAY = day(2024, 5);
    private final CktsDraftService service = new CktsDraftService();
    private final PatchNumberService patch = new PatchNumberService();

    @BeforeEach
    void setUp() {
        TestData.load("draft/data.json");
    }

    private static Date day(int year, int month) {
        return Date.from(LocalDate.of(year, month, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject draft(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tcetr_ckts_dgdj");
    }

    @Test
    void batchNumberIsNextAfterHighestOfOrgAndMonth() {
        // Org 1 holds batch "003" in May 2024, so the next is "004". July has no draft, so
        // querySbpc gives null and generator starts at "001".
        assertEquals("003", CktsDraftService.querySbpc(1L, MAY));
        assertNull(CktsDraftService.querySbpc(1L, day(2024, 7)));
        assertEquals("004", patch.generator(1L, MAY));
        assertEquals("006", patch.generator(2L, MAY));
        assertEquals("008", patch.generator(1L, day(2024, 6)));
        assertEquals("001", patch.generator(1L, day(2024, 7)));
        assertEquals("001", patch.generator(3L, MAY));
    }

    @Test
    void associationNumbersAreMonthBatchAndEightDigitSequence() {
        // The map is keyed by a 0-based index while the sequence starts at 1: January 2024, batch
        // "004" and index 0 give 202401 + 004 + 00000001.
        Map<Integer, String> codes = patch.getAssociationCode(day(2024, 1), "004", 3);
        assertEquals(Map.of(0, "20240100400000001", 1, "20240100400000002", 2, "20240100400000003"), codes);
        assertEquals("20241200700000012", patch.getOneAssociationCode(day(2024, 12), "007", 12));
        Date lastWeekOfYear = Date.from(LocalDate.of(2024, 12, 30).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // 30 December 2024 lies in week 1 of the week-based year 2025, and the expected code still
        // starts with 202412, so the year part must be the calendar year.
        assertEquals("20241200700000012", patch.getOneAssociationCode(lastWeekOfYear, "007", 12));
        assertEquals("20241200400000001", patch.getAssociationCode(lastWeekOfYear, "004", 1).get(0));
        // A null month gives an empty map and a null batch gives an empty string, not an
        // exception.
        assertTrue(patch.getAssociationCode(null, "004", 3).isEmpty());
        assertEquals("", patch.getOneAssociationCode(MAY, null, 1));
    }

    @Test
    void invoiceListGivesOneRowPerItemUnderAliases() {
        // Three ids go in and two rows come out, so an id without a matching invoice item yields
        // no row.
        DynamicObjectCollection rows = service.getInvoiceList(List.of(2011L, 2013L, 3011L));
        assertEquals(2, rows.size());
        DynamicObject first = rows.stream().filter(r -> r.getLong("sinvoicedetailid") == 2011L).findFirst().get();
        assertEquals("S201", first.getString("invoiceno"));
        assertEquals("motor", first.getString("goodsname"));
        assertEquals("M1", first.getString("specification"));
        // compareTo is used because BigDecimal.equals also compares scale, and 500 and 500.00
        // would differ.
        assertEquals(0, new BigDecimal("500").compareTo(first.getBigDecimal("amount")));
        // The tax rate comes back as text: "0" here and "13" for item 2013.
        assertEquals("0", first.getString("taxrate"));
        assertEquals("13", service.getInvoiceMap(List.of(2013L)).get(2013L).getString("taxrate"));
    }

    @Test
    void unitQuantityRoundsByPrecisionAccount() {
        BigDecimal qty = new BigDecimal("3.456");
        // The unit sets both the scale and the direction: 3.456 becomes 3.45 with the 6 dropped
        // for unit 31, 4 for unit 32 and 3.5 for unit 33, both rounded up.
        assertEquals(new BigDecimal("3.45"), service.getUnitQty(qty, BusinessDataServiceHelper.loadSingle(31L, "bd_measureunits")));
        assertEquals(new BigDecimal("4"), service.getUnitQty(qty, BusinessDataServiceHelper.loadSingle(32L, "bd_measureunits")));
        assertEquals(new BigDecimal("3.5"), service.getUnitQty(qty, BusinessDataServiceHelper.loadSingle(33L, "bd_measureunits")));
        // Without a unit the quantity is kept at scale 10, and assertEquals on BigDecimal checks
        // scale, so 3.4560000000 must match exactly.
        assertEquals(new BigDecimal("3.4560000000"), service.getUnitQty(qty, null));
    }

    @Test
    void declarationStatusUpdatesChangeOnlyTheirFields() {
        // The status is set through declaration 900, and both drafts linked to it, 501 and 502,
        // are expected to change.
        CktsDraftSbbStatusUtils.updateDeclareStatus("drawback", List.of(900L), "declared");
        DynamicObject d = draft(501L);
        assertEquals("declared", d.getString("declarestatus"));
        assertEquals("SB900", d.getString("sbbbillno"));
        assertEquals("001", d.getString("sbpc"));
        assertEquals(0, new BigDecimal("5").compareTo(d.getBigDecimal("ytzzsse")));
        assertEquals("declared", draft(502L).getString("declarestatus"));
        CktsDraftSbbStatusUtils.updateDraftSbbMess("drawback", List.of(503L), 901L, "SB901");
        d = draft(503L);
        assertEquals(901L, d.getLong("sbbid"));
        assertEquals("SB901", d.getString("sbbbillno"));
        assertEquals("005", d.getString("sbpc"));
        assertEquals(2L, d.getLong("org.id"));
        // The list mixes a declaration id (900) and a draft id (503); afterwards all three drafts
        // have sbbid 0, an empty bill number and the status "editing".
        CktsDraftSbbStatusUtils.deleteSbbMess("drawback", List.of(900L, 503L));
        for (long id : new long[] {501L, 502L, 503L}) {
            d = draft(id);
            assertEquals(0L, d.getLong("sbbid"));
            assertEquals("", d.getString("sbbbillno"));
            assertEquals("editing", d.getString("declarestatus"));
        }
        assertEquals("keep", draft(501L).getString("remaks"));
        // Draft 505 took part in no update and keeps its single goods row.
        assertEquals(1, draft(505L).getDynamicObjectCollection("outentryentity").size());
    }
}
