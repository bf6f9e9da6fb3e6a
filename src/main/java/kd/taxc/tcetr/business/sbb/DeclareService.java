/*
 * Reads, updates, deletes and exports records of the declaration main entity. The static queries
 * filter it by organization, month, batch number, type or declaration status, returning one row or
 * the first row of a sorted query. updateData stamps status and audit/modify info before saving,
 * and deleteReportByFilter clears a declaration's main and related entity rows as listed by a
 * template type. exportSheetResult turns one loaded declaration and its two entry collections into
 * a multi-sheet workbook and returns its temp file cache URL.
 */
package kd.taxc.tcetr.business.sbb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;
import kd.taxc.bdtaxr.common.dto.Sheet;
import kd.taxc.bdtaxr.common.util.bean.BeanUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 外贸企业出口退税申报主表服务。
 */
public class DeclareService {
	
	private final static String ENTITY = "tcetr_declare_main";
	
	/**
	 * Lists each reference field together with its _id column; queryDeclareMain and getDeclareMain
	 * fetch only these, so any field a caller reads from their result must appear here.
	 */
	private final static String selectFields = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,type,skssqq,skssqz,month,batchno,sourcetype,declarestatus,sbtse,nsrsbh,nsrmc,zzsamount,xfsamount,declarer,declaredate,templateid,ewblxh,mdtsehj,ytse,mdse,mdtse,creator_id,modifier_id,auditor_id,org_id,declarer_id";

	private final static Log logger = LogFactory.getLog(DeclareService.class);
	
	/**
	 * 根据组织、所属月份、流水号和类型查询申报主表数据
	 * 
	 * @param orgId
	 * @param month
	 * @param batchno
	 * @param type
	 * @return 申报主表数据，不存在时为null
	 */
	public static DynamicObject queryDeclareMain(Long orgId, Date month, String batchno, String type) {
		
		QFilter q1 = new QFilter("org", "=", orgId);
		QFilter q2 = new QFilter("month", "=", month);
		QFilter q3 = new QFilter("batchno", "=", batchno);
		QFilter q4 = new QFilter("type", "=", type);
		
		return QueryServiceHelper.queryOne(ENTITY, selectFields, new QFilter[] {q1, q2, q3, q4});
	}
	
	/**
	 * 查询某月份指定申报状态的申报数据中最大的流水号
	 * 
	 * @param orgId
	 * @param month
	 * @param declarestatus
	 * @return 流水号，没有数据时为null
	 */
	public static String queryPatch(Long orgId, Date month, String declarestatus) {
		
		QFilter q1 = new QFilter("org", "=", orgId);
		QFilter q2 = new QFilter("month", "=", month);
		QFilter q3 = new QFilter("declarestatus", "=", declarestatus);
		
		// Rows are ordered by batchno descending and only the first is kept, so with batches 001
		// and 002 the method returns 002.
		DynamicObjectCollection query = QueryServiceHelper.query(ENTITY, "id,batchno", new QFilter[] {q1, q2, q3}, "batchno desc");
		
		return CollectionUtils.isEmpty(query)?null:query.get(0).getString("batchno");
	}
	
	/**
	 * 根据组织、所属月份和类型查询申报主表数据
	 * 
	 * @param orgId
	 * @param month
	 * @param type
	 * @return 申报主表数据，不存在时为null
	 */
	public static DynamicObject getDeclareMain(Long orgId, Date month, String type) {
		
		QFilter q1 = new QFilter("org", "=", orgId);
		QFilter q2 = new QFilter("month", "=", month);
		QFilter q3 = new QFilter("type", "=", type);

		return QueryServiceHelper.queryOne(ENTITY, selectFields, new QFilter[] {q1, q2, q3});
	}
	
