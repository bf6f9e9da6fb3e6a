/*
 * Sets up a save-time check for drafts that carry export rows and invoice rows. onPreparePropertys
 * adds the amount and quantity fields to the operation's field list. onAddValidators registers a
 * validator that, for each bill, checks that the tax organization passes the tax-main lookup and
 * that neither the export entries nor the invoice entries are empty. Every problem is added as a
 * fatal error on that bill, and the loop goes on to the next bill.
 */
package kd.taxc.tcetr.opplugin.draft.manufacture;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Unlike the export refund validator, it loads no external records; every check reads only the
 * bill being saved.
 */
public class ManufactureDraftSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These four keys are added on top of the fields the operation already loads.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("exportsellamount");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("tradeqty");
        e.getFieldKeys().add("num");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // Every bill goes through each check, and errors build up on that bill instead of
                // stopping the loop.
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    DynamicObject currentObj = dataEntity.getDataEntity();
                    // 校验组织是否为审核
                    DynamicObject org = currentObj.getDynamicObject("org");
                    if(org!=null) {
                        // The organization is looked up by id; a false answer adds a fatal error,
                        // and a bill with no organization skips the lookup.
                        Boolean isTaxcMain = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData();
                        if(!isTaxcMain){
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ManufactureDraftSaveOp_4", "taxc-tcetr"));
                        }
                    }

                    DynamicObjectCollection invoiceentryentity = currentObj.getDynamicObjectCollection("invoiceentryentity");
                    DynamicObjectCollection outentryentity = currentObj.getDynamicObjectCollection("outentryentity");


                    // Adds up num over the invoice entry rows themselves, starting from zero, with
                    // no rounding applied.
                    BigDecimal sumNum = invoiceentryentity.stream().map(s -> s.getBigDecimal("num")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    // 校验出口明细分录
                    if (outentryentity == null || outentryentity.size() == 0) {
                        // Both empty-entry checks run independently, so a bill missing both
                        // collections gets two messages.
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("出口明细分录不能为空，请选择", "ManufactureDraftSaveOp_0", "taxc-tcetr"));
                    }

                    // 校验出口发票分录
                    if (invoiceentryentity == null || invoiceentryentity.size() == 0) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("出口发票分录不能为空，请选择", "ManufactureDraftSaveOp_1", "taxc-tcetr"));
                    }


                    if (sumNum.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }



                }

            }
        });
    }
}
