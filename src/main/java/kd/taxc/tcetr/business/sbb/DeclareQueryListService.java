/*
 * Runs submit, unsubmit, audit and unaudit on declaration bills of a given entity after checking
 * each bill's status. submit loads the bills by id, rejects the whole batch with a message if any
 * bill is in the wrong state, and otherwise either updates statuses through DeclareService when
 * the entity has no work process, or runs the named operation through the operation service.
 * Results come back as ValidDataResultVo with localized success or error text.
 */
package kd.taxc.tcetr.business.sbb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class DeclareQueryListService {
	/**
	 * Operation keys compared against the operationKey argument and switched on in getMsg.
	 */
	public static final String SUBMIT = "submit";
	public static final String UNSUBMIT = "unsubmit";
	public static final String AUDIT = "audit";
	public static final String UNAUDIT = "unaudit";

	private DeclareQueryListService(){}

	public static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entryName, boolean isQueryList){
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
		DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
		List<DynamicObject> updateList = new ArrayList<>();
		String msg = "";
		// A null or empty load result means nothing matched the ids; the message then depends on
		// whether the call came from a query list.
		if(loadResult!=null && loadResult.length >=1) {
			for (DynamicObject obj : loadResult) {
				String billstatus = obj.getString("billstatus");
				String declareStatus = obj.getString("declarestatus");
				// Allowed moves: submit from A, unsubmit from B, audit from B, and unaudit from C
				// unless declarestatus is declared.
				boolean isSubmit = "A".equals(billstatus) && StringUtils.equals(SUBMIT, operationKey);
				boolean isUnSubmit = "B".equals(billstatus) && StringUtils.equals(UNSUBMIT, operationKey);
				boolean isAudit = "B".equals(billstatus) && StringUtils.equals(AUDIT, operationKey);
				boolean isUnAudit = "C".equals(billstatus) && !"declared".equals(declareStatus)  && StringUtils.equals(UNAUDIT, operationKey);
				if(isSubmit || isUnSubmit || isAudit || isUnAudit){
					updateList.add(obj);
				}else {
					// A rejected bill starts with the generic already-submitted message and each
					// later matching check overwrites it, so the last match wins; for example
					// unaudit on a declared C bill ends with the cannot-unaudit text, while audit
					// on a C bill keeps the generic text.
					String nsrmc = obj.getDynamicObject("org").getString("name");
					Date skssqq = obj.getDate("skssqq");
					msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已提交审批，请勿重复操作。", "DeclareQueryListService_2", "taxc-tcetr", new Object[0]),  nsrmc, DateUtils.format(skssqq,"yyyy-MM"));
					if(StringUtils.equals(SUBMIT, operationKey) && !"A".equals(billstatus)){
						msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期:单据状态必须为已暂存才能提交。", "DeclareQueryListService_3", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq,"yyyy-MM"));
					}
					if(StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)){
						msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期:单据状态必须为已提交才能撤销。", "DeclareQueryListService_4", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq,"yyyy-MM"));
					}
					if(StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)){
						msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期:单据状态必须为已提交才能审核。", "DeclareQueryListService_5", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq,"yyyy-MM"));
					}
					if(StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))){
						msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期请先提交审核", "DeclareQueryListService_6", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq,"yyyy-MM"));
					}
					if(StringUtils.equals(UNAUDIT, operationKey) && "declared".equals(declareStatus)){
						msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已申报，不能反审核", "DeclareQueryListService_7", "taxc-tcetr", new Object[0]), nsrmc, DateUtils.format(skssqq,"yyyy-MM"));
					}
				}
			}
			// msg holds the text of the last rejected bill, and any rejection fails the whole
			// batch before anything is updated.
			if(StringUtils.isNotBlank(msg)){
				return ValidDataResultVo.fail(msg);
			}
			DynamicObject workProcess=DeclareService.getWorkProcess(entryName);
            if (workProcess==null) {
            	// Without a work process the statuses are changed directly and the reply carries
            	// the operation's success text.
            	if(!CollectionUtils.isEmpty(updateList)) {
            		DeclareService.updateData(updateList,operationKey);
                	return ValidDataResultVo.success(getMsg(operationKey));
                }
    			return ValidDataResultVo.success();  
			}
			// 同步工作流
			OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName, updateList.toArray(new DynamicObject[0]), OperateOption.create());
			if (!result.isSuccess()) {
				String message = "";
				List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
				// All error or validation messages are joined with commas; the result's general
				// message is used only when that list is empty.
				if (allErrorOrValidateInfo!= null && allErrorOrValidateInfo.size()>0) {
					message = allErrorOrValidateInfo.stream().map(s -> s.getMessage()).collect(Collectors.joining(","));
				}else {
					message = result.getMessage();
				}
				return ValidDataResultVo.fail(message,result);
			}	
			return ValidDataResultVo.success(getMsg(operationKey));
		}else {
			if (isQueryList) { 
				msg = ResManager.loadKDString("请先选择要执行的数据", "DeclareQueryListService_0", "taxc-tcetr", new Object[0]);
			} else {
				msg = ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作", "DeclareQueryListService_1", "taxc-tcetr", new Object[0]);
			}
			return ValidDataResultVo.fail(msg);
		}
	}

	/**
	 * Maps an operation key to its success text; any other key returns an empty string.
	 */
	private static String getMsg(String operationKey) {
		String msg ="";
		switch (operationKey) {
	     	case SUBMIT: msg=ResManager.loadKDString("提交成功", "DeclareQueryListService_8", "taxc-tcetr", new Object[0]); break;
	     	case UNSUBMIT: msg=ResManager.loadKDString("撤销成功", "DeclareQueryListService_9", "taxc-tcetr", new Object[0]); break;
	     	case AUDIT: msg=ResManager.loadKDString("审核成功", "DeclareQueryListService_10", "taxc-tcetr", new Object[0]); break;
	     	case UNAUDIT: msg=ResManager.loadKDString("反审核成功", "DeclareQueryListService_11", "taxc-tcetr", new Object[0]); break;
		}
		return msg;
	}
}
