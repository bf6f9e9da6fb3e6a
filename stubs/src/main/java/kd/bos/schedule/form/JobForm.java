// Stand-in for the platform's JobForm.
package kd.bos.schedule.form;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's JobForm: runs a job's task at once in this process, records it in sch_task,
 * then delivers the close callback with {"taskend": "true", "taskinfo": TaskInfo as JSON}. The dispatched
 * jobs stay findable: getLastTask(), getTask(id), and createClick(taskId) builds the job's click class.
 */
public class JobForm {

    private static final Map<String, Dispatched> TASKS = new LinkedHashMap<>();
    private static Dispatched last;

    /** One dispatched job: its form info, the view it was dispatched from, its task and progress page. */
    static class Dispatched {
        JobFormInfo jobFormInfo;
        IFormView view;
        TaskInfo task;
        String progressPageId;
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_task");
        row.set("job", jobInfo.getId());
        row.set("appid", jobInfo.getAppId());
        row.set("status", "BEGIN");
        row.set("dispatchtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        TaskInfo task = new TaskInfo();
        task.setId(String.valueOf(row.getPkValue()));
        task.setJobId(jobInfo.getId());
        task.setStatus("BEGIN");
        Dispatched d = new Dispatched();
        d.jobFormInfo = jobFormInfo;
        d.view = view;
        d.task = task;
        TASKS.put(task.getId(), d);
        last = d;
        try {
            AbstractTask executor = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            executor.setTaskInfo(task);
            // The parameters travel as JSON, as they would to a job server.
            Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>()
                    : JSON.parseObject(JSON.toJSONString(jobInfo.getParams()));
            executor.execute(RequestContext.get(), params);
            task.setStatus("COMPLETED");
        } catch (Exception e) {
            Map<String, Object> data = new HashMap<>();
            data.put("success", "false");
            data.put("message", e.getMessage());
            task.setData(JSON.toJSONString(data));
            task.setStatus("FAILED");
        }
        task.setTaskEnd(true);
        row.set("status", task.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{row});
        if (jobFormInfo.getCloseCallBack() != null) {
            HashMap<String, Object> returnData = new HashMap<>();
            returnData.put("taskend", "true");
            returnData.put("taskinfo", JSON.toJSONString(task));
            view.fireClosedCallBack(jobFormInfo.getCloseCallBack(), returnData);
        }
    }

    public static TaskInfo getLastTask() {
        return last == null ? null : last.task;
    }

    public static JobFormInfo getLastJobFormInfo() {
        return last == null ? null : last.jobFormInfo;
    }

    public static TaskInfo getTask(String taskId) {
        Dispatched d = TASKS.get(taskId);
        return d == null ? null : d.task;
    }

    /**
     * The click class named on the task's JobFormInfo, with the dispatching view as parent view, the
     * top of its parent chain as main view, the job form info and the task id set.
     */
    public static AbstractTaskClick createClick(String taskId) {
        Dispatched d = TASKS.get(taskId);
        IFormView main = d.view;
        while (main != null && main.getParentView() != null) {
            main = main.getParentView();
        }
        return AbstractTaskClick.create(d.jobFormInfo, taskId, d.view, main);
    }

    /** Forgets all dispatched jobs. */
    public static void reset() {
        TASKS.clear();
        last = null;
    }

    static Dispatched get(String taskId) {
        return TASKS.get(taskId);
    }
}
