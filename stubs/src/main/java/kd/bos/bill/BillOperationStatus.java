// Stand-in for the platform's BillOperationStatus: the bill status kept on a BillShowParameter.
package kd.bos.bill;

/**
 * Status of a bill page.
 */
public enum BillOperationStatus {
    ADDNEW, EDIT
}
