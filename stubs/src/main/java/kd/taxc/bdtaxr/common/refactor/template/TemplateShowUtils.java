// Stand-in for the tax base module's template display.
package kd.taxc.bdtaxr.common.refactor.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in for the tax base module's template display: the values of a template's cells read from
 * a stored declaration, and the template filled with them as an .xlsx.
 */
public class TemplateShowUtils {

    /**
     * Values of the template's cell fields ("entity#row#field") of the record pk, keyed by the
     * field with '#' replaced by the separator; dates as yyyy-MM-dd, references as their name.
     */
    public static Map<String, String> queryData(long templateId, String pk, String separator) {
        Map<String, String> values = new HashMap<>();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TemplateUtils.TEMPLATE);
        if (template == null) {
            return values;
        }
        Map<String, DynamicObject> records = new HashMap<>();
        for (DynamicObject cell : template.getDynamicObjectCollection("cells")) {
            String field = cell.getString("field");
            if (field == null || field.split("#").length != 3) {
                continue;
            }
            String[] parts = field.split("#");
            DynamicObject record = records.computeIfAbsent(parts[0], e -> BusinessDataServiceHelper.loadSingle(pk, e));
            if (record != null) {
                values.put(field.replace("#", separator), text(record.get(parts[2])));
            }
        }
        return values;
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            return DateUtils.format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("name");
        }
        return v == null ? null : v.toString();
    }

    /** The template's sheet with its labels and, at each field cell, the value from values ('#' or '_' keys). */
    public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> values) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String name = template.getString("name");
            XSSFSheet sheet = name == null || name.isEmpty() ? wb.createSheet() : wb.createSheet(name);
            for (DynamicObject c : template.getDynamicObjectCollection("cells")) {
                String field = c.getString("field");
                String text = field == null || field.isEmpty() ? c.getString("text")
                        : values.getOrDefault(field, values.get(field.replace("#", "_")));
                if (text == null || c.getString("cellid") == null) {
                    continue;
                }
                CellReference ref = new CellReference(c.getString("cellid"));
                Row row = sheet.getRow(ref.getRow()) == null ? sheet.createRow(ref.getRow()) : sheet.getRow(ref.getRow());
                row.createCell(ref.getCol()).setCellValue(text);
            }
            wb.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
