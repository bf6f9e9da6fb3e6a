// Stand-in for the tax base module's Excel export.
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;

/**
 * Stand-in for the tax base module's Excel export: an .xlsx temp file with one sheet per part
 * (in sheet number order), a header row of the ExcelProperty values by index, then the rows.
 */
public class ExportExcelUtils {

    /** The written file, or null when there is nothing to export. */
    public static File exportExcelWithMultipleSheet(List<MultipleSheetPropety> parts, Object unused) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        List<MultipleSheetPropety> sorted = new ArrayList<>(parts);
        sorted.sort(Comparator.comparingInt(p -> p.getSheet().getSheetNo()));
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (MultipleSheetPropety part : sorted) {
                String name = part.getSheet().getSheetName();
                XSSFSheet sheet = name == null ? wb.createSheet() : wb.createSheet(name);
                List<? extends BaseRowModel> data = part.getData();
                if (data == null || data.isEmpty()) {
                    continue;
                }
                List<Field> columns = columns(data.get(0).getClass());
                Row head = sheet.createRow(0);
                for (int c = 0; c < columns.size(); c++) {
                    String[] titles = columns.get(c).getAnnotation(ExcelProperty.class).value();
                    head.createCell(c).setCellValue(titles.length == 0 ? columns.get(c).getName() : titles[titles.length - 1]);
                }
                for (int r = 0; r < data.size(); r++) {
                    Row row = sheet.createRow(r + 1);
                    for (int c = 0; c < columns.size(); c++) {
                        Object v = columns.get(c).get(data.get(r));
                        if (v != null) {
                            row.createCell(c).setCellValue(v.toString());
                        }
                    }
                }
                if (Boolean.TRUE.equals(part.getSheet().getAutoWidth())) {
                    for (int c = 0; c < columns.size(); c++) {
                        int width = 8;
                        for (Row row : sheet) {
                            if (row.getCell(c) != null) {
                                width = Math.max(width, row.getCell(c).getStringCellValue().length() + 2);
                            }
                        }
                        sheet.setColumnWidth(c, Math.min(width, 255) * 256);
                    }
                }
            }
            File file = File.createTempFile("export", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> columns(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if (f.isAnnotationPresent(ExcelProperty.class)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(ExcelProperty.class).index()));
        return fields;
    }
}
