// Stand-in for the platform's BillList: the grid of a list page (rows, selection, filter, refresh).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/**
 * Grid of a list page. Its rows are the listed entity's records that pass the list's filters (see
 * FormView.loadListRows); the formatted cell values are those the plug-ins' packageData gave.
 */
public class BillList extends Control {

    private QFilter filter;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private ListSelectedRow currentRow;

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    private List<Map<String, Object>> formatValues = new ArrayList<>();

    public BillList(String key, FormView view) {
        super(key, view);
    }

    public void refresh() {
        ((FormView) view).loadListRows(this);
    }

    public void refreshData() {
        refresh();
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** Ticks the rows of the given primary keys; the last one becomes the current row. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<Map<String, Object>> getFormatValues() {
        return formatValues;
    }

    public void setRows(DynamicObjectCollection rows, List<Map<String, Object>> formatValues) {
        this.rows = rows;
        this.formatValues = formatValues;
    }
}
