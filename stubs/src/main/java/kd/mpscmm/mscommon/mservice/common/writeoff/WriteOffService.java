// Stand-in for the write-off engine's service interface (auto write-off of a manual page).
package kd.mpscmm.mscommon.mservice.common.writeoff;

import java.util.Date;
import java.util.Map;

/**
 * Runs an automatic write-off of a write-off type over the bills the conditions select.
 */
public interface WriteOffService {

    void startAutoManualWriteOff(long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
            Map<String, Map<String, String>> conditionsMap, Map<String, Object> extParam) throws Exception;
}
