// Stand-in for the tax base module's BeanFieldFormatter annotation, read by BeanUtils.dynamicToDto.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the tax base module's BeanFieldFormatter annotation, read by BeanUtils.dynamicToDto:
 * the date or number pattern the value is written with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldFormatter {
    String value();
}
