// Stand-in for the platform's OperationStatus: whether a page shows new or stored data.
package kd.bos.bill;

/**
 * Status of an opened page: new data or stored data.
 */
public enum OperationStatus {
    ADDNEW, EDIT
}
