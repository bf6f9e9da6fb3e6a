/*
 * Scheduled task running an automatic manual write-off for one organization from its parameter
 * map. execute logs the map and calls callService, which holds a per-organization distributed lock
 * around the write-off service call; the outcome is reported as progress plus custom data with
 * success and message.
 */
package kd.taxc.tcetr.business.wfmanual;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mpscmm.mscommon.mservice.common.impl.WriteOffServiceImpl;
import kd.mpscmm.mscommon.mservice.common.writeoff.WriteOffService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WmAutoWfTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(WmAutoWfTask.class);

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Map<String, Object> result = new HashMap<>();
		String msg = "";
		try {
			logParams(map);
			callService(map);
			result.put("success", "true");
		} catch (Throwable e) {
			LOGGER.error("WmAutoWfTask Error!", e);
			// The framework exception prefix is stripped; a null message stays null, so the
			// reported message is null too.
			String message = e.getMessage() == null ? e.getMessage()
					: e.getMessage().replace("kd.bos.exception.KDBizException:", "");
            feedbackProgress(90, message, null);
            result.put("success", "false");
            msg = message;
		}
		result.put("message", msg);
		// Progress 100 and the result map are sent on success and failure alike; a failure first
		// reports progress 90 with its message.
		feedbackProgress(100, "", null);
		feedbackCustomdata(result);
	}

	private void callService(Map<String, Object> map) throws Exception {
		// org may be Integer or Long; another type or a missing value throws, and execute catches
		// it. An org of 0 or less runs nothing yet the task still reports success.
		long org = map.get("org") instanceof Integer ? ((Integer)map.get("org")).longValue() : ((Long) map.get("org")).longValue();
		if (org > 0) {
			//按组织加锁，避免同一组织的任务同时执行
			String lockKey = "wmautowftasklockkey:" + org;
			DLock reentrant = DLock.createReentrant(lockKey, WmAutoWfTask.class.getName() + ".execute");
			reentrant.fastMode();
			// tryLock waits only a bounded time instead of blocking, so a second task for the same
			// org fails with the busy message naming orgName, or an empty name if absent.
			boolean locked = reentrant.tryLock(1000);
			if (!locked) {
				String orgName = (String) map.getOrDefault("orgName", "");
				String message = String.format(ResManager.loadKDString("当前组织[%s]已有任务在执行。", "WmAutoWfTask_0", "taxc-tcetr", new Object[0]), orgName);
				throw new KDBizException(message);
			}
			try {
				// wfTypeByForm accepts Integer or Long like org, and wfDate must be a string in
				// yyyy-MM-dd HH:mm:ss form.
				long wfTypeByForm = map.get("wfTypeByForm") instanceof Integer ? ((Integer)map.get("wfTypeByForm")).longValue() : ((Long)map.get("wfTypeByForm")).longValue();
				Map<String, Object> schemaMap = (Map<String, Object>) map.get("schemaMap");
				Date wfDate = DateUtils.stringToDate2((String) map.get("wfDate"), "yyyy-MM-dd HH:mm:ss");
				Map<String, Map<String, String>> conditionsMap = (Map<String, Map<String, String>>) map.get("conditionsMap");
				Map<String, Object> extParam = (Map<String, Object>) map.get("extParam");
				WriteOffService writeOffService = new WriteOffServiceImpl();
				writeOffService.startAutoManualWriteOff(wfTypeByForm, schemaMap, wfDate, conditionsMap, extParam);
			} finally {
				// Runs only once the lock is held and even when the write-off throws, so a failed
				// run does not leave the org locked.
				reentrant.unlock();
			}
		}
	}

	private void logParams(Map<String, Object> map) {
		try {
			LOGGER.info("WmAutoWfTask params: {}", SerializationUtils.toJsonString(map));
		} catch (Throwable e) {
			LOGGER.error("WmAutoWfTask logParams Error!", e);
		}
	}
}
