// Stand-in for the platform's JobInfo.
package kd.bos.schedule.api;

import java.util.Map;

/**
 * Stand-in for the platform's JobInfo: what a background job runs (task class) and with which parameters.
 */
public class JobInfo {

    private String appId;
    private String name;
    private String id;
    private String taskClassname;
    private Map<String, Object> params;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The job type is dropped in this stub, while the platform's JobInfo keeps it for the
     * scheduler.
     */
    public void setJobType(JobType jobType) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * The user id is dropped in this stub, while the platform's JobInfo keeps it as the user the
     * job runs as.
     */
    public void setRunByUserId(long runByUserId) {
    }
}
