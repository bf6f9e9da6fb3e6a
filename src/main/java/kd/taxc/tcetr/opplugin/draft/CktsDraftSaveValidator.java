/*
 * Runs save-time checks on export refund draft bills. onPreparePropertys adds the fields that the
 * checks read to the operation's field list. onAddValidators registers a validator that takes each
 * bill in turn and checks four things: the tax organization, the batch number of a new bill, that
 * three entry collections are not empty, and, when an export declaration is linked, that the
 * declaration's totals match the invoice totals. Invoice details and the declaration are loaded
 * through a shared CktsDraftService, and batch numbers come from a shared PatchNumberService.
 */
package kd.taxc.tcetr.opplugin.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.draft.PatchNumberService;

/**
 * 保存校验
 */
public class CktsDraftSaveValidator extends AbstractOperationServicePlugIn {
    /**
     * Static, so every instance of this plug-in shares one service; the two private helpers at the
     * end use it to load invoice detail records and export declarations.
     */
    private static CktsDraftService cktsDraftService = new CktsDraftService();
    /**
     * Its generator returns a batch number as a string, which is then parsed as an integer, so a
     * non-numeric result would throw NumberFormatException.
     */
    private static PatchNumberService patchNumberService = new PatchNumberService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here join the operation's field list, so the validator can read these
        // properties from the bills being saved.
        super.onPreparePropertys(e);
        // 出口明细
        e.getFieldKeys().add("exportsellamount");
        e.getFieldKeys().add("tradeqty");
        // 出口数量、含税金额
        e.getFieldKeys().add("num");
        e.getFieldKeys().add("amount");
        // 出口发票明细的id
        e.getFieldKeys().add("sinvoicedetailid");
        // 商品id
        e.getFieldKeys().add("goodsid");
        // 税务组织
        e.getFieldKeys().add("org");
        // 申报年月
        e.getFieldKeys().add("sbny");
        // 申报批次
        e.getFieldKeys().add("sbpc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // Each bill collects its own fatal errors and every check runs, so one bill can
                // report several problems; a bill stops early only when it has no export
                // declaration.
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {

                    DynamicObject currentObj = dataEntity.getDataEntity();
                    // 校验组织是否为审核
                    DynamicObject org = currentObj.getDynamicObject("org");
                    if(org!=null) {
                        // Looks the organization up by its id; an error is added when the answer
                        // is false.
                        Boolean isTaxcMain = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData();
                        if (!isTaxcMain) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CktsDraftSaveValidator_5", "taxc-tcetr"));
                        }
                    }
                    // 申报年月同一下校验
                    if (org != null && currentObj.getLong("id") == 0L) {
                        // Only unsaved bills, whose id is still 0, reach this check. If the
                        // generator gives 3 for this organization and month, a chosen sbpc of 2
                        // fails and a chosen sbpc of 3 passes.
                        long orgId = org.getLong("id");
                        String pc = patchNumberService.generator(orgId, currentObj.getDate("sbny"));
                        if (Integer.parseInt(pc) > currentObj.getInt("sbpc")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("存在同一个申报年月下的申报批次，请重新选择“申报年月”和“申报批次”。", "CktsDraftSaveValidator_6", "taxc-tcetr"));
                        }

                    }

                    // 出口发票分录
                    DynamicObjectCollection invoiceentryentity = currentObj.getDynamicObjectCollection("invoiceentryentity");
                    DynamicObjectCollection outentryentity = currentObj.getDynamicObjectCollection("outentryentity");
                    DynamicObjectCollection entryentity = currentObj.getDynamicObjectCollection("entryentity");

                    // 出口发票明细的id
                    List<Long> invoiceDetailIds = invoiceentryentity.stream().map(s -> s.getLong("sinvoicedetailid")).collect(Collectors.toList());
                    // The totals below come from the invoice detail records loaded by
                    // sinvoicedetailid, not from the entry rows. Both totals are rounded to 2
                    // places with HALF_UP, so 10.005 becomes 10.01.
                    DynamicObjectCollection invoiceEntryInfos = getInvoiceEntryInfos(invoiceDetailIds);
                    // 出口发票 合计含税金额
                    BigDecimal sumAmount = invoiceEntryInfos.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
                    // 出口发票 合计数量
                    BigDecimal sumNum = invoiceEntryInfos.stream().map(s -> s.getBigDecimal("num")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);

