// Stand-in for the tax base module's task-bar click class of a draft calculation job.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Stand-in for the tax base module's task-bar click class of a draft calculation job: a click
 * clears the task from the bar when release() allows it (by default once the task has ended).
 */
public class CalcTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        e.setClearTask(release());
    }

    public boolean release() {
        TaskInfo task = queryTask();
        return task != null && task.isTaskEnd();
    }
}
