// Stand-in for the platform's SetFilterEvent: plug-ins add filters to a list's rows.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filters of a list's rows; plug-ins add to them.
 */
public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
