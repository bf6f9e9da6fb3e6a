// Stand-in for the tax base module's BeanFieldExpandName annotation, read by BeanUtils.dynamicToDto.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the tax base module's BeanFieldExpandName annotation, read by BeanUtils.dynamicToDto:
 * the property of the DynamicObject that fills the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldExpandName {
    String value();
}
