// Stand-in for the platform's TabSelectEvent: a tab page was selected.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Selection of a tab page; the source is the tab control.
 */
public class TabSelectEvent extends EventObject {

    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
