// Stand-in for the platform's task-bar click class base (AbstractTaskClick).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Stand-in for the platform's task-bar click class base: what a click on a dispatched task sees.
 * Created with create(..) or JobForm.createClick(taskId).
 */
public abstract class AbstractTaskClick {

    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView parentView;
    private IFormView mainView;

    /** The click class named by jobFormInfo.getClickClassName(); parentView null stands for a closed page. */
    public static AbstractTaskClick create(JobFormInfo jobFormInfo, String taskId, IFormView parentView, IFormView mainView) {
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName())
                    .getDeclaredConstructor().newInstance();
            click.jobFormInfo = jobFormInfo;
            click.taskId = taskId;
            click.parentView = parentView;
            click.mainView = mainView;
            return click;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return JobForm.getTask(taskId);
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isExistProgressForm() {
        JobForm.Dispatched d = JobForm.get(taskId);
        return d != null && d.progressPageId != null;
    }

    public void setProgressPageId(String pageId) {
        JobForm.Dispatched d = JobForm.get(taskId);
        if (d != null) {
            d.progressPageId = pageId;
        }
    }
}
