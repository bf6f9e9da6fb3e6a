/*
 * Decides whether a calculation task may be released: the task queried by the parent class must
 * have ended and the parent page cache must hold a non-blank releaseTask value.
 */
package kd.taxc.tcetr.business.draft.task;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;

public class CktsCalcTaskClick extends CalcTaskClick {

    /**
     * 判断是否释放
     *
     * @return
     */
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // Without a parent view this default leaves the task's end state alone to decide.
        String releaseTask = "true";
        if (parentView != null){
            releaseTask = parentView.getPageCache().get("releaseTask");
        }
        return StringUtils.isNotBlank(releaseTask) && taskInfo.isTaskEnd();
    }

}
