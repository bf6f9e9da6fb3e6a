// Stand-in for the platform's CloseCallBack: names the plug-in (instance or class) told when a page closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * The plug-in, given as an instance or by class name, that receives the closed callback of a page.
 */
public class CloseCallBack {

    private IFormPlugin plugin;

    private String className;

    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    /** Whether the given plug-in is the one this callback names. */
    public boolean isFor(IFormPlugin p) {
        return plugin != null ? plugin == p : p.getClass().getName().equals(className);
    }
}
