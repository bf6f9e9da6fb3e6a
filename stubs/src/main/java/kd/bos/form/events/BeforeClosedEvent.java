// Stand-in for the platform's BeforeClosedEvent: a page is about to close.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised before a page closes; the source is the view.
 */
public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
