/*
 * Scheduled task that builds a foreign-trade refund draft from workflow records. execute
 * deserializes the draft header passed as JSON, copies it onto a new tcetr_ckts_dgdj object, lets
 * CktsDraftService fill it from the workflow record ids, then saves it with those ids attached.
 * Progress and the final result travel through the shared message field; on a failed save or any
 * exception the records' iscreatedraft flag is reset to "0".
 */
package kd.taxc.tcetr.business.draft.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.tcetr.business.draft.CktsDraftService;

/**
 * @Description: 工作流结束后生成退税底稿的自动计算任务
 */
public class CktsDraftAutoCalcTask extends AbstractTask {

	private CktsDraftService service = new CktsDraftService();

	/**
	 * 定时任务处理消息
	 */
	private String message = "";

	private static final Log logger = LogFactory.getLog(CktsDraftAutoCalcTask.class);

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("数据计算中，请稍后", "CktsDraftAutoCalcTask_0", "taxc-tcetr", new Object[0]), null);
		String orgName = (String) map.get("orgname");
		// 反序列化参数
		String mainDataJson = (String) map.get("mainData");
		Object[] datas = DynamicObjectSerializeUtil.deserialize(mainDataJson,
				MetadataServiceHelper.getDataEntityType("tcetr_ckts_dgdj"));
		// Only the first deserialized object is used; its values are copied property by property
		// onto a freshly created object of the same type, and that new object is what gets saved.
		DynamicObject obj = (DynamicObject) datas[0];
		DynamicObject mainData = BusinessDataServiceHelper.newDynamicObject("tcetr_ckts_dgdj");
		DataEntityPropertyCollection properties = mainData.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			mainData.set(property, obj.get(property));
		}
		// Ids of the tcetr_updownwfrecord rows this draft is built from; the same rows are reset
		// on failure.
		List<Object> successPkIds = (List<Object>) map.get("wfRecordId");
		message = String.format(ResManager.loadKDString("“%s”外贸企业退税底稿生成任务", "CktsDraftAutoCalcTask_1",
				"taxc-tcetr", new Object[0]), orgName);
		try {
			feedbackProgress(10, message, null);

			// The task itself is passed in, so progress the service reports through the
			// two-argument feedbackProgress carries the current message.
			service.initWfData(this, successPkIds, mainData);

			feedbackProgress(90, message, null);
			// 需要保存
			OperateOption option = OperateOption.create();
			option.setVariableValue("wfRecordId", SerializationUtils.toJsonString(successPkIds));
			OperationResult result = SaveServiceHelper.saveOperate(mainData.getDynamicObjectType().getName(),
					new DynamicObject[] { mainData }, option);
			if (!result.isSuccess()) {
				// 修改工作流处理状态
				rollbackWfRecordStatus(successPkIds);

				logger.warn("generate drawback draft fail", result.getAllErrorInfo());
				// The first error or validation message becomes the reported message, falling back
				// to the result's own message when there is none.
				message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).findFirst()
						.orElseGet(result::getMessage);
				feedbackResult(map, Boolean.FALSE.toString());
				return;
			}

		} catch (Exception e) {
			// 修改工作流处理状态
			rollbackWfRecordStatus(successPkIds);

			logger.warn("generate drawbakc draft exception", e);
			// After the rollback the exception is rethrown, so no success or message entry is
			// written to the map on this path.
			throw e;
		}
		feedbackProgress(100, message, null);
		feedbackResult(map, Boolean.TRUE.toString());
	}

	/**
	 * 反馈任务结果
	 */
	private void feedbackResult(Map<String, Object> map, String isSuccess) {
		// The result is written into the same parameter map the task received, and that whole map
		// is sent back as custom data.
		map.put("success", isSuccess);
		map.put("message", message);
		feedbackCustomdata(map);
	}

	@Override
	public void feedbackProgress(int progress, Map<String, Object> customData) {
		feedbackProgress(progress, message, customData);
	}

	/**
	 * 工作流处理状态，如果后续保存失败，需要回滚
	 * @param successPkIds
	 */
	private void rollbackWfRecordStatus(List<Object> successPkIds) {
		// 按id构造待更新的工作流记录，重置生成底稿标识
		List<DynamicObject> wfRecordUpdList = new ArrayList<>(successPkIds.size());
		// Each update object carries only the id and the cleared flag; an empty id list sends an
		// empty update.
		for (Object successPkId : successPkIds) {
			DynamicObject wfRecord = BusinessDataServiceHelper.newDynamicObject("tcetr_updownwfrecord");
			wfRecord.set("id", successPkId);
			wfRecord.set("iscreatedraft", "0");
			wfRecordUpdList.add(wfRecord);
		}
		SaveServiceHelper.update(wfRecordUpdList.toArray(new DynamicObject[]{}));
	}

}
