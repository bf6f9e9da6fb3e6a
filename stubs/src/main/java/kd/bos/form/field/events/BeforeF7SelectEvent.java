// Stand-in for the platform's BeforeF7SelectEvent: an F7 is about to open; filters limit what can be picked.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Raised before an F7 opens; the custom filters limit the rows that can be picked.
 */
public class BeforeF7SelectEvent extends EventObject {

    private final int row;

    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
