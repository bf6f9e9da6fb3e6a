// Stand-in for the platform's TableValueSetter: rows of field values to append to an entry at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of values for the given fields (in their order); getCount is the number of rows.
 */
public class TableValueSetter {

    private final String[] fields;

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    /** Adds a row: one value per field, in the order of the fields. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.length && i < values.length; i++) {
            row.put(fields[i], values[i]);
        }
        rows.add(row);
    }

    /** The rows as field -> value. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }
}
