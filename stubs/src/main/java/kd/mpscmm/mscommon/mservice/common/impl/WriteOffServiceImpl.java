// Stand-in for the write-off engine's service: records every request it is given.
package kd.mpscmm.mscommon.mservice.common.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.mpscmm.mscommon.mservice.common.writeoff.WriteOffService;

/**
 * Keeps each auto write-off request in REQUESTS (oldest first) instead of writing bills off.
 */
public class WriteOffServiceImpl implements WriteOffService {

    public static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();

    @Override
    public void startAutoManualWriteOff(long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
            Map<String, Map<String, String>> conditionsMap, Map<String, Object> extParam) {
        REQUESTS.add(new Request(wfTypeId, schemaMap, wfDate, conditionsMap, extParam));
    }

    /**
     * One recorded request.
     */
    public static class Request {
        public final long wfTypeId;
        public final Map<String, Object> schemaMap;
        public final Date wfDate;
        public final Map<String, Map<String, String>> conditionsMap;
        public final Map<String, Object> extParam;

        public Request(long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
                Map<String, Map<String, String>> conditionsMap, Map<String, Object> extParam) {
            this.wfTypeId = wfTypeId;
            this.schemaMap = schemaMap;
            this.wfDate = wfDate;
            this.conditionsMap = conditionsMap;
            this.extParam = extParam;
        }
    }
}
