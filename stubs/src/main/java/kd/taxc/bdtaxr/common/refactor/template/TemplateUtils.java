// Stand-in for the tax base module's declaration templates, store entity tpo_template.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the tax base module's declaration templates, store entity tpo_template: type,
 * name, startdate, enddate (blank = open) and the entry "cells" (cellid like "B2", field like
 * "tcetr_declare_main#1#sbtse", text for fixed labels).
 */
public class TemplateUtils {

    public static final String TEMPLATE = "tpo_template";
    static final String FIELDS = "id,number,name,type,startdate,enddate,cells.cellid,cells.field,cells.text";

    public static DynamicObject getTemplateObjectById(String type, String templateId) {
        if (templateId == null || !templateId.trim().matches("\\d+")) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(TEMPLATE, FIELDS, new QFilter[]{
                new QFilter("id", "=", Long.parseLong(templateId.trim())), new QFilter("type", "=", type)});
        return found.length == 0 ? null : found[0];
    }

    /** The template of the type whose validity covers start..end (the latest start wins), or null. */
    public static DynamicObject getTemplateObject(String type, Date start, Date end) {
        DynamicObject best = null;
        for (DynamicObject t : BusinessDataServiceHelper.load(TEMPLATE, FIELDS, new QFilter[]{new QFilter("type", "=", type)})) {
            Date from = t.getDate("startdate");
            Date to = t.getDate("enddate");
            boolean covers = (from == null || start == null || !from.after(start))
                    && (to == null || end == null || !to.before(end));
            if (covers && (best == null || from != null && (best.getDate("startdate") == null
                    || from.after(best.getDate("startdate"))))) {
                best = t;
            }
        }
        return best;
    }
}
