// Stand-in for the tax base module's request of the declaration page.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.Map;

/**
 * Stand-in for the tax base module's request of the declaration page (passed as JSON in the
 * custom parameter "declareRequestData" and to saveClick).
 */
public class DeclareRequestModel {

    private Long id;
    private Long orgId;
    private String templateType;
    private String skssqq;
    private String skssqz;
    private String operation;
    private String billNo;
    private Map<String, String> businessMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setRefresh(Boolean refresh) {
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
    }
}
