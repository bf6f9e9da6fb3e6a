// Stand-in for the platform's ListSelectedRow: a row picked in a list or an F7, known by its primary key.
package kd.bos.entity.datamodel;

/**
 * A picked row.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
