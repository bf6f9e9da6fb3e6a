/*
 * Handles delete and four workflow operations on declaration records. On delete, a validator first
 * blocks drawback-type records whose org and period start already have a later batch in
 * tcetr_ckts_dgdj. Before the transaction, each record's report data is removed through
 * DeclareService, and records that throw are dropped from the operation with an error. At
 * transaction end, the keys are grouped by type and passed to
 * CktsDraftSbbStatusUtils.deleteSbbMess. For submit, unsubmit, audit and unaudit, full records are
 * loaded and passed with the operation key to DeclareService.updateData.
 */
package kd.taxc.tcetr.opplugin.sbb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.business.draft.PatchNumberService;
import kd.taxc.tcetr.business.sbb.DeclareService;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;

public class DeclareQueryListOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(DeclareQueryListOp.class);


    private static PatchNumberService patchNumberService =new PatchNumberService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields that the validator and the end-of-transaction grouping read (type,
        // period dates, batch number) to the properties loaded for the operation.
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("skssqq");
        e.getFieldKeys().add("skssqz");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("type");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // Only delete is checked, so other operations pass this validator with no errors.
                if ("delete".equals(operateKey)) {
                    for (ExtendedDataEntity data : dataEntities) {
                        DynamicObject dataEntity = data.getDataEntity();
                        DynamicObject org = dataEntity.getDynamicObject("org");
                        Date skssqq = dataEntity.getDate("skssqq");
                        Date skssqz = dataEntity.getDate("skssqz");
                        String batchno = dataEntity.getString("batchno");
                        String type = dataEntity.getString("type");
                        if ("drawback".equals(type)) {
                            // The filter matches only rows with the same org, an sbny equal to
                            // this record's skssqq, and an sbpc greater than this batchno. Rows of
                            // the same or an earlier batch do not block the delete.
                            boolean exists = QueryServiceHelper.exists("tcetr_ckts_dgdj", new QFilter[]{new QFilter("org", "=", org.getLong("id")), new QFilter("sbny", "=", skssqq), new QFilter("sbpc", ">",batchno)});
                            if (exists) {
                                // The error is attached to this entity only. The period is shown
                                // as both dates in YYYYMMDD_CHINESE format joined by a dash.
                                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s在%2$s已生成后续“批次”的底稿，不支持删除申报表，请删除后续“批次”的底稿后再删除申报表。", "DeclareQueryListOp_0", "taxc-tcetr", new Object[0]),org.getString("name"),DateUtils.format(skssqq, DateUtils.YYYYMMDD_CHINESE) + "-" + DateUtils.format(skssqz, DateUtils.YYYYMMDD_CHINESE)));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The ids are grouped by each entity's type, and the drafts of each type are released.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // deleteSbbMess runs once per distinct type. Entities of types A, A, B give one call
            // with A and its two keys and one call with B and its one key. The call order follows
            // the map and is not fixed.
            Arrays.stream(dataEntities).collect(Collectors.groupingBy(d -> d.getString("type"),
                    Collectors.mapping(DataEntityBase::getPkValue, Collectors.toList()))).forEach(CktsDraftSbbStatusUtils::deleteSbbMess);
        }
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<DynamicObject> successObjs = new ArrayList<>();
            for (DynamicObject entity : dataEntities) {
                try {
                    Object pkValue = entity.getPkValue();

                    // Reloads the record by key and uses its stored type to pick the report
                    // template whose data deleteReportByFilter removes for this id.
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue, this.billEntityType.getName());
                    String templatetype = declare.getString("type");
                    DeclareService.deleteReportByFilter(templatetype, new QFilter("id", "=", pkValue));
                    successObjs.add(entity);
                } catch (Exception e) {

                    // Exceptions from loading or deleting are caught per record, so one failure
                    // does not stop the rest. The failed record is reported by its billno and left
                    // out of successObjs.
                    logger.error(e);
                    String msg = String.format(ResManager.loadKDString("%s：删除申报数据失败！", "DeclareQueryListOp_1", "taxc-tcetr", new Object[0]), entity.getString("billno"));
                    // Builds an operation-level error at ErrorLevel.Error under the key
                    // delete_declare_error, with the pk and row fields left empty or zero.
                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_declare_error", "", msg, ErrorLevel.Error);
                    this.operationResult.addErrorInfo(info);
                }
            }
            // Replacing the entities with only the successful ones keeps records whose report
            // deletion failed out of the rest of the delete operation.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }
        // This is not an else branch, but the operation keys differ, so at most one of the two
        // blocks runs for an operation.
        if ("submit".equals(operationKey)||"unsubmit".equals(operationKey)||"audit".equals(operationKey)||"unaudit".equals(operationKey)) {
            List<Long> ids = Arrays.stream(args.getDataEntities()).map(s -> s.getLong("id")).collect(Collectors.toList());
           // Reloads full records by id, so updateData gets every stored field and not only the
           // prepared ones, along with the operation key.
           DynamicObject[] declares = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(this.billEntityType.getName()));
            DeclareService.updateData(Arrays.stream(declares).collect(Collectors.toList()), operationKey);
        }
    }

}
