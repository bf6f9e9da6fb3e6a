// Stand-in for the platform's list control filters: values of the list's filter columns by field name.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values of a list's filter columns by field name ("org.id" also finds the column "org.name").
 */
public class ControlFilters {

    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        if (values == null && fieldName.endsWith(".id")) {
            String base = fieldName.substring(0, fieldName.length() - 3);
            values = filters.getOrDefault(base + ".name", filters.get(base + ".number"));
        }
        return values == null ? new ArrayList<>() : values;
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
