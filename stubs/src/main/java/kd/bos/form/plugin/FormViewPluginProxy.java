// Stand-in for the platform's FormViewPluginProxy: the plug-ins of one page.
package kd.bos.form.plugin;

import java.util.List;

/**
 * The plug-ins of a page, in registration order.
 */
public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
