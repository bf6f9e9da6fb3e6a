// Stand-in for the platform's ListShowParameter: opens the list of an entity (or a list form).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Parameters of a list page: the listed entity or list form, and opening filters.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
