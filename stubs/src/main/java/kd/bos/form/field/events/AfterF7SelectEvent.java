// Stand-in for the platform's AfterF7SelectEvent: a row was picked in an F7.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Raised after an F7 pick with the picked row.
 */
public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRow listSelectedRow;

    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow, Object inputValue) {
        super(source);
        this.listSelectedRow = listSelectedRow;
        this.inputValue = inputValue;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
