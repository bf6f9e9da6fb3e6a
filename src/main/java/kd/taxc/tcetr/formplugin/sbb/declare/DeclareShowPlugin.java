/*
 * Drives a declaration view whose five tab pages are clickable controls that load content into the
 * flexcontent container. A click restyles the chosen tab, then showTab embeds a form for it. Tab 1
 * gets the bdtaxr_declare form with this view's custom parameters. Tab 5 gets a history list of
 * drafts, chosen by declaration type and opened in viewHistory mode. Tab 5 is guarded first: if no
 * stored drafts exist, or the declaration's sourcetype is "2", an error is shown and the tab is
 * not switched. Tabs 2 to 4 only change style, because showTab has no branch for them.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.sbb.DeclareService;

public class DeclareShowPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final String ORG = "org";

    private static final String PARA_ORG = "orgid";

    private static final String SKSSQQ = "skssqq";

    private static final String SKSSQZ = "skssqz";

    private static final String TABPAGEAP1 = "tabpageap1";

    private static final String TABPAGEAP2 = "tabpageap2";

    private static final String TABPAGEAP3 = "tabpageap3";

    private static final String TABPAGEAP4 = "tabpageap4";

    private static final String TABPAGEAP5 = "tabpageap5";

    /**
     * All five keys receive click listeners, and setActiveTab uses the same array to reset every
     * tab other than the chosen one.
     */
    private static final String[] tab_keys = new String[] { TABPAGEAP1, TABPAGEAP2, TABPAGEAP3, TABPAGEAP4, TABPAGEAP5 };

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(tab_keys);
    }

    private void setActiveTab(String tabKey) {
        Map<String, Object> selectedStyleMap = new HashMap<>(2);
        selectedStyleMap.put("bc", "#F3F6FF");
        String selectedLine = "2px_solid_#5582F3";

        Map<String, Object> selectedStyle = new HashMap<>(16);
        Map<String, Object> selectedBorder = new HashMap<>(16);
        selectedBorder.put("b", selectedLine);
        selectedStyle.put("b", selectedBorder);
        selectedStyleMap.put("s", selectedStyle);
        // The chosen tab gets its own background and a visible bottom border; the next block gives
        // all the other tabs a plain background and a zero-width border.
        this.getView().updateControlMetadata(tabKey, selectedStyleMap);

        Map<String, Object> plainStyleMap = new HashMap<>(2);
        plainStyleMap.put("bc", "#ffffff");
        String plainLine = "0px_solid_#ffffff";

        Map<String, Object> plainStyle = new HashMap<>(16);
        Map<String, Object> plainBorder = new HashMap<>(16);
        plainBorder.put("b", plainLine);
        plainStyle.put("b", plainBorder);
        plainStyleMap.put("s", plainStyle);
        Arrays.asList(tab_keys).forEach(key -> {
            if (!key.equals(tabKey)) {
                this.getView().updateControlMetadata(key, plainStyleMap);
            }
        });

        Map<String, Object> contentMap = new HashMap<>(2);

        Map<String, Object> contentStyle = new HashMap<>(16);
        Map<String, Object> contentBorder = new HashMap<>(16);
        // The content container gets thick borders on all four sides, except when tab 5 is active,
        // where the history list is shown with no border.
        contentBorder.put("r", "tabpageap5".equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
        contentBorder.put("l", "tabpageap5".equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
        contentBorder.put("t", "tabpageap5".equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
        contentBorder.put("b", "tabpageap5".equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
        contentStyle.put("b", contentBorder);
        contentMap.put("s", contentStyle);
        this.getView().updateControlMetadata("flexcontent", contentMap);
        // Content is loaded only after the styling, so the highlighted tab always matches the
        // embedded form.
        this.showTab(tabKey);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (TABPAGEAP5.equals(key)) {
            String orgId = getParam("orgid");
            String month = getParam("month");
            String batchno = getParam("batchno");
            String type = getParam("type");
            DynamicObjectCollection draftDyos;
            // etrscsum declarations find their drafts by declaration number. Other types look them
            // up by organization, month and batch number, which is why orgid must parse as a long.
            if ("etrscsum".equals(type)) {
                draftDyos = CktsDraftService.queryManufacture(getParam("declarenumber"));
            } else {
                draftDyos = CktsDraftService.query(Long.parseLong(orgId), DateUtils.stringToDate(month), batchno);
            }
            DynamicObject dyo = DeclareService.queryDeclareMain(Long.parseLong(orgId), DateUtils.stringToDate(month), batchno, type);
            // Returning here skips setActiveTab, so the previous tab stays highlighted and keeps
            // its content.
            if (CollectionUtils.isEmpty(draftDyos) || (dyo != null && "2".equals(dyo.getString("sourcetype")))) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统未检测到有存储的底稿数据。", "DeclareShowPlugin_1", "taxc-tcetr", new Object[0]));
                return;
            }
        }
        if (Arrays.asList(tab_keys).contains(key)) {
            this.setActiveTab(key);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The organization comes from the orgid parameter, and the period comes from the skssqq
        // and skssqz strings parsed into dates. Tab 1 is then opened as the first view.
        String orgId = getParam(PARA_ORG);
        String startDate = getParam("skssqq");
        String endDate = getParam("skssqz");
        this.getModel().setValue(ORG, orgId);
        this.getModel().setValue("startdate", DateUtils.stringToDate(startDate));
        this.getModel().setValue("enddate", DateUtils.stringToDate(endDate));
        this.setActiveTab(TABPAGEAP1);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Tab selection through the tab control only loads content; it neither restyles tabs nor
        // runs the tab 5 draft check.
        this.showTab(event.getTabKey());
    }

    private void showTab(String tabKey) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (TABPAGEAP1.equals(tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bdtaxr_declare");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("flexcontent");
            // The embedded declaration form receives the same parameter map this view was opened
            // with.
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        } else if (TABPAGEAP5.equals(tabKey)) {
            String orgId = getParam("orgid");
            String month = getParam("month");
            String batchno = getParam("batchno");
            String type = getParam("type");
            ListShowParameter listShowParameter = new ListShowParameter();
            // The bill form switches on type: etrscsum shows manufacturer draft history, and every
            // other type shows the ckts draft history.
            listShowParameter.setBillFormId("etrscsum".equals(type) ? "tcetr_manufacturer_dg_his" : "tcetr_ckts_dg_history");
            listShowParameter.setFormId("bos_list");
            // These keys are added to the map that getCustomParams returns and are passed on to
            // the list. The viewHistory, sbny and declarenumber entries are the ones a list plugin
            // such as ManufactureDraftListPlugin reads to preset the period and restrict rows to
            // one declaration.
            customParams.put("org", orgId);
            customParams.put("sbny", month);
            customParams.put("sbpc", batchno);
            customParams.put("viewHistory", Boolean.TRUE);
            customParams.put("declarenumber", getParam("declarenumber"));
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("flexcontent");
            listShowParameter.setCustomParams(customParams);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * A missing key yields null, and each value is cast to String, so callers get the raw text
     * that the opener passed.
     */
    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String)customParams.get(param);
    }
}
