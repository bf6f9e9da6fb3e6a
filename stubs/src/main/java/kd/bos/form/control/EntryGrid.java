// Stand-in for the platform's EntryGrid: the grid of an entry, with the rows the user ticked.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Grid of an entry; keeps the ticked row indexes.
 */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
