// Stand-in for the platform's application log service: keeps the entries in memory.
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

/**
 * Adds application log entries; LOGS holds them in the order added.
 */
public class LogServiceHelper {

    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }
}
