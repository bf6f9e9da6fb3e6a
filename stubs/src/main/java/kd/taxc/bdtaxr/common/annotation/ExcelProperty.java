// Stand-in for the tax base module's ExcelProperty annotation.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the tax base module's ExcelProperty annotation: the column header (last value)
 * and column index of a DTO field in ExportExcelUtils.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcelProperty {
    String[] value();

    int index();
}
