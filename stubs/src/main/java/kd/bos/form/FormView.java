// Stand-in for the platform's form view: one open page (form, bill or list) with its model, plug-ins and records.
package kd.bos.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ConvertUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * One open page. Opening runs the platform's order: plug-ins from the metadata ("plugins", or the
 * entity's "listplugins" for its list), setView, registerListener, initialize; for a list setFilter and
 * filterContainerInit; then afterCreateNewData for new data or loading by pk, beforeBindData,
 * afterBindData (and, for a list, its rows). What the page shows the user (notifications, messages,
 * confirms, child pages, visibility, enabled state, URLs) is recorded for {@link FormDriver}.
 */
public class FormView implements IListView {

    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();

    private static final String BILL_LIST = "billlistap";

    private final FormShowParameter parameter;

    private final FormView parent;

    private final MainEntityType formType;

    private final JSONObject meta;

    private final boolean list;

    private final String entityNumber;

    private final FormDataModel model;

    private final List<IFormPlugin> plugins = new ArrayList<>();

    private final Map<String, String> cache = new HashMap<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final List<FilterColumn> filterColumns = new ArrayList<>();

    private final ControlFilters controlFilters = new ControlFilters();

    private List<QFilter> setFilters = new ArrayList<>();

    private final List<String[]> notifications = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    private final List<OperationResult> operationResults = new ArrayList<>();

    private final List<String> confirms = new ArrayList<>();

    private ConfirmCallBackListener pendingConfirm;

    private final List<FormView> children = new ArrayList<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final List<String> urls = new ArrayList<>();

