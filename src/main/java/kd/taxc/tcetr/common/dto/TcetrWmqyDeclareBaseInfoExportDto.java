/*
 * Describes one row of an Excel export of summary declaration figures. Each field is a text column
 * whose header key and position come from ExcelProperty, and BeanFieldFormatter gives the month
 * column and the amount columns their patterns. The class holds no logic beyond plain accessors.
 */
package kd.taxc.tcetr.common.dto;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class TcetrWmqyDeclareBaseInfoExportDto extends BaseRowModel implements Serializable {

    /**
     * Column indexes run from 0 to 6 with no gaps, and each header array repeats one key twice.
     */
    @ExcelProperty(value = {"nsrmc", "nsrmc"}, index = 0)
    private String nsrmc;

    @ExcelProperty(value = {"nsrsbh", "nsrsbh"}, index = 1)
    private String nsrsbh;

    /**
     * In date-pattern notation, yyyy-MM keeps the year and month only, with no day.
     */
    @ExcelProperty(value = {"month", "month"}, index = 2)
    @BeanFieldFormatter("yyyy-MM")
    private String month;

    /**
     * The header key batchno1 differs from the field name batchno, and zzsamount1 differs from
     * zzsamount in the same way.
     */
    @ExcelProperty(value = {"batchno1", "batchno1"}, index = 3)
    private String batchno;

    /**
     * In DecimalFormat notation, #0.00# shows at least two and at most three decimals, so 5
     * becomes 5.00 and 0.125 stays 0.125.
     */
    @ExcelProperty(value = {"sbtse", "sbtse"}, index = 4)
    @BeanFieldFormatter("#0.00#")
    private String sbtse;

    @ExcelProperty(value = {"zzsamount1", "zzsamount1"}, index = 5)
    @BeanFieldFormatter("#0.00#")
    private String zzsamount;

    @ExcelProperty(value = {"xfsamount", "xfsamount"}, index = 6)
    @BeanFieldFormatter("#0.00#")
    private String xfsamount;

    /**
     * The accessors store and return the text unchanged, and none of the formatter patterns is
     * applied in them.
     */
    public String getNsrmc() {
        return nsrmc;
    }

    public void setNsrmc(String nsrmc) {
        this.nsrmc = nsrmc;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getBatchno() {
        return batchno;
    }

    public void setBatchno(String batchno) {
        this.batchno = batchno;
    }

    public String getSbtse() {
        return sbtse;
    }

    public void setSbtse(String sbtse) {
        this.sbtse = sbtse;
    }

    public String getZzsamount() {
        return zzsamount;
    }

    public void setZzsamount(String zzsamount) {
        this.zzsamount = zzsamount;
    }

    public String getXfsamount() {
        return xfsamount;
    }

    public void setXfsamount(String xfsamount) {
        this.xfsamount = xfsamount;
    }
}
