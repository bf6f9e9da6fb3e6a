// Stand-in for the platform's IOperateInfo.
package kd.bos.entity.operate.result;

/**
 * Stand-in for the platform's IOperateInfo: one error or validation message of an operation.
 */
public interface IOperateInfo {

    String getMessage();
}