                    // 校验出口明细分录
                    if (outentryentity == null || outentryentity.size() == 0) {
                        // Empty-entry errors do not end processing of the bill, so the matching
                        // checks further down can still run and add their own messages.
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("出口明细分录不能为空，请选择", "CktsDraftSaveValidator_1", "taxc-tcetr"));
                    }

                    // 校验出口发票分录
                    if (invoiceentryentity == null || invoiceentryentity.size() == 0) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("出口发票分录不能为空，请选择", "CktsDraftSaveValidator_2", "taxc-tcetr"));
                    }

                    // 校验进货明细分录
                    if (entryentity == null || entryentity.size() == 0) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("进货明细分录不能为空，请选择", "CktsDraftSaveValidator_3", "taxc-tcetr"));
                    }

                    // 报关单主键
                    Long pk = Optional.ofNullable((DynamicObject) dataEntity.getValue("exportbasedata"))
                            .map(s -> s.getLong("id"))
                            .orElseGet(() -> null);

                    // With no linked declaration there is nothing to match the invoice totals
                    // against, so both comparisons are skipped and the loop moves to the next
                    // bill.
                    if(pk==null){
                        continue;
                    }
                    // The goodsid of each selected export row picks which declaration goods rows
                    // count toward the quantity total.
                    if (outentryentity != null) {

                        // 报关商品id
                        List<Long> selectGoodsId = outentryentity.stream().map(s -> s.getLong("goodsid")).collect(Collectors.toList());
                        // 报关商品明细
                        DynamicObjectCollection outEntryInfos = getOutEntryInfos(pk, selectGoodsId);
                        // 出口明细 合计出口销售额
                        BigDecimal sumExportsellamount = outentryentity.stream().map(s -> s.getBigDecimal("exportsellamount")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
                        // 报关商品明细 合计成交数量
                        BigDecimal sumTradeqty = outEntryInfos.stream().map(s -> s.getBigDecimal("tradeqty")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);

                        // compareTo ignores scale, and both sides already have 2 places. For
                        // example, declaration rows of 3 and 2 give 5.00, and an invoice total of
                        // 4.996 also rounds to 5.00, so they match.
                        if (sumTradeqty.compareTo(sumNum) != 0) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("报关的成交数量的合计值应等于出口发票的数量合计值，请检查", "CktsDraftSaveValidator_4", "taxc-tcetr"));
                        }

                        // The sales amount is summed from the draft's own export rows, while the
                        // other side is the invoice amount; only the quantity side comes from the
                        // declaration.
                        if (sumExportsellamount.compareTo(sumAmount) != 0) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("报关的出口销售额（人民币）的合计值应等于出口发票的金额合计值，请检查", "CktsDraftSaveValidator_0", "taxc-tcetr"));
                        }
                    }


                }

            }
        });
    }

    /**
     * The ids are copied into a new ArrayList before being passed to the service.
     */
    private DynamicObjectCollection getInvoiceEntryInfos(List<Long> detailIds) {
        return cktsDraftService.getInvoiceList(Lists.newArrayList(detailIds));
    }

    /**
     * Loads the declaration by its primary key and keeps only the entryentity rows whose id
     * appears among the selected goods ids. Repeated ids do not duplicate rows, because the
     * declaration's rows are what get filtered.
     */
    private DynamicObjectCollection getOutEntryInfos(Long pk, List<Long> selectGoodsId) {
        DynamicObject exportDeclaration = cktsDraftService.getExportDeclaration(pk);
        DynamicObjectCollection entryentity = exportDeclaration.getDynamicObjectCollection("entryentity");

        // 只查选中的商品明细
        return entryentity.stream().filter(s -> selectGoodsId.contains(s.getLong("id"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }
}
