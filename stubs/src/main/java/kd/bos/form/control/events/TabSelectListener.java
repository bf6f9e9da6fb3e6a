// Stand-in for the platform's TabSelectListener: told when a tab page is selected.
package kd.bos.form.control.events;

/**
 * Listener of tab selection.
 */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
