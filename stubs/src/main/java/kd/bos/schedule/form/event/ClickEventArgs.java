// Stand-in for the platform's click event of a task in the task bar (ClickEventArgs).
package kd.bos.schedule.form.event;

/**
 * Stand-in for the platform's click event of a task in the task bar.
 */
public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
