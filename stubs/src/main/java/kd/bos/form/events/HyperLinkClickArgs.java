// Stand-in for the platform's HyperLinkClickArgs: a hyperlink cell of a list was clicked (may cancel).
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Click on a list's hyperlink cell; cancelling stops the list from opening the row's bill.
 */
public class HyperLinkClickArgs extends EventObject {

    private final HyperLinkClickEvent event;

    private boolean cancel;

    public HyperLinkClickArgs(Object billList, String fieldName, int rowIndex) {
        super(billList);
        this.event = new HyperLinkClickEvent(billList, fieldName, rowIndex);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The clicked cell; the source is the BillList. */
    public static class HyperLinkClickEvent extends EventObject {

        private final String fieldName;

        private final int rowIndex;

        HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
            super(source);
            this.fieldName = fieldName;
            this.rowIndex = rowIndex;
        }
    }
}
