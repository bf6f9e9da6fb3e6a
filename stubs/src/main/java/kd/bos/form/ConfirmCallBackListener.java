// Stand-in for the platform's ConfirmCallBackListener: the plug-in answered when a confirm box closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Callback id and plug-in of a confirm box.
 */
public class ConfirmCallBackListener {

    private final String callBackId;

    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
