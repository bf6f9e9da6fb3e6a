// Stand-in for the platform's IFormPlugin: a plug-in of a page.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/**
 * A plug-in of a page; the runtime hands it its view when the page opens.
 */
public interface IFormPlugin {

    void setView(IFormView view);

    default String getPluginName() {
        return getClass().getName();
    }
}
