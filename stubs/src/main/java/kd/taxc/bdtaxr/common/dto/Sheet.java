// Stand-in for the tax base module's sheet description of an export.
package kd.taxc.bdtaxr.common.dto;

/**
 * Stand-in for the tax base module's sheet description of an export: number, header lines, name.
 */
public class Sheet {

    private final int sheetNo;
    private final int headLineNum;
    private String sheetName;
    private Boolean autoWidth;

    public Sheet(int sheetNo, int headLineNum) {
        this.sheetNo = sheetNo;
        this.headLineNum = headLineNum;
    }

    public int getSheetNo() {
        return sheetNo;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Boolean getAutoWidth() {
        return autoWidth;
    }

    public void setAutoWidth(Boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
}
