package kd.taxc.tcetr.business.model;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 退税申报表表头: org, month and batch that identify a declaration, and its template type.
 */
public class DrawBackDeclareHeader {

    /**
     * Stands for "no month chosen yet" (1900-01-01).
     */
    public static final Date DEFAULT_DATE = Date.from(LocalDate.of(1900, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());

    private final Long org;
    private final String orgName;
    private final Date month;
    private final String batchNo;
    private String type;

    public DrawBackDeclareHeader(Long org, String orgName, Date month, String batchNo) {
        this.org = org;
        this.orgName = orgName;
        this.month = month;
        this.batchNo = batchNo;
    }

    public Long getOrg() {
        return org;
    }

    public String getOrgName() {
        return orgName;
    }

    public Date getMonth() {
        return month;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 税款所属期起: the first day of the month, null without a month.
     */
    public Date getSkssqq() {
        return hasMonth() ? DateUtils.getFirstDateOfMonth(month) : null;
    }

    /**
     * 税款所属期止: the last day of the month, null without a month.
     */
    public Date getSkssqz() {
        return hasMonth() ? DateUtils.getLastDateOfMonth(month) : null;
    }

    /**
     * A declaration can be looked up once the org and the month are known.
     */
    public boolean canLoad() {
        return org != null && org != 0L && hasMonth();
    }

    private boolean hasMonth() {
        return month != null && DEFAULT_DATE.compareTo(month) != 0;
    }
}
