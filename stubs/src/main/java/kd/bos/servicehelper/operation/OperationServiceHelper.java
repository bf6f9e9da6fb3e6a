// Stand-in for the platform's OperationServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's OperationServiceHelper: runs an entity's operation with the operation
 * plug-ins registered for it in metadata ("operations": {key: {type, plugins}}).
 */
public class OperationServiceHelper {

    private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");

    /**
     * Order: onPreparePropertys, onAddValidators and the validators (entities with errors are dropped,
     * all on a fatal error), beginOperationTransaction, the work of the operation type,
     * endOperationTransaction. A thrown exception fails the result with its message.
     */
    public static OperationResult executeOperate(String key, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setBillCount(dataEntities.length);
        OperateOption opOption = option == null ? OperateOption.create() : option;
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            JSONObject ops = type.getMeta().getJSONObject("operations");
            JSONObject op = ops == null ? null : ops.getJSONObject(key);
            String opType = op == null || op.getString("type") == null ? "donothing" : op.getString("type");
            if ("donothing".equals(opType) && dataEntities.length == 0) {
                // an operation that does nothing succeeds whatever rows it is given
                return result;
            }
            JSONArray names = op == null ? null : op.getJSONArray("plugins");
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            if (names != null) {
                for (Object name : names) {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString())
                            .getDeclaredConstructor().newInstance();
                    plugin.setContext(type, opOption, result);
                    plugins.add(plugin);
                }
            }
            // Plug-ins get only these events and the transaction pair below. The platform also
            // raises beforeExecuteOperationTransaction and afterExecuteOperationTransaction, which
            // plug-ins never receive here.
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(add));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                extended[i] = new ExtendedDataEntity(dataEntities[i], i);
            }
            Set<Integer> failed = new HashSet<>();
            boolean fatal = false;
            // Only the validators that plug-ins add in onAddValidators run here. The platform also
            // applies the checks it builds into the operation itself.
            for (AbstractValidator validator : add.getValidators()) {
                validator.setContext(entityNumber, key, extended);
                validator.validate();
                for (ValidationErrorInfo info : validator.getErrorInfos()) {
                    result.addValidateInfo(info);
                    failed.add(info.getDataEntityIndex());
                }
                fatal |= validator.hasFatalError();
            }
            List<DynamicObject> left = new ArrayList<>();
            for (int i = 0; i < dataEntities.length && !fatal; i++) {
                if (!failed.contains(i)) {
                    left.add(dataEntities[i]);
                }
            }
            if (left.isEmpty() || !result.isSuccess()) {
                return fail(result);
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, left.toArray(new DynamicObject[0]));
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            DynamicObject[] objs = begin.getDataEntities();
            if (objs == null || objs.length == 0) {
                return fail(result);
            }
            // Nothing is rolled back here. If endOperationTransaction throws after doWork, the
            // saved, deleted or re-statused rows stay and only the result reports failure. The
            // platform runs these steps in one database transaction and undoes them on an
            // exception.
            doWork(opType, objs);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objs);
            plugins.forEach(p -> p.endOperationTransaction(end));
            Arrays.stream(objs).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
            if (!failed.isEmpty() || !result.getAllErrorInfo().isEmpty()) {
                return fail(result);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void doWork(String opType, DynamicObject[] objs) {
        if ("save".equals(opType)) {
            SaveServiceHelper.save(objs);
        } else if ("delete".equals(opType)) {
            List<Object> pks = Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toList());
            DeleteServiceHelper.delete(objs[0].getDataEntityType().getName(), new QFilter[]{new QFilter("id", "in", pks)});
        } else if (STATUS.containsKey(opType)) {
            // Only the status is written, so what the plug-ins saved meanwhile stays.
            List<DynamicObject> updates = new ArrayList<>();
            for (DynamicObject obj : objs) {
                obj.set("billstatus", STATUS.get(opType));
                DynamicObject update = BusinessDataServiceHelper.newDynamicObject(obj.getDataEntityType().getName());
                update.set("id", obj.getPkValue());
                update.set("billstatus", STATUS.get(opType));
                updates.add(update);
            }
            SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
        }
    }

    private static OperationResult fail(OperationResult result) {
        result.setSuccess(false);
        if (result.getMessage() == null) {
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n")));
        }
        return result;
    }
}