	/**
	 * 查找该组织指定申报状态下最后一次生成的申报数据
	 * 
	 * @param orgId
	 * @param declarestatus
	 * @return 申报数据（month,batchno），没有数据时为null
	 */
	public static DynamicObject queryLastDeclareMain(Long orgId, String declarestatus) {

		QFilter q1 = new QFilter("org", "=", orgId);
		QFilter q2 = new QFilter("declarestatus", "=", declarestatus);

		// The newest row is chosen by createtime, not by month or batch, so a record created later
		// for an earlier month still wins.
		DynamicObjectCollection objects = QueryServiceHelper.query(ENTITY, "month,batchno", new QFilter[] {q1, q2},
				"createtime desc");

		if (CollectionUtils.isEmpty(objects)) {
			return null;
		}

		return objects.get(0);
	}
	
	/**
	 * 根据实体标识查询已启用的审批流定义。
	 * 
	 * @param entryName
	 * @return 审批流定义id，不存在时为null
	 */
	public static DynamicObject getWorkProcess(String entryName) {

		QFilter qFilter1 = new QFilter("entrabill", "=", entryName);
		QFilter qFilter2 = new QFilter("enable", "=", "enable");

		return QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[] { qFilter1, qFilter2 });
	}
	
	/**
	 * 按操作更新单据状态及审核、修改信息并保存
	 * 
	 * @param updateList
	 * @param operationKey
	 */
	public static void updateData(List<DynamicObject> updateList, String operationKey) {
		String billstatus = "billstatus";

		// 更新数据库数据
		for (DynamicObject obj : updateList) {

			// submit sets B, unsubmit and unaudit set A, audit sets C; any other key leaves
			// billstatus unchanged.
			if (StringUtils.equals("submit", operationKey)) {
				obj.set(billstatus, "B");
			}
			if (StringUtils.equals("unsubmit", operationKey)) {
				obj.set(billstatus, "A");
			}
			if (StringUtils.equals("audit", operationKey)) {
				obj.set(billstatus, "C");
			}
			if (StringUtils.equals("unaudit", operationKey)) {
				obj.set(billstatus, "A");
			}

			// These stamps are written whatever the operationKey, so even a submit records the
			// current user as auditor and the current time as audit date.
			obj.set("auditdate", new Date());
			obj.set("auditor", RequestContext.get().getUserId());
			obj.set("modifier", RequestContext.get().getUserId());
			obj.set("modifytime", new Date());
		}
		SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 删除指定的申报表数据
	 * 
	 * @param templateTypeId 版本id
	 * @param filter 删除明细的filter
	 */
	public static void deleteReportByFilter(String templateTypeId, QFilter filter) {
		// templateTypeId is the key of a tpo_template_type record, whose maintable names the main
		// entity and whose entryentity rows list the entities to clear.
		DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId,
				"tpo_template_type");

		// 申报表主表
		String mainTable = typeObject.getString("maintable");

		// When the filter matches no main row, the method returns without deleting anything.
		DynamicObjectCollection collection = QueryServiceHelper.query(mainTable, "id", new QFilter[] { filter });
		if (collection == null || collection.isEmpty()) {
			return;
		}

		// 附表实体信息
		DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");

		for (DynamicObject dObject : collection) {
			String mainId = dObject.getString("id"); // 主表id
			QFilter sbbIdFilter = new QFilter("sbbid", "=", dObject.getString("id")); // 申报表id

			// With no entity rows in the template type, nothing is deleted for any main record,
			// not even the main record itself.
			if (entityList == null || entityList.isEmpty()) {
				continue;
			}

			for (DynamicObject dobj : entityList) {
				String entityId = dobj.getString("entityid"); // 实体id

				// The main entity is removed by id only if it is listed among the entities; others
				// are removed by their sbbid link. For main id 10 and entities [main, detail],
				// main row 10 and detail rows with sbbid 10 are deleted.
				if (mainTable.equals(entityId)) {
					// 主表按id删除
					DeleteServiceHelper.delete(mainTable, new QFilter[] { new QFilter("id", "=", Long.parseLong(mainId)) });
				} else {
					DeleteServiceHelper.delete(entityId, new QFilter[] { sbbIdFilter });
				}
			}
		}
	}
	
	/**
	 * Returns null when sbb is null or no workbook file is produced; otherwise the URL of the
	 * stored .xlsx.
	 */
	public String exportSheetResult(DynamicObject sbb) {
		if(sbb == null)return null;
		List<MultipleSheetPropety> multipleData = new ArrayList<>(8);
		//sheet 第一页  基本信息
		DynamicObjectCollection collection = new DynamicObjectCollection();
		// The declaration is wrapped in a one-element collection so the same DTO conversion used
		// for entry rows yields the single base-info row.
		collection.add(sbb);
		
		List<? extends BaseRowModel> baseInfo = BeanUtils.dynamicToDto("kd.taxc.tcetr.common.dto.TcetrWmqyDeclareBaseInfoExportDto",
				null, collection, "", collection.getDynamicObjectType());
		// A sheet is added only when its conversion yields rows, so an empty entry collection
		// leaves its sheet out while the others keep indexes 1, 2 and 3.
		if (CollectionUtils.isNotEmpty(baseInfo)) {
			addMultipleSheetProperty(multipleData, baseInfo, 1, ResManager.loadKDString("基本信息", "DeclareService_0",
					"taxc-tcetr", new Object[0]));
		}
		//sheet 第二页   出口明细
		DynamicObjectCollection outEntry = sbb.getDynamicObjectCollection("entryentity");
		List<? extends BaseRowModel> outData = BeanUtils.dynamicToDto(
				"kd.taxc.tcetr.common.dto.TcetrWmqyDeclareOutDetailEntryExportDto", null, outEntry, "", outEntry.getDynamicObjectType());
		if (CollectionUtils.isNotEmpty(outData)) {
			addMultipleSheetProperty(multipleData, outData, 2, ResManager.loadKDString("外贸企业出口退税出口明细申报表", "DeclareService_1",
					"taxc-tcetr", new Object[0]));
		}
		//sheet 第三页   进货明细
		DynamicObjectCollection inEntry = sbb.getDynamicObjectCollection("entryentity1");
		List<? extends BaseRowModel> inData = BeanUtils.dynamicToDto(
				"kd.taxc.tcetr.common.dto.TcetrWmqyDeclareInDetailEntryExportDto", null, inEntry, "", inEntry.getDynamicObjectType());
		if (CollectionUtils.isNotEmpty(inData)) {
			addMultipleSheetProperty(multipleData, inData, 3, ResManager.loadKDString("外贸企业出口退税进货明细申报表", "DeclareService_2",
					"taxc-tcetr", new Object[0]));
		}
		File file = ExportExcelUtils.exportExcelWithMultipleSheet(multipleData, null);
		if (file == null) {
            return null;
        }
		
		String baseName = ResManager.loadKDString("外贸企业出口退税申报表","DeclareService_3", 
				"taxc-tcetr", new Object[]{});
		// The name is the localized title, an underscore, the org name directly followed by the
		// yyyyMM month, an underscore and the batch number, e.g. T_A<yyyyMM>_3 for title T, org A,
		// batch 3.
		String fileName = baseName+"_"+sbb.getString("org.name")+ DateUtils.format(sbb.getDate("month"), DateUtils.YYYYMM)
				+"_"+sbb.getString("batchno");
		FileInputStream fis = null;
		String url;
		try {
			fis = new FileInputStream(file);
			TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
			url = tfc.saveAsUrl(fileName+".xlsx", fis, 5000);
		} catch (Exception e) {
			// Any failure opening or storing the file is rethrown as a KDBizException carrying the
			// cause and its text.
			throw new KDBizException(e, new ErrorCode("",e.toString()));
		} finally {
			// Close failures are only logged, so they neither hide an earlier exception nor
			// discard the URL.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return url;
		
	}
	
	/**
	 * Wraps rows in a Sheet(index, 0) with automatic column widths and appends it to multipleData
	 * in call order.
	 */
	private void addMultipleSheetProperty(List<MultipleSheetPropety> multipleData, List<? extends BaseRowModel> data, int index,
			String sheetName) {
		MultipleSheetPropety multipleSheet = new MultipleSheetPropety();
		multipleSheet.setData(data);
		Sheet sheet = new Sheet(index, 0);
		sheet.setSheetName(sheetName);
		sheet.setAutoWidth(Boolean.TRUE);
		multipleSheet.setSheet(sheet);
		multipleData.add(multipleSheet);
	}

}
