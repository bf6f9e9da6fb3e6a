// Stand-in for the platform's client: a driver that does the user's part on pages of the form runtime.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

/**
 * Does what a user does on the pages of the form runtime ({@link FormView}), and reads what a page
 * recorded. All methods are static; a view is the IFormView an open method (or a child list) gave.
 *
 * <p>Opening (custom parameters pass through JSON as through the client):
 * <ul>
 * <li>{@code open(FormShowParameter)} - any page, as showForm would open it without a parent;</li>
 * <li>{@code openForm(formId, params)} - a form, or a bill with new data;</li>
 * <li>{@code openBill(formId, pkId, params)} - a bill: stored data for a pk, new data for null;</li>
 * <li>{@code openList(entityNumber, params)} - the list of an entity (its "listplugins"), or a list
 * form of kind "list".</li>
 * </ul>
 * Acting: {@code setValue(view, key, value[, row])}; {@code click(view, controlKey)} (button click,
 * then its operation if the key is one); {@code itemClick(view, itemKey)} (beforeItemClick, itemClick,
 * then the operation of that key if the metadata has it); {@code invokeOperation(view, opKey)};
 * {@code pickF7(view, fieldKey, pkId[, row])} (false when the plug-ins' F7 filters do not let the
 * record be picked; a null pk clears the field); {@code tickRows(view, entryKey, rows...)}; {@code selectListRows(view, pks...)};
 * {@code searchList(view, fieldName, values...)} (filter panel search; a base data column such as
 * "org.name" takes ids); {@code hyperLinkClick(view,
 * pkId, fieldName)} (list row link; opens the bill unless cancelled); {@code selectTab(view, tabKey,
 * pageKey)}; {@code clientCallBack(view, name)}; {@code answerConfirm(view, result)} (answers the last
 * confirm box); {@code close(view)}; {@code reset()} forgets every open page.
 *
 * <p>Reading: {@code notifications(view[, kind])} (kind "error", "tip" or "success"),
 * {@code messages}, {@code confirms}, {@code operationResults}, {@code childViews} / {@code lastChild}
 * (pages opened from the view), {@code isVisible}, {@code isEnabled(view, key[, row])},
 * {@code openedUrls}, {@code listRows} (a list's BillList), {@code comboItems}.
 */
public final class FormDriver {

    private FormDriver() {
    }

    public static void reset() {
        FormView.closeAll();
    }

    public static IFormView open(FormShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    public static IFormView openForm(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        putAll(parameter, params);
        return open(parameter);
    }

    public static IFormView openBill(String formId, Object pkId, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        putAll(parameter, params);
        return open(parameter);
    }

    public static IFormView openList(String entityNumber, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        putAll(parameter, params);
        return open(parameter);
    }

    private static void putAll(FormShowParameter parameter, Map<String, Object> params) {
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
    }

    public static void setValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    public static void setValue(IFormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    public static void click(IFormView view, String controlKey) {
        ((FormView) view).click(controlKey);
    }

    public static void itemClick(IFormView view, String itemKey) {
        ((FormView) view).itemClick(itemKey);
    }

    public static void invokeOperation(IFormView view, String opKey) {
        view.invokeOperation(opKey);
    }

    public static boolean pickF7(IFormView view, String fieldKey, Object pkId) {
        return pickF7(view, fieldKey, pkId, 0);
    }

    public static boolean pickF7(IFormView view, String fieldKey, Object pkId, int row) {
        Object pk = pkId instanceof Number ? (Object) ((Number) pkId).longValue() : pkId;
        return ((FormView) view).pickF7(fieldKey, pk, row);
    }

    public static void tickRows(IFormView view, String entryKey, int... rows) {
        ((EntryGrid) view.getControl(entryKey)).selectRows(rows);
    }

    public static void selectListRows(IFormView view, Object... pks) {
        ((BillList) view.getControl("billlistap")).selectRows(pks);
    }

    public static void searchList(IFormView view, String fieldName, Object... values) {
        ((FormView) view).searchList(fieldName, values);
    }

    public static void hyperLinkClick(IFormView view, Object pkId, String fieldName) {
        ((FormView) view).hyperLinkClick(pkId, fieldName);
    }

    public static void selectTab(IFormView view, String tabKey, String pageKey) {
        ((FormView) view).selectTab(tabKey, pageKey);
    }

    public static void clientCallBack(IFormView view, String name) {
        ((FormView) view).clientCallBack(name);
    }

    public static void answerConfirm(IFormView view, MessageBoxResult result) {
        ((FormView) view).answerConfirm(result);
    }

    public static void close(IFormView view) {
        view.close();
    }

    public static List<String> notifications(IFormView view) {
        return ((FormView) view).getNotifications(null);
    }

    public static List<String> notifications(IFormView view, String kind) {
        return ((FormView) view).getNotifications(kind);
    }

    public static List<String> messages(IFormView view) {
        return ((FormView) view).getMessages();
    }

    public static List<String> confirms(IFormView view) {
        return ((FormView) view).getConfirms();
    }

    public static List<OperationResult> operationResults(IFormView view) {
        return ((FormView) view).getOperationResults();
    }

    public static List<FormView> childViews(IFormView view) {
        return ((FormView) view).getChildViews();
    }

    /** The page opened last from the view, or null. */
    public static FormView lastChild(IFormView view) {
        List<FormView> children = childViews(view);
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public static boolean isVisible(IFormView view, String key) {
        return ((FormView) view).isVisible(key);
    }

    public static boolean isEnabled(IFormView view, String key) {
        return ((FormView) view).isEnabled(key);
    }

    public static boolean isEnabled(IFormView view, String key, int row) {
        return ((FormView) view).isEnabled(key, row);
    }

    public static List<String> openedUrls(IFormView view) {
        return ((FormView) view).getOpenedUrls();
    }

    public static BillList listRows(IFormView view) {
        return view.getControl("billlistap");
    }

    public static List<ComboItem> comboItems(IFormView view, String fieldKey) {
        return ((ComboEdit) view.getControl(fieldKey)).getComboItems();
    }
}
