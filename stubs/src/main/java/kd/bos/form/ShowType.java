// Stand-in for the platform's ShowType: where an opened page is shown.
package kd.bos.form;

/**
 * Where a page is shown.
 */
public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
