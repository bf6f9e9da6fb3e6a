// Stand-in for the platform's error level of a validation message (ErrorLevel).
package kd.bos.entity.validate;

/**
 * Stand-in for the platform's error level of a validation message.
 */
public enum ErrorLevel {
    Error
}
