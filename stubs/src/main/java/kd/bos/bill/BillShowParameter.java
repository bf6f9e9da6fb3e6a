// Stand-in for the platform's BillShowParameter: opens a bill, new (no pk) or stored (pk).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Parameters of a bill page: the primary key of the stored bill, or none for a new one.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
