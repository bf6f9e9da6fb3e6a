// Stand-in for the platform's IFormView: an open page (form, bill or list) with its model, controls and records.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * An open page. {@link FormView} is the one implementation; {@link FormDriver} opens and drives it.
 */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    String getPageId();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showLoading(LocaleString text, int millis);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void invokeOperation(String operateKey);

    void openUrl(String url);

    void returnDataToParent(Object returnData);

    void close();

    void sendFormAction(IFormView view);

    /**
     * Delivers a close callback to this page: the plug-in instance it names, or this page's plug-in of
     * the class it names, gets closedCallBack.
     */
    default void fireClosedCallBack(CloseCallBack callBack, Object returnData) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
            return;
        }
        for (IFormPlugin plugin : getService(FormViewPluginProxy.class).getPlugIns()) {
            if (callBack.isFor(plugin) && plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).closedCallBack(event);
            }
        }
    }
}
