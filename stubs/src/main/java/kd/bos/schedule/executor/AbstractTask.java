// Stand-in for the platform's background task base (AbstractTask).
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/**
 * Stand-in for the platform's background task base: JobForm runs execute at once and the task reports
 * its message and custom data onto its TaskInfo.
 */
public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void feedbackProgress(int progress, String message, Map<String, Object> customData) {
        taskInfo.setDesc(message);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackProgress(int progress, Map<String, Object> customData) {
        feedbackProgress(progress, taskInfo.getDesc(), customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
    }
}
