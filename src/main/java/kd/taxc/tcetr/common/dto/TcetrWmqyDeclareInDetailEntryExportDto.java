/*
 * Describes one row of an Excel export of declaration detail lines with sixteen text columns,
 * which ExcelProperty orders by index from 0 to 15. Each header array repeats the same key twice.
 * The date column and the numeric columns carry BeanFieldFormatter patterns, and one goods column
 * carries a BeanFieldExpandName suffix. The class only stores and returns strings, so any
 * formatting has to happen before a value is set or when the row is written out.
 */
package kd.taxc.tcetr.common.dto;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class TcetrWmqyDeclareInDetailEntryExportDto extends BaseRowModel implements Serializable {

    /**
     * Each header key spells its field name exactly, trailing 1 included, so rename a field and
     * its annotation together.
     */
    @ExcelProperty(value = {"rowno1", "rowno1"}, index = 0)
    private String rowno1;

    @ExcelProperty(value = {"subbillno1", "subbillno1"}, index = 1)
    private String subbillno1;

    @ExcelProperty(value = {"taxtype", "taxtype"}, index = 2)
    private String taxtype;

    @ExcelProperty(value = {"vouchertype", "vouchertype"}, index = 3)
    private String vouchertype;

    @ExcelProperty(value = {"voucherno", "voucherno"}, index = 4)
    private String voucherno;

    @ExcelProperty(value = {"nsrsbh1", "nsrsbh1"}, index = 5)
    private String nsrsbh1;

    /**
     * In date-pattern notation, yyyy-MM-dd keeps the full calendar date with no time part.
     */
    @ExcelProperty(value = {"invoicedate", "invoicedate"}, index = 6)
    @BeanFieldFormatter("yyyy-MM-dd")
    private String invoicedate;

    /**
     * This is the only column here that carries a suffix, .number, through BeanFieldExpandName;
     * goodsname1 beside it has none.
     */
    @ExcelProperty(value = {"goodsno1", "goodsno1"}, index = 7)
    @BeanFieldExpandName(".number")
    private String goodsno1;

    @ExcelProperty(value = {"goodsname1", "goodsname1"}, index = 8)
    private String goodsname1;

    @ExcelProperty(value = {"zzsunit", "zzsunit"}, index = 9)
    private String zzsunit;

    /**
     * In DecimalFormat notation, #0.000# allows three or four decimals, so 2 becomes 2.000 and
     * 1.2345 stays 1.2345.
     */
    @ExcelProperty(value = {"amount", "amount"}, index = 10)
    @BeanFieldFormatter("#0.000#")
    private String amount;

    /**
     * #0.00# allows two or three decimals, so 0.5 becomes 0.50.
     */
    @ExcelProperty(value = {"jsje", "jsje"}, index = 11)
    @BeanFieldFormatter("#0.00#")
    private String jsje;

    /**
     * #0.0000# allows four or five decimals, so 0.13 becomes 0.1300; rebaterate below uses the
     * same pattern.
     */
    @ExcelProperty(value = {"taxrate", "taxrate"}, index = 12)
    @BeanFieldFormatter("#0.0000#")
    private String taxrate;

    @ExcelProperty(value = {"rebaterate", "rebaterate"}, index = 13)
    @BeanFieldFormatter("#0.0000#")
    private String rebaterate;

    /**
     * The refund amount uses the two-to-three-decimal pattern, as jsje does, not the four-decimal
     * one used by the rates.
     */
    @ExcelProperty(value = {"rebateamount", "rebateamount"}, index = 14)
    @BeanFieldFormatter("#0.00#")
    private String rebateamount;

    /**
     * remark1 is the last column, at index 15, so a new column would take index 16 to keep the
     * sequence unbroken.
     */
    @ExcelProperty(value = {"remark1", "remark1"}, index = 15)
    private String remark1;

    /**
     * The accessors copy the string reference in and out without trimming or applying any of the
     * annotated patterns.
     */
    public String getRowno1() {
        return rowno1;
    }

    public void setRowno1(String rowno1) {
        this.rowno1 = rowno1;
    }

    public String getSubbillno1() {
        return subbillno1;
    }

    public void setSubbillno1(String subbillno1) {
        this.subbillno1 = subbillno1;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public String getVouchertype() {
        return vouchertype;
    }

    public void setVouchertype(String vouchertype) {
        this.vouchertype = vouchertype;
    }

    public String getVoucherno() {
        return voucherno;
    }

    public void setVoucherno(String voucherno) {
        this.voucherno = voucherno;
    }

    public String getNsrsbh1() {
        return nsrsbh1;
    }

    public void setNsrsbh1(String nsrsbh1) {
        this.nsrsbh1 = nsrsbh1;
    }

    public String getInvoicedate() {
        return invoicedate;
    }

    public void setInvoicedate(String invoicedate) {
        this.invoicedate = invoicedate;
    }

    public String getGoodsno1() {
        return goodsno1;
    }

    public void setGoodsno1(String goodsno1) {
        this.goodsno1 = goodsno1;
    }

    public String getGoodsname1() {
        return goodsname1;
    }

    public void setGoodsname1(String goodsname1) {
        this.goodsname1 = goodsname1;
    }

    public String getZzsunit() {
        return zzsunit;
    }

    public void setZzsunit(String zzsunit) {
        this.zzsunit = zzsunit;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getJsje() {
        return jsje;
    }

    public void setJsje(String jsje) {
        this.jsje = jsje;
    }

    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
    }

    public String getRebaterate() {
        return rebaterate;
    }

    public void setRebaterate(String rebaterate) {
        this.rebaterate = rebaterate;
    }

    public String getRebateamount() {
        return rebateamount;
    }

    public void setRebateamount(String rebateamount) {
        this.rebateamount = rebateamount;
    }

    public String getRemark1() {
        return remark1;
    }

    public void setRemark1(String remark1) {
        this.remark1 = remark1;
    }
}
