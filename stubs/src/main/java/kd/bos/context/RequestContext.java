// Stand-in for the platform's request context: one shared, mutable context (user 1, org 1 by default).
package kd.bos.context;

/**
 * Stand-in for the platform's request context: one shared, mutable context (user 1, org 1 by default).
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getClient() {
        return "web";
    }

    public String getAccountId() {
        return "default";
    }
}
