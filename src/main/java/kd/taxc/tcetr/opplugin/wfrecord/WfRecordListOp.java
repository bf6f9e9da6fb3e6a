/*
 * Validates the backwriteoff and createdraft list operations on records that carry a
 * draft-generation flag. One query loads each selected record's flag, tax org, org name, creation
 * time, sequence and qylx, keyed by id. For backwriteoff, a record whose iscreatedraft is 1 or 2
 * gets an error on that entity. For createdraft, the whole selection must share one tax org and
 * one qylx and pass a license check, and any record flagged 1 or 2 makes the operation fail.
 */
package kd.taxc.tcetr.opplugin.wfrecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WfRecordListOp extends AbstractOperationServicePlugIn {


	@Override

	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				if (EmptyCheckUtils.isEmpty(dataEntities)) {
					return;
				}
				// Keys come from getBillPkId and are later looked up by their string form, which
				// matches the id string used as the map key below.
				List<Object> pkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
				// Every selected entity is queried under the first entity's type name.
				String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
				DynamicObjectCollection wfRecords = QueryServiceHelper.query(entityName,
					"id,taxorg,taxorg.name as orgName,createtime,wfseq,iscreatedraft,qylx", new QFilter[]{new QFilter("id", "in", pkIds)});
				// toMap throws on a duplicate key, but the rows come from an in-filter on id, so
				// each key appears once.
				Map<String,DynamicObject> dataMap = wfRecords.stream().collect(Collectors.toMap(d -> d.getString("id"),d -> d));

				if("backwriteoff".equals(this.getOperateKey())){
					for (ExtendedDataEntity dataEntity : dataEntities) {
						String billPkId = dataEntity.getBillPkId().toString();
						DynamicObject dyo = dataMap.get(billPkId);
						// Per the messages, flag 1 means a draft already exists and 2 means
						// generation is in progress. Any other value, including null, lets the
						// record through.
						if("1".equals(dyo.getString("iscreatedraft"))){
							this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s的核销日期为%2$s，核销序号%3$s的核销结果已生成底稿，不支持反核销。",
									 "WfRecordListOp_0", "taxc-tcetr", new Object[0]), getOrgName(dyo),
									DateUtils.format(dyo.getDate("createtime")), dyo.getString("wfseq")));
						}
						else if("2".equals(dyo.getString("iscreatedraft"))){
							this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s的核销日期为%2$s，核销序号%3$s的核销结果生成底稿进行中，不支持反核销。",
									"WfRecordListOp_4", "taxc-tcetr", new Object[0]), getOrgName(dyo),
									DateUtils.format(dyo.getDate("createtime")), dyo.getString("wfseq")));
						}
					}
				}
				else if("createdraft".equals(this.getOperateKey())){
					// Flag messages are collected here and reported only after the loop. An org,
					// license or qylx failure returns early, so these messages are never added in
					// that case.
					List<String> messages = new ArrayList<>();
					String orgId = null;
					String qylx = null;
					for (ExtendedDataEntity dataEntity : dataEntities) {
						String billPkId = dataEntity.getBillPkId().toString();
						DynamicObject dyo = dataMap.get(billPkId);
						if("1".equals(dyo.getString("iscreatedraft"))){
							String msg = String.format(ResManager.loadKDString("%1$s的核销日期为%2$s，核销序号%3$s的核销结果已生成底稿，请勿重复生成。", "WfRecordListOp_3",
									"taxc-tcetr", new Object[0]), getOrgName(dyo),
									DateUtils.format(dyo.getDate("createtime")), dyo.getString("wfseq"));
							messages.add(msg);
						}
						else if("2".equals(dyo.getString("iscreatedraft"))){
							String msg = String.format(ResManager.loadKDString("%1$s的核销日期为%2$s，核销序号%3$s的核销结果生成底稿进行中，请勿重复生成。", "WfRecordListOp_5",
									"taxc-tcetr", new Object[0]), getOrgName(dyo),
								DateUtils.format(dyo.getDate("createtime")), dyo.getString("wfseq"));
							messages.add(msg);
						}

						// The first record fixes the org. Any later record with a different taxorg
						// ends validation at once with a batch-level error and success set to
						// false.
						if (orgId == null) {
							orgId = dyo.getString("taxorg");
						}
						else if (!orgId.equals(dyo.getString("taxorg"))) {
							ValidateResult result = new ValidateResult();
							result.setMessage(ResManager.loadKDString("同一“税务组织”的核销结果才能生成底稿，请重新勾选。", "WfRecordListOp_1", "taxc-tcetr", new Object[0]));
							getOperationResult().getValidateResult().addValidateError("sameOrg", result);
							getOperationResult().setSuccess(false);
							return;
						}
						//权限校验
						TaxResult<Boolean> checkResult = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId), "tcetr");
						if (checkResult != null && Boolean.TRUE.equals(checkResult.getData())) {
							ValidateResult result = new ValidateResult();
							result.setMessage(checkResult.getMessage());
							getOperationResult().getValidateResult().addValidateError("orgnotauth", result);
							getOperationResult().setSuccess(false);
							return;
						}
						// Applies the same first-record-wins comparison to qylx.
						if (qylx == null) {
							qylx = dyo.getString("qylx");
						}
						else if (!qylx.equals(dyo.getString("qylx"))) {
							ValidateResult result = new ValidateResult();
							result.setMessage(ResManager.loadKDString("同一“企业类型”的核销结果才能生成底稿，请重新勾选。", "WfRecordListOp_2", "taxc-tcetr", new Object[0]));
							getOperationResult().getValidateResult().addValidateError("sameQylx", result);
							getOperationResult().setSuccess(false);
							return;
						}
					}
					// Each collected message becomes its own isCreateDraft entry in the
					// operation's validate result instead of an error on an entity.
					if (messages.size()>0) {
						getOperationResult().setSuccess(false);
						for (String s : messages) {
							ValidateResult result = new ValidateResult();
							result.setMessage(s);
							getOperationResult().getValidateResult().addValidateError("isCreateDraft",result);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns an empty string for a missing name, so the formatted message shows nothing instead
	 * of "null".
	 */
	private String getOrgName(DynamicObject obj) {
		String orgName = obj.getString("orgName");
		if (orgName == null) {
			orgName = "";
		}
		return orgName;
	}

}
