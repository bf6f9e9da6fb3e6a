// Stand-in for the platform's FilterContainerSearchClickArgs: search pressed on a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Search on a list's filter panel with the filter values, e.g. "customfilter" ->
 * [{"FieldName": [field], "Value": [values]}].
 */
public class FilterContainerSearchClickArgs extends EventObject {

    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.event = new SearchClickEvent(filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }

    /** The values entered on the filter panel. */
    public static class SearchClickEvent {

        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
