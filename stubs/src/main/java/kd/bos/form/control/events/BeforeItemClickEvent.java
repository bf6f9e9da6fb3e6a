// Stand-in for the platform's BeforeItemClickEvent: a toolbar item is about to be clicked (may cancel).
package kd.bos.form.control.events;

/**
 * Raised before a toolbar item click; a plug-in may cancel it.
 */
public class BeforeItemClickEvent extends ItemClickEvent {

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
