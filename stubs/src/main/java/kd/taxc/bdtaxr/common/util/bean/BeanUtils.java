// Stand-in for the tax base module's bean filler.
package kd.taxc.bdtaxr.common.util.bean;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * Stand-in for the tax base module's bean filler: one DTO per DynamicObject; each field takes the
 * property of its name (prefix + name + the BeanFieldExpandName suffix, e.g. ".number"), written as
 * text with the BeanFieldFormatter pattern for dates and numbers.
 */
public class BeanUtils {

    public static List<? extends BaseRowModel> dynamicToDto(String dtoClassName, Object unused,
            DynamicObjectCollection rows, String prefix, DynamicObjectType type) {
        List<BaseRowModel> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        try {
            Class<?> cls = Class.forName(dtoClassName);
            for (DynamicObject row : rows) {
                BaseRowModel dto = (BaseRowModel) cls.getDeclaredConstructor().newInstance();
                for (Field f : cls.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    BeanFieldExpandName expand = f.getAnnotation(BeanFieldExpandName.class);
                    String name = (prefix == null ? "" : prefix) + f.getName() + (expand == null ? "" : expand.value());
                    BeanFieldFormatter fmt = f.getAnnotation(BeanFieldFormatter.class);
                    Object value = read(row, name);
                    f.setAccessible(true);
                    f.set(dto, f.getType() == String.class ? text(value, fmt == null ? null : fmt.value()) : value);
                }
                result.add(dto);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(dtoClassName, e);
        }
        return result;
    }

    private static Object read(DynamicObject row, String name) {
        try {
            return row.get(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(Object value, String pattern) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern).format((Date) value);
        }
        if (value instanceof Number) {
            BigDecimal d = new BigDecimal(value.toString());
            if (pattern == null) {
                return d.toPlainString();
            }
            DecimalFormat df = new DecimalFormat(pattern);
            df.setRoundingMode(RoundingMode.HALF_UP);
            return df.format(d);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}
