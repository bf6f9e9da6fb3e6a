/*
 * Checks the save validation of the draft entity and the write-back that CktsDraftListOp makes to
 * write-off records, against the draftwf fixture reloaded before each test. Saves go through
 * SaveServiceHelper, and the licence refusal is asserted to be their last message. errors()
 * therefore drops that message and maps each other message to the first key phrase it contains, in
 * the order reported. One test calls endOperationTransaction directly, with a wfRecordId option,
 * to reach the write-back that follows a passed save.
 */
package kd.taxc.tcetr.opplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.draft.task.CktsDraftAutoCalcTask;
import kd.taxc.tcetr.TestData;

/** D9: draft save checks (CktsDraftSaveValidator) and the write-off record write-back of CktsDraftListOp. */
class CktsDraftSaveValidatorTest {

    private static final String DRAFT = "tcetr_ckts_dgdj";

    @BeforeEach
    void setUp() {
        TestData.load("draftwf/data.json");
    }

    @Test
    void d9_saveRefusedByLicenceValidatorLeavesRecordsUntouched() {
        // initWfData fills the draft from record 40 before the save.
        DynamicObject draft = draft(1L, "2024-05-01", 0L);
        new CktsDraftService().initWfData(new CktsDraftAutoCalcTask(), List.of(40L), draft);
        OperateOption option = OperateOption.create();
        // The record ids are passed as a bracketed text list, the same form used for several ids
        // below.
        option.setVariableValue("wfRecordId", "[40]");
        OperationResult result = SaveServiceHelper.saveOperate(DRAFT, new DynamicObject[]{draft}, option);
        assertFalse(result.isSuccess());
        // The only error is the licence one, filed under orgnotauth.
        assertEquals(List.of(LicenseCheckServiceHelper.MESSAGE), messages(result));
        assertEquals(1, result.getValidateResult().getValidateErrors("orgnotauth").size());
        // The fixture's draft count of 6 is unchanged, and record 40 keeps state 2, so a refused
        // save writes nothing.
        assertEquals(6, QueryServiceHelper.query(DRAFT, "id", null).size());
        assertEquals("2", BusinessDataServiceHelper.loadSingle(40L, "tcetr_updownwfrecord").getString("iscreatedraft"));
    }

    @Test
    void listOpAfterSaveBehindLicenceMarksRecordsAndDeleteReleasesThem() {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(501L, DRAFT);
        OperateOption option = OperateOption.create();
        // Both records 40 and 45 must receive state 1 and draftid 501 after the save transaction.
        option.setVariableValue("wfRecordId", "[40,45]");
        CktsDraftListOp op = new CktsDraftListOp();
        op.setContext(EntityMetadataCache.getDataEntityType(DRAFT), option, new OperationResult());
        op.endOperationTransaction(new EndOperationTransactionArgs("save", new DynamicObject[]{draft}));
        for (long id : new long[]{40L, 45L}) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "tcetr_updownwfrecord");
            assertEquals("1", record.getString("iscreatedraft"));
            assertEquals(501L, record.getLong("draftid"));
        }
        // The draft is deleted through the platform operation; afterwards record 45 is back at
        // state 0 with draftid 0.
        assertTrue(OperationServiceHelper.executeOperate("delete", DRAFT, new DynamicObject[]{draft}, null).isSuccess());
        assertFalse(QueryServiceHelper.exists(DRAFT, new QFilter[]{new QFilter("id", "=", 501L)}));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(45L, "tcetr_updownwfrecord");
        assertEquals("0", record.getString("iscreatedraft"));
        assertEquals(0L, record.getLong("draftid"));
    }

    @Test
    void saveChecksOrgBatchEntriesAndDeclarationAgainstInvoices() {
        // Org 2 with no goods gets four messages. It gets the first key phrase plus one for each
        // entry that is left empty.
        assertEquals(List.of("未审核", "出口明细分录", "出口发票分录", "进货明细分录"), errors(draft(2L, "2024-07-01", 0L)));
        // Goods 11 in March, with the sell amount changed to 999 and invoice detail 21, gives the
        // batch, quantity and sell-amount messages.
        DynamicObject taken = draft(1L, "2024-03-01", 11L);
        taken.getDynamicObjectCollection("outentryentity").get(0).set("exportsellamount", 999);
        taken.getDynamicObjectCollection("invoiceentryentity").get(0).set("sinvoicedetailid", 21L);
        assertEquals(List.of("申报批次", "成交数量", "出口销售额"), errors(taken));
        // Org 1 in July with goods 12 passes every check except the licence.
        assertEquals(List.of(), errors(draft(1L, "2024-07-01", 12L)));
    }

    /**
     * A goodsId of 0 leaves out the export base data and all three entries. Any other value adds
     * one row to each entry, with sell amount 150 and detail ids 22 and 31.
     */
    private static DynamicObject draft(long org, String sbny, long goodsId) {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(DRAFT);
        draft.set("org", org);
        draft.set("sbny", sbny);
        draft.set("sbpc", "001");
        if (goodsId != 0L) {
            draft.set("exportbasedata", 10L);
            DynamicObject out = draft.getDynamicObjectCollection("outentryentity").addNew();
            out.set("goodsid", goodsId);
            out.set("exportsellamount", 150);
            draft.getDynamicObjectCollection("invoiceentryentity").addNew().set("sinvoicedetailid", 22L);
            draft.getDynamicObjectCollection("entryentity").addNew().set("sinvoicedetailid2", 31L);
        }
        return draft;
    }

    private static List<String> errors(DynamicObject draft) {
        List<String> keys = List.of("未审核", "申报批次", "出口明细分录", "出口发票分录", "进货明细分录", "成交数量", "出口销售额");
        // Keys are tried in list order, so a message that contains two keys counts as the first.
        // Messages with no key, including the licence one, are dropped.
        OperationResult result = SaveServiceHelper.saveOperate(DRAFT, new DynamicObject[]{draft}, OperateOption.create());
        assertEquals(LicenseCheckServiceHelper.MESSAGE, messages(result).get(messages(result).size() - 1));
        return messages(result).stream().map(m -> keys.stream().filter(m::contains).findFirst().orElse(null))
                .filter(k -> k != null).collect(Collectors.toList());
    }

    /**
     * Collects validation errors and operation errors together, in the order the result returns
     * them.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
