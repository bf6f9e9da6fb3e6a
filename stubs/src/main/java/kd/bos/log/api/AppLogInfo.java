// Stand-in for the platform's application log entry bean.
package kd.bos.log.api;

import java.util.Date;

/**
 * One entry of the application (operation) log.
 */
public class AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private Date opTime;
    private Long orgID;
    private Long userID;
    private String clientIP;
    private String clientName;
    private String clientType;
    private String accountId;
    private String opDescription;

    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public void setOpName(String opName) { this.opName = opName; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public void setOrgID(Long orgID) { this.orgID = orgID; }
    public void setUserID(Long userID) { this.userID = userID; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
    public void setClientName(String clientName) { this.clientName = clientName; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    /**
     * Only the description can be read back in this stub; the other fields have setters but no
     * getters, unlike the platform's log bean, which gives getters for all of them.
     */
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
}