    private Object returnData;

    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        String key = billFormId != null ? billFormId : parameter.getFormId();
        if (EntityMetadataCache.exists(key)) {
            formType = EntityMetadataCache.getDataEntityType(key);
        } else {
            JSONObject bare = new JSONObject();
            bare.put("number", key);
            formType = new MainEntityType(bare);
        }
        meta = formType.getMeta();
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.getString("app"));
        }
        list = parameter instanceof ListShowParameter || "list".equals(formType.getKind());
        entityNumber = formType.getDataEntityNumber();
        MainEntityType dataType = list || entityNumber.equals(key) ? formType
                : EntityMetadataCache.getDataEntityType(entityNumber);
        model = new FormDataModel(dataType, (before, args) -> each(p -> {
            if (before) {
                p.beforePropertyChanged(args);
            } else {
                p.propertyChanged(args);
            }
        }));
    }

    /** Opens a page as the client would: custom parameters pass through JSON (dates as text). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String json = JSON.toJSONStringWithDateFormat(parameter.getCustomParams(), "yyyy-MM-dd HH:mm:ss");
        parameter.setCustomParams(new HashMap<>(JSON.parseObject(json)));
        FormView view = new FormView(parameter, parent);
        view.start();
        return view;
    }

    /** Any open page by its page id, or null. */
    public static FormView findView(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Forgets every open page. */
    public static void closeAll() {
        VIEWS.clear();
    }

    private void start() {
        VIEWS.put(getPageId(), this);
        if (parent != null) {
            parent.children.add(this);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        boolean ownList = list && !"list".equals(formType.getKind());
        JSONArray names = meta.getJSONArray(ownList ? "listplugins" : "plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + names.getString(i), e);
            }
        }
        EventObject event = new EventObject(this);
        each(p -> p.registerListener(event));
        each(AbstractFormPlugin::initialize);
        if (list) {
            fireSetFilter();
            JSONArray filters = meta.getJSONArray("filters");
            for (int i = 0; filters != null && i < filters.size(); i++) {
                filterColumns.add(new CommonFilterColumn(filters.getString(i)));
            }
            FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
            eachList(p -> p.filterContainerInit(args));
            filterColumns.forEach(c -> controlFilters.setFilter(c.getFieldName(), c.getDefaultValues()));
            queryRows(getControl(BILL_LIST));
        }
        if (pk != null) {
            model.setData(BusinessDataServiceHelper.loadSingle(pk, entityNumber));
        } else {
            model.createNewData();
            each(p -> p.afterCreateNewData(event));
        }
        model.setDataChanged(false);
        bindData();
    }

    private void bindData() {
        EventObject event = new EventObject(this);
        each(p -> p.beforeBindData(event));
        each(p -> p.afterBindData(event));
    }

    private void each(Consumer<AbstractFormPlugin> call) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                call.accept((AbstractFormPlugin) p);
            }
        }
    }

    private void eachList(Consumer<AbstractListPlugin> call) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) p);
            }
        });
    }

    // ---- controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        if (list && BILL_LIST.equals(key)) {
            return new BillList(key, this);
        }
        JSONObject kinds = meta.getJSONObject("controls");
        String kind = kinds == null ? null : kinds.getString(key);
        if ("button".equals(kind)) {
            return new Button(key, this);
        } else if (kind != null) {
            return new Control(key, this);
        }
        IDataEntityProperty p = model.findProperty(key);
        if (p instanceof EntryProp) {
            return new EntryGrid(key, this);
        } else if (p instanceof FieldProp && ((FieldProp) p).getRefEntity() != null) {
            return new BasedataEdit(key, this);
        } else if (p instanceof ComboProp) {
            return new ComboEdit(key, this);
        }
        return new FieldEdit(key, this);
    }

    // ---- list

    private void fireSetFilter() {
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>());
        eachList(p -> p.setFilter(event));
        setFilters = event.getQFilters();
    }

    /** Reloads a list's rows: raises setFilter again, then queries the listed entity. */
    public void loadListRows(BillList billList) {
        fireSetFilter();
        queryRows(billList);
    }

    /**
     * Rows of the listed entity passing the opening filters, the setFilter filters, the BillList's
     * filter and the filter columns' values; packageData formats every cell.
     */
    private void queryRows(BillList billList) {
        List<QFilter> filters = new ArrayList<>(setFilters);
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        if (billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        filterColumns.forEach(c -> columnFilter(c, filters));
        filters.removeIf(f -> f == null);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> fields = new ArrayList<>(type.getFields().keySet());
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id," + String.join(",", fields),
                filters.toArray(new QFilter[0]));
        List<Map<String, Object>> formatted = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new HashMap<>();
            for (String field : fields) {
                PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(field), row, row.get(field));
                eachList(p -> p.packageData(event));
                cells.put(field, event.getFormatValue());
            }
            formatted.add(cells);
        }
        billList.setRows(rows, formatted);
    }

    /** A filter column's values as a filter: base data by id, dates as a range, others by value. */
    private void columnFilter(FilterColumn column, List<QFilter> filters) {
        List<Object> values = column.getDefaultValues();
        String name = column.getFieldName();
        String field = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(field);
        if (values.isEmpty() || !(p instanceof FieldProp)) {
            return;
        }
        FieldProp prop = (FieldProp) p;
        if (prop.getRefEntity() != null) {
            List<Long> ids = new ArrayList<>();
            values.forEach(v -> ids.add(Long.valueOf(String.valueOf(v))));
            filters.add(new QFilter(field + ".id", "in", ids));
        } else if ("date".equals(prop.getType()) || "datetime".equals(prop.getType())) {
            filters.add(new QFilter(field, ">=", toDate(values.get(0))));
            if (values.size() > 1) {
                filters.add(new QFilter(field, "<=", toDate(values.get(values.size() - 1))));
            }
        } else {
            filters.add(new QFilter(field, "in", values));
        }
    }

    private static Object toDate(Object value) {
        return value instanceof String ? ConvertUtils.toDate(value) : value;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : formType.getName();
    }

    // ---- user actions (driven by FormDriver)

    void click(String key) {
        EventObject event = new EventObject(getControl(key));
        each(p -> p.click(event));
        if (operation(key) != null) {
            invokeOperation(key);
        }
    }

    void itemClick(String itemKey) {
        JSONObject kinds = meta.getJSONObject("controls");
        String bar = "toolbarap";
        for (String k : kinds == null ? Collections.<String>emptySet() : kinds.keySet()) {
            if ("toolbar".equals(kinds.getString(k))) {
                bar = k;
                break;
            }
        }
        Control toolbar = controls.computeIfAbsent(bar, k -> new Control(k, this));
        String op = operation(itemKey) != null ? itemKey : null;
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, op);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey, op);
        each(p -> p.itemClick(event));
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** F7 pick: before listeners add filters; the pick must pass them on the referenced entity. A null pk clears. */
    boolean pickF7(String fieldKey, Object pkId, int row) {
        BasedataEdit edit = getControl(fieldKey);
        if (pkId == null) {
            model.setValue(fieldKey, null, row);
            AfterF7SelectEvent cleared = new AfterF7SelectEvent(edit, null, null);
            edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(cleared));
            return true;
        }
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, row);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(before));
        List<QFilter> filters = new ArrayList<>(before.getCustomQFilters());
        filters.removeIf(f -> f == null);
        filters.add(new QFilter("id", "=", pkId));
        String ref = ((FieldProp) model.findProperty(fieldKey)).getRefEntity();
        if (!QueryServiceHelper.exists(ref, filters.toArray(new QFilter[0]))) {
            return false;
        }
        model.setValue(fieldKey, pkId, row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, new ListSelectedRow(pkId), null);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(after));
        return true;
    }

    void selectTab(String tabKey, String pageKey) {
        TabSelectEvent event = new TabSelectEvent(getControl(tabKey), pageKey);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof TabSelectListener) {
                ((TabSelectListener) p).tabSelected(event);
            }
        }
    }

    void clientCallBack(String name) {
        ClientCallBackEvent event = new ClientCallBackEvent(this, name);
        each(p -> p.clientCallBack(event));
    }

    void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(
                    new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    void searchList(String fieldName, Object... values) {
        FilterColumn column = filterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .orElseGet(() -> {
                    FilterColumn c = new FilterColumn(fieldName);
                    filterColumns.add(c);
                    return c;
                });
        column.setDefaultValues(values);
        controlFilters.setFilter(fieldName, column.getDefaultValues());
        Map<String, List<Object>> one = new HashMap<>();
        one.put("FieldName", new ArrayList<>(List.of(fieldName)));
        one.put("Value", new ArrayList<>(column.getDefaultValues()));
        Map<String, List<Map<String, List<Object>>>> values0 = new HashMap<>();
        values0.put("customfilter", new ArrayList<>(List.of(one)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, values0);
        eachList(p -> p.filterContainerSearchClick(args));
        ((BillList) getControl(BILL_LIST)).refresh();
    }

    /** Clicks a list row's hyperlink; unless a plug-in cancels, the list's bill form opens with the row. */
    void hyperLinkClick(Object pkId, String fieldName) {
        BillList billList = getControl(BILL_LIST);
        billList.selectRows(pkId);
        int index = 0;
        while (index < billList.getRows().size()
                && !String.valueOf(billList.getRows().get(index).getPkValue()).equals(String.valueOf(pkId))) {
            index++;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(billList, fieldName, index);
        eachList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pkId);
            showForm(bill);
        }
    }

    // ---- operations

    private JSONObject operation(String key) {
        JSONObject ops = meta.getJSONObject("operations");
        if ((ops == null || !ops.containsKey(key)) && !entityNumber.equals(formType.getName())
                && EntityMetadataCache.exists(entityNumber)) {
            ops = EntityMetadataCache.getDataEntityType(entityNumber).getMeta().getJSONObject("operations");
        }
        return ops == null ? null : ops.getJSONObject(key);
    }

    /**
     * Runs an operation: on a page whose licence check refused, only refresh and close; then
     * beforeDoOperation (may cancel), then by its type refresh, close or new here,
     * any other through OperationServiceHelper.executeOperate, whose result the page shows (recorded as
     * by showOperationResult); then afterDoOperation.
     */
    @Override
    public void invokeOperation(String operateKey) {
        JSONObject op = operation(operateKey);
        String type = op != null ? op.getString("type")
                : List.of("refresh", "close", "new").contains(operateKey) ? operateKey : "donothing";
        String name = op != null && op.getString("name") != null ? op.getString("name") : operateKey;
        if ("true".equals(pageCache.get("licence_refused")) && !List.of("refresh", "close").contains(type)) {
            // a page whose licence check refused is read-only: its operations are refused before any plug-in sees them
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            refused.setMessage("licence refused: " + operateKey);
            showOperationResult(refused);
            return;
        }
        FormOperate operate = new FormOperate(operateKey, OperateOption.create(), entityNumber, new LocaleString(name));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result;
        if (List.of("refresh", "close", "new").contains(type)) {
            result = new OperationResult();
            result.setSuccess(true);
            if ("refresh".equals(type)) {
                refresh();
            } else if ("new".equals(type)) {
                newData();
            }
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, entityNumber, operationData(), operate.getOption());
            showOperationResult(result);
            if (result.isSuccess()) {
                afterOperation(type, result);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(p -> p.afterDoOperation(after));
        if ("close".equals(type)) {
            close();
        }
    }

    private DynamicObject[] operationData() {
        if (!list) {
            return new DynamicObject[] {model.getDataEntity()};
        }
        Object[] pks = ((BillList) getControl(BILL_LIST)).getSelectedRows().getPrimaryKeyValues();
        return pks.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber));
    }

    private void afterOperation(String type, OperationResult result) {
        if (list) {
            ((BillList) getControl(BILL_LIST)).refresh();
            return;
        }
        if (!("save".equals(type) || "submit".equals(type)) || !(parameter instanceof BillShowParameter)) {
            return;
        }
        DynamicObject data = model.getDataEntity();
        Object pk = data.getPkValue();
        if ((pk == null || new BigDecimal(pk.toString()).signum() == 0) && !result.getSuccessPkIds().isEmpty()) {
            pk = result.getSuccessPkIds().get(0);
            data.set("id", pk);
        }
        BillShowParameter bill = (BillShowParameter) parameter;
        bill.setPkId(pk);
        bill.setStatus(OperationStatus.EDIT);
        bill.setBillStatus(BillOperationStatus.EDIT);
        model.setDataChanged(false);
    }

    /** Reloads the data (a list its rows; a bill with a pk from the store) and binds it again. */
    private void refresh() {
        if (list) {
            ((BillList) getControl(BILL_LIST)).refresh();
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.setData(BusinessDataServiceHelper.loadSingle(pk, entityNumber));
        }
        bindData();
    }

    /** New data: a list opens a new bill of its entity; a bill starts over with new data. */
    private void newData() {
        if (list) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entityNumber);
            bill.setStatus(OperationStatus.ADDNEW);
            showForm(bill);
            return;
        }
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(null);
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        model.createNewData();
        EventObject event = new EventObject(this);
        each(p -> p.afterCreateNewData(event));
        model.setDataChanged(false);
        bindData();
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    /**
     * This stub serves only the page cache and a proxy over this page's plug-ins; any other
     * service type gives null, whereas the platform provides further view services.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return type == FormViewPluginProxy.class ? (T) new FormViewPluginProxy(plugins) : null;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityNumber;
    }

    /** Opens a child page through the same runtime; it is recorded and knows this page as its parent. */
    @Override
    public void showForm(FormShowParameter childParameter) {
        open(childParameter, this);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[] {"error", message});
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new String[] {"tip", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[] {"success", message});
    }

    /**
     * The time in millis is ignored in this stub, so the message is recorded exactly like a
     * success notification without a time, whereas the platform shows it for that long.
     */
    @Override
    public void showSuccessNotification(String message, Integer millis) {
        showSuccessNotification(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        confirms.add(message);
        pendingConfirm = listener;
    }

    /**
     * Does nothing in this stub and records nothing, unlike the platform, which shows a loading
     * mask with the text on the client.
     */
    @Override
    public void showLoading(LocaleString text, int millis) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    /**
     * The updateView overloads do nothing in this stub, so no control is refreshed on any client,
     * while the platform sends the model's current values of the page, key or row to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    /**
     * Ignored in this stub, while the platform applies the given metadata to the control on the
     * client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Closes the page: beforeClosed, then the parent is told. A bill opened from a list raises the
     * billClosedCallBack of the list plug-ins its close callback names; a close callback raises
     * closedCallBack with the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(event));
        closed = true;
        VIEWS.remove(getPageId());
        if (parent == null) {
            return;
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent.list && parameter instanceof BillShowParameter && callBack != null) {
            BillClosedCallBackEvent billEvent = new BillClosedCallBackEvent(parent, callBack, returnData);
            parent.eachList(p -> {
                if (callBack.isFor(p)) {
                    p.billClosedCallBack(billEvent);
                }
            });
        }
        parent.fireClosedCallBack(callBack, returnData);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---- what the page recorded

    /** Notification texts of a kind ("error", "tip", "success"), or of all kinds when kind is null. */
    public List<String> getNotifications(String kind) {
        List<String> texts = new ArrayList<>();
        notifications.stream().filter(n -> kind == null || kind.equals(n[0])).forEach(n -> texts.add(n[1]));
        return texts;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    public List<FormView> getChildViews() {
        return children;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int rowIndex) {
        return enabled.getOrDefault(key + "#" + rowIndex, isEnabled(key));
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    public boolean isClosed() {
        return closed;
    }
}
