// Stand-in for the platform's ValidateResult.
package kd.bos.entity.validate;

import kd.bos.entity.operate.AbstractOperationResult;

/**
 * Stand-in for the platform's ValidateResult: one validate error message filed under a key.
 */
public class ValidateResult extends AbstractOperationResult {
}
