// Stand-in for the platform's IListView: a list page of an entity.
package kd.bos.list;

import kd.bos.form.IFormView;

/**
 * A list page: its filter values and the entity (or list form) it lists.
 */
public interface IListView extends IFormView {

    ControlFilters getControlFilters();

    String getBillFormId();
}
