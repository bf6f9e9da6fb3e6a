// Stand-in for the platform's FilterContainerInitArgs: the filter panel of a list is being set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * Setup of a list's filter panel with its common filter columns.
 */
public class FilterContainerInitArgs extends EventObject {

    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.event = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** The columns of the filter panel. */
    public static class FilterContainerInitEvent {

        private final List<FilterColumn> commonFilterColumns;

        FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
            this.commonFilterColumns = commonFilterColumns;
        }

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }
}
