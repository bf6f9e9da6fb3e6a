// Stand-in for the platform's PackageDataEvent: a list cell is being formatted (source: its column).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Formatting of one list cell; the source is the column (AbstractColumnDesc).
 */
public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;

    private Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
