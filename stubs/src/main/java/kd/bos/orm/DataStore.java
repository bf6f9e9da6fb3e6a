// Part of the stand-in data layer: the in-memory store behind the data services.
package kd.bos.orm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ConvertUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's in-memory database: per entity a map of stored objects by id. Everything handed out or
 * taken in is a copy; references are refreshed from the store when an object is handed out (two levels),
 * so records files may name references by id in any order. Ids come from one sequence above 100000.
 */
public class DataStore {

    private static final long FIRST_ID = 100000L;
    private static final int REF_DEPTH = 2;
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(FIRST_ID);

    public static synchronized void reset() {
        TABLES.clear();
        SEQUENCE.set(FIRST_ID);
    }

    /**
     * Ids here come from one sequence shared by every entity and entry row, so the first id after
     * a reset is 100001. The platform's own id generator gives far larger ids.
     */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** A copy of the stored object, or null; a key that is text, not a number (a template type), is its number. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        if (pk instanceof String && ((String) pk).matches("\\s*[A-Za-z_].*")) {
            List<DynamicObject> found = load(entity, new QFilter[] {new QFilter("number", "=", pk)});
            return found.isEmpty() ? null : found.get(0);
        }
        DynamicObject stored = table(entity).get(ConvertUtils.toLong(pk));
        return stored == null ? null : copyOut(stored, REF_DEPTH);
    }

    /** Copies of the stored objects matching all filters (a filter on entry fields: some row matches). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = copyOut(stored, REF_DEPTH);
            if (matches(obj, Collections.emptyMap(), filters)) {
                list.add(obj);
            }
        }
        return list;
    }

    /** Stores a copy of the object (a new one when its id is 0); assigns ids, row seq and the bill number. */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = mainType(obj);
        if (ConvertUtils.toLong(obj.getPkValue()) == 0L) {
            obj.setRaw("id", nextId());
        }
        assignRowIds(obj);
        String billno = type.getMeta().getString("billno");
        if (billno != null && !billno.isEmpty() && (obj.getString(billno) == null || obj.getString(billno).trim().isEmpty())) {
            obj.setRaw(billno, type.getName().toUpperCase() + "-" + obj.getPkValue());
        }
        table(type.getName()).put(ConvertUtils.toLong(obj.getPkValue()), obj.copy());
        obj.markLoaded();
    }

    /**
     * Writes what was set on the object to its stored record (an entry of a loaded object whole when rows
     * were added, removed or set); an object not yet stored is saved.
     */
    public static synchronized void update(DynamicObject obj) {
        MainEntityType type = mainType(obj);
        DynamicObject stored = table(type.getName()).get(ConvertUtils.toLong(obj.getPkValue()));
        if (stored == null) {
            save(obj);
            return;
        }
        assignRowIds(obj);
        for (IDataEntityProperty p : type.getProperties()) {
            boolean entry = p instanceof EntryProp && obj.isLoaded() && touched(
                    obj.getDynamicObjectCollection(p.getName()), stored.getDynamicObjectCollection(p.getName()));
            if (obj.getChangedProperties().contains(p.getName()) || entry) {
                stored.set(p.getName(), obj.get(p.getName()));
            }
        }
        if (obj.isLoaded()) {
            obj.markLoaded();
        } else {
            obj.getChangedProperties().clear();
        }
    }

    private static boolean touched(DynamicObjectCollection rows, DynamicObjectCollection old) {
        if (rows.size() != old.size()) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (!row.getChangedProperties().isEmpty()
                    || ConvertUtils.toLong(row.getPkValue()) != ConvertUtils.toLong(old.get(i).getPkValue())) {
                return true;
            }
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp && touched(row.getDynamicObjectCollection(p.getName()),
                        old.get(i).getDynamicObjectCollection(p.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes the stored objects matching the filters; gives how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = load(entity, filters);
        found.forEach(o -> table(entity).remove(ConvertUtils.toLong(o.getPkValue())));
        return found.size();
    }

    /**
     * Query: select list "a, b.c, entry.x as y, org.name orgname" (a base data field gives its id); one row
     * per entry row when an entry field is selected (then filters on that entry test the row itself);
     * orderBy "a desc, b"; top &lt;= 0 for all. Rows are plain objects whose properties are the aliases.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        String expand = null;
        for (String item : fields.split(",")) {
            String[] t = item.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String alias = t.length >= 3 && "as".equalsIgnoreCase(t[1]) ? t[2] : t.length == 2 ? t[1] : t[0];
            columns.add(new String[] {t[0], alias});
            String head = t[0].contains(".") ? t[0].substring(0, t[0].indexOf('.')) : t[0];
            if (expand == null && main.getProperty(head) instanceof EntryProp) {
                expand = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(main.getName());
        columns.forEach(c -> rowType.addProperty(new FieldProp(c[1], "", null, null)));
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = copyOut(stored, REF_DEPTH);
            List<DynamicObject> rows = expand == null ? Collections.singletonList(null)
                    : new ArrayList<>(obj.getDynamicObjectCollection(expand));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> ctx = new HashMap<>();
                if (row != null) {
                    ctx.put(expand, row);
                }
                if (matches(obj, ctx, filters)) {
                    DynamicObject out = new DynamicObject(rowType);
                    columns.forEach(c -> out.setRaw(c[1], first(values(obj, ctx, c[0]))));
                    hits.add(new Object[] {obj, ctx, out});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] t = item.trim().split("\\s+");
                Comparator<Object[]> c = Comparator.comparing(h -> sortValue(h, t[0]), DataStore::compareNullsFirst);
                c = t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            hits.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] h : hits) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) h[2]);
        }
        return result;
    }

    /** Loads a records file: a file path or a class path resource. */
    public static void loadJson(String pathOrResource) {
        try (InputStream in = Files.exists(Paths.get(pathOrResource)) ? new FileInputStream(pathOrResource)
                : DataStore.class.getClassLoader().getResourceAsStream(pathOrResource.replaceFirst("^/", ""))) {
            if (in == null) {
                throw new KDException("No records file " + pathOrResource);
            }
            loadJson(in);
        } catch (IOException e) {
            throw new KDException("Cannot read " + pathOrResource + ": " + e);
        }
    }

    /** Loads records {"entity": [{"id": 1, "field": value, "ref": refId, "entry": [{...}]}]}. */
    public static synchronized void loadJson(InputStream in) {
        JSONObject data;
        try {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException("Cannot read records: " + e);
        }
        for (String entity : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject obj = fromRecord(type, records.getJSONObject(i));
                if (ConvertUtils.toLong(obj.getPkValue()) == 0L) {
                    obj.setRaw("id", nextId());
                }
                assignRowIds(obj);
                obj.markLoaded();
                table(entity).put(ConvertUtils.toLong(obj.getPkValue()), obj);
            }
        }
    }

    private static DynamicObject fromRecord(DynamicObjectType type, JSONObject rec) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : rec.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            String name = p == null && key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
            p = type.getProperty(name);
            Object v = rec.get(key);
            if (p instanceof EntryProp) {
                JSONArray rows = rec.getJSONArray(key);
                DynamicObjectCollection col = obj.getDynamicObjectCollection(name);
                for (int i = 0; i < rows.size(); i++) {
                    col.add(fromRecord(((EntryProp) p).getItemType(), rows.getJSONObject(i)));
                }
            } else if (p instanceof FieldProp && ((FieldProp) p).getRefEntity() != null) {
                Object id = v instanceof JSONObject ? ((JSONObject) v).get("id") : v;
                DynamicObject ref = null;
                if (ConvertUtils.toLong(id) != 0L) {
                    ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((FieldProp) p).getRefEntity()));
                    ref.setRaw("id", ConvertUtils.toLong(id));
                }
                obj.setRaw(name, ref);
            } else {
                obj.set(key, v);
            }
        }
        return obj;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        String key = EntityMetadataCache.getDataEntityType(entity).getDataEntityNumber();
        return TABLES.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    private static MainEntityType mainType(DynamicObject obj) {
        return EntityMetadataCache.getDataEntityType(obj.getDynamicObjectType().getName());
    }

    private static void assignRowIds(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (ConvertUtils.toLong(row.getPkValue()) == 0L) {
                        row.setRaw("id", nextId());
                    }
                    row.setRaw("seq", seq++);
                    assignRowIds(row);
                }
            }
        }
    }

    /** A copy with its references replaced by fresh copies of the stored objects they name. */
    private static DynamicObject copyOut(DynamicObject stored, int depth) {
        DynamicObject copy = stored.copy();
        refresh(copy, depth);
        copy.markLoaded();
        return copy;
    }

    private static void refresh(DynamicObject obj, int depth) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof EntryProp) {
                ((DynamicObjectCollection) v).forEach(row -> refresh(row, depth));
            } else if (v instanceof DynamicObject && p instanceof FieldProp && ((FieldProp) p).getRefEntity() != null) {
                DynamicObject ref = table(((FieldProp) p).getRefEntity()).get(ConvertUtils.toLong(((DynamicObject) v).getPkValue()));
                if (ref != null) {
                    obj.setRaw(p.getName(), depth > 0 ? copyOut(ref, depth - 1) : ref.copy());
                }
            }
        }
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> values(obj, ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Values of a property path; through entry rows one per row unless the row is fixed in ctx. */
    private static List<Object> values(DynamicObject obj, Map<String, DynamicObject> ctx, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, ctx, path, out);
        return out;
    }

    private static void collect(DynamicObject obj, Map<String, DynamicObject> ctx, String path, List<Object> out) {
        int dot = path.indexOf('.');
        if (obj == null || dot < 0 || obj.getDynamicObjectType().getProperty(path) != null) {
            Object v = obj == null ? null : obj.get(path);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (ctx.containsKey(head)) {
                collect(ctx.get(head), ctx, rest, out);
            } else if (rows.isEmpty()) {
                out.add(null);
            } else {
                rows.forEach(row -> collect(row, ctx, rest, out));
            }
        } else {
            collect(v instanceof DynamicObject ? (DynamicObject) v : null, ctx, rest, out);
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Object sortValue(Object[] hit, String path) {
        DynamicObject out = (DynamicObject) hit[2];
        if (out.getDynamicObjectType().getProperty(path) != null) {
            return out.get(path);
        }
        return first(values((DynamicObject) hit[0], (Map<String, DynamicObject>) hit[1], path));
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = ConvertUtils.compare(a, b);
        return c == null ? 0 : c;
    }
}
