// Stand-in for the tax base module's declaration page (form bdtaxr_declare).
package kd.taxc.bdtaxr.formplugin.declare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's declaration page (form bdtaxr_declare). Its cells are the
 * amount fields sbtse, zzsamount and xfsamount of tcetr_declare_main (cell ids
 * "tcetr_declare_main#1#field"). On open it shows the stored declaration of the request
 * ("declareRequestData"), keeps sheetid, sheetname and the request in its page cache and the cell
 * values as JSON under "showData" in the root page's cache; edited cells are kept under
 * "updata_cellid"; saveClick saves the declaration header and cells.
 */
public class TaxDeclarePlugin extends AbstractFormPlugin {

    public static final String ENTITY = "tcetr_declare_main";
    public static final String[] CELLS = {"sbtse", "zzsamount", "xfsamount"};
    private static final String CELL_PREFIX = ENTITY + "#1#";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String json = (String) params.get("declareRequestData");
        DeclareRequestModel request = json == null ? new DeclareRequestModel() : JSON.parseObject(json, DeclareRequestModel.class);
        IPageCache cache = getPageCache();
        cache.put("declareRequestData", JSON.toJSONString(request));
        Object sheetId = params.get("sheetid");
        Object sheetName = params.get("sheetname");
        cache.put("sheetid", sheetId == null ? "1" : sheetId.toString());
        cache.put("sheetname", sheetName == null ? String.valueOf(request.getTemplateType()) : sheetName.toString());
        DynamicObject stored = request.getId() == null ? null : BusinessDataServiceHelper.loadSingle(request.getId(), ENTITY);
        getModel().beginInit();
        for (String cell : CELLS) {
            getModel().setValue(cell, stored == null ? BigDecimal.ZERO : stored.getBigDecimal(cell));
        }
        getModel().endInit();
        putShowData();
        if ("true".equals(String.valueOf(params.get("readonly"))) || "read".equals(request.getOperation())) {
            getView().setEnable(Boolean.FALSE, CELLS);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        for (String cell : CELLS) {
            if (cell.equals(name)) {
                Map<String, String> edited = TreeUtils.getCache(getPageCache(), "updata_cellid", Map.class);
                edited = edited == null ? new HashMap<>() : edited;
                edited.put(CELL_PREFIX + cell, String.valueOf(getModel().getValue(cell)));
                getPageCache().put("updata_cellid", JSON.toJSONString(edited));
                putShowData();
            }
        }
    }

    /** Saves the declaration header of the request with the page's cells; answers BaseResult.OK. */
    public BaseResult saveClick(IPageCache pageCache, DeclareRequestModel request) {
        String opened = pageCache.get("declareRequestData");
        DeclareRequestModel open = opened == null ? new DeclareRequestModel() : JSON.parseObject(opened, DeclareRequestModel.class);
        DynamicObject main = BusinessDataServiceHelper.loadSingle(request.getId(), ENTITY);
        boolean exists = main != null;
        main = exists ? main : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        Date start = DateUtils.stringToDate(request.getSkssqq());
        Date end = DateUtils.stringToDate(request.getSkssqz());
        if (!exists) {
            main.set("id", request.getId());
            Map<String, String> business = open.getBusinessMap() == null ? new HashMap<>() : open.getBusinessMap();
            main.set("month", DateUtils.stringToDate(business.get("month")));
            main.set("batchno", business.get("batchno"));
            main.set("billstatus", "A");
            main.set("declarestatus", "editing");
            main.set("sourcetype", "1");
            main.set("createtime", now);
            main.set("creator", user);
        }
        if (main.getString("billno") == null || main.getString("billno").isEmpty()) {
            main.set("billno", open.getBillNo() != null && !open.getBillNo().isEmpty() ? open.getBillNo() : rootCache().get("cache_billno"));
        }
        main.set("org", request.getOrgId());
        main.set("type", request.getTemplateType());
        main.set("skssqq", start);
        main.set("skssqz", end);
        DynamicObject taxOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(request.getOrgId()).getData();
        if (taxOrg != null) {
            main.set("nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxOrg));
            main.set("nsrmc", TaxOrgUtil.getTaxpayer(taxOrg));
        }
        DynamicObject template = TemplateUtils.getTemplateObject(request.getTemplateType(), start, end);
        if (template != null) {
            main.set("templateid", template.getString("id"));
        }
        for (String cell : CELLS) {
            main.set(cell, getModel().getValue(cell));
        }
        main.set("modifytime", now);
        main.set("modifier", user);
        SaveServiceHelper.save(new DynamicObject[]{main});
        pageCache.remove("updata_cellid");
        return new BaseResult(BaseResult.OK);
    }

    private void putShowData() {
        Map<String, String> show = new HashMap<>();
        for (String cell : CELLS) {
            Object v = getModel().getValue(cell);
            show.put(CELL_PREFIX + cell, v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v == null ? "0" : v.toString());
        }
        rootCache().put("showData", JSON.toJSONString(show));
    }

    private IPageCache rootCache() {
        Object rootPageId = getView().getFormShowParameter().getCustomParams().get("rootPageId");
        IFormView root = rootPageId == null ? null : getView().getView(rootPageId.toString());
        return (root == null ? getView().getParentView() : root).getPageCache();
    }
}
