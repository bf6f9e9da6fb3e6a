/*
 * Describes one row of an Excel export of outbound declaration detail lines with fourteen text
 * columns, which ExcelProperty orders by index from 0 to 13. Each header array repeats the field
 * name twice. BeanFieldFormatter sets the patterns for the export date and the numeric columns.
 * Four columns carry a BeanFieldExpandName suffix, either .number or .name. The class itself has
 * no logic beyond accessors that store and return strings.
 */
package kd.taxc.tcetr.common.dto;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class TcetrWmqyDeclareOutDetailEntryExportDto extends BaseRowModel implements Serializable {

    /**
     * Header keys match the field names exactly, so rename a field and its annotation together.
     */
    @ExcelProperty(value = {"rowno", "rowno"}, index = 0)
    private String rowno;

    @ExcelProperty(value = {"subbillno", "subbillno"}, index = 1)
    private String subbillno;

    @ExcelProperty(value = {"invoiceno", "invoiceno"}, index = 2)
    private String invoiceno;

    @ExcelProperty(value = {"customsno", "customsno"}, index = 3)
    private String customsno;

    @ExcelProperty(value = {"certificateno", "certificateno"}, index = 4)
    private String certificateno;

    /**
     * In date-pattern notation, yyyy-MM-dd keeps the calendar date and drops any time part.
     */
    @ExcelProperty(value = {"exportdate", "exportdate"}, index = 5)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String exportdate;

    /**
     * This column carries the suffix .number through BeanFieldExpandName, as declaregoods does
     * further down.
     */
    @ExcelProperty(value = {"goodsno", "goodsno"}, index = 6)
    @BeanFieldExpandName(".number")
    private String goodsno;

    @ExcelProperty(value = {"goodsname", "goodsname"}, index = 7)
    private String goodsname;

    /**
     * unit takes the suffix .name instead of .number, as businesstype does.
     */
    @ExcelProperty(value = {"unit", "unit"}, index = 8)
    @BeanFieldExpandName(".name")
    private String unit;

    /**
     * In DecimalFormat notation, #0.000# allows three or four decimals, so 12 becomes 12.000.
     */
    @ExcelProperty(value = {"exportamount", "exportamount"}, index = 9)
    @BeanFieldFormatter("#0.000#")
    private String exportamount;

    /**
     * #0.00# allows two or three decimals, so 7.5 becomes 7.50.
     */
    @ExcelProperty(value = {"fobusd", "fobusd"}, index = 10)
    @BeanFieldFormatter("#0.00#")
    private String fobusd;

    /**
     * This column uses the same .number suffix as goodsno, while businesstype next to it uses
     * .name.
     */
    @ExcelProperty(value = {"declaregoods", "declaregoods"}, index = 11)
    @BeanFieldExpandName(".number")
    private String declaregoods;

    @ExcelProperty(value = {"businesstype", "businesstype"}, index = 12)
    @BeanFieldExpandName(".name")
    private String businesstype;

    /**
     * remark is the last column, at index 13, and has no formatter or suffix.
     */
    @ExcelProperty(value = {"remark", "remark"}, index = 13)
    private String remark;

    /**
     * The accessors store and return the text as given and apply none of the annotated patterns.
     */
    public String getRowno() {
        return rowno;
    }

    public void setRowno(String rowno) {
        this.rowno = rowno;
    }

    public String getSubbillno() {
        return subbillno;
    }

    public void setSubbillno(String subbillno) {
        this.subbillno = subbillno;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getCustomsno() {
        return customsno;
    }

    public void setCustomsno(String customsno) {
        this.customsno = customsno;
    }

    public String getCertificateno() {
        return certificateno;
    }

    public void setCertificateno(String certificateno) {
        this.certificateno = certificateno;
    }

    public String getExportdate() {
        return exportdate;
    }

    public void setExportdate(String exportdate) {
        this.exportdate = exportdate;
    }

    public String getGoodsno() {
        return goodsno;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getExportamount() {
        return exportamount;
    }

    public void setExportamount(String exportamount) {
        this.exportamount = exportamount;
    }

    public String getFobusd() {
        return fobusd;
    }

    public void setFobusd(String fobusd) {
        this.fobusd = fobusd;
    }

    public String getDeclaregoods() {
        return declaregoods;
    }

    public void setDeclaregoods(String declaregoods) {
        this.declaregoods = declaregoods;
    }

    public String getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(String businesstype) {
        this.businesstype = businesstype;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
