/*
 * Keeps write-off records linked to the draft bills they produce. Before save, a validator checks
 * each draft's organization against the tcetr license; when the check's data is true, it marks the
 * operation failed with an orgnotauth error. After the save or submit transaction, the records
 * whose ids come from the wfRecordId option variable get iscreatedraft "1" and the draft's id.
 * After delete, records pointing at the deleted drafts are reset to "0" and draft id 0. The record
 * entity comes from DRAFT_WFRECORD_MAP, keyed by the draft's entity name.
 */
package kd.taxc.tcetr.opplugin.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tcetr.common.constant.DraftConstant;

public class CktsDraftListOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // For any operation other than save, the validator adds no errors.
                if("save".equals(this.getOperateKey())) {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        DynamicObject org = obj.getDynamicObject("org");
                        if(org == null) {
                            return;
                        }
                        TaxResult<Boolean> checkResult = TaxcLicenseCheckDataServiceHelper.check(org.getLong("id"), "tcetr");
                        if(checkResult != null && Boolean.TRUE.equals(checkResult.getData())) {
                            ValidateResult result = new ValidateResult();
                            result.setMessage(checkResult.getMessage());
                            CktsDraftListOp.this.getOperationResult().getValidateResult().addValidateError("orgnotauth", result);
                            CktsDraftListOp.this.getOperationResult().setSuccess(false);
                            // Stops at the first failing draft, so at most one error is recorded
                            // per operation.
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();

        DynamicObject[] dataEntities = args.getDataEntities();

        // The entity name of the first draft alone picks the record entity used for the whole
        // batch.
        String name = dataEntities[0].getDynamicObjectType().getName();
        String wfrecordEntity = DraftConstant.DRAFT_WFRECORD_MAP.get(name);
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            //保存
            //更新入库/出库记录, 更新底稿是否生成
            List<DynamicObject> updateList = new ArrayList<>(dataEntities.length);

            for (DynamicObject dataEntity : dataEntities) {
                Map<String, String> variables = operateOption.getVariables();
                String wfRecordId = variables.get("wfRecordId");
                // When the option has no wfRecordId, no record is touched for this draft.
                if (wfRecordId == null) {
                    continue;
                }

                // The variable holds a JSON array of ids, e.g. "[101,102]", read as Long values.
                // The records are loaded as full objects so that saving them keeps their other
                // fields.
                Object[] wfRecordIds = SerializationUtils.fromJsonStringToList(wfRecordId, Long.class).toArray();
                DynamicObject[] updateArray = BusinessDataServiceHelper.load(wfRecordIds, MetadataServiceHelper.getDataEntityType(wfrecordEntity));
                for (DynamicObject dynamicObject : updateArray) {
                    dynamicObject.set("iscreatedraft", "1");
                    // Links each record to the saved draft's primary key, which viewdraft later
                    // reads back as draftid.
                    dynamicObject.set("draftid", dataEntity.getPkValue());
                    updateList.add(dynamicObject);
                }
            }

            // The save call is skipped when no variable was present.
            if (!updateList.isEmpty()) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        } else if ("delete".equals(operationKey)) {
            //删除记录--更新入库/出库记录, 更新底稿为未生成底稿
            List<Long> draftIds = Arrays.stream(dataEntities)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());

            // Only ids are queried first; the full records are loaded afterwards, and only when
            // some exist.
            DynamicObjectCollection wfRecordRows = QueryServiceHelper.query(wfrecordEntity, "id", new QFilter[]{
                    new QFilter("draftid", QCP.in, draftIds)
            });

            if (!wfRecordRows.isEmpty()) {
                DynamicObject[] wfRecords = BusinessDataServiceHelper.load(wfRecordRows.stream().map(o -> o.get("id")).toArray(), MetadataServiceHelper.getDataEntityType(wfrecordEntity));
                // Resetting draftid to 0 and iscreatedraft to "0" makes viewdraft report that the
                // record has no draft.
                Arrays.stream(wfRecords).peek(o -> o.set("draftid", 0L))
                        .forEach(o -> o.set("iscreatedraft", "0"));

                SaveServiceHelper.save(wfRecords);
            }
        }
    }
}
