// Stand-in for the tax base module's operation log.
package kd.taxc.bdtaxr.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the tax base module's operation log: writes the entry as a log line.
 */
public class OperatorDialogUtils {

    private static final Log LOG = LogFactory.getLog(OperatorDialogUtils.class);

    public static void operateDialog(String templateType, String entity, String opName, String opDescription) {
        LOG.info("operation log [{}] {}: {} - {}", templateType, entity, opName, opDescription);
    }

    public static void operateDialogByAppid(String appId, String entity, String opName, String opDescription) {
        LOG.info("operation log [{}] {}: {} - {}", appId, entity, opName, opDescription);
    }
}
