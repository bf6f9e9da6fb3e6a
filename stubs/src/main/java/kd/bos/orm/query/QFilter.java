// Stand-in for the platform's query filter: property, compare operator, value, and/or nests.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ConvertUtils;

/**
 * Stand-in for the platform's query filter: "property op value" with and/or nests (AND binds tighter than
 * OR, as in SQL). Evaluated in memory by the stand-in store; "1 = 1" is always true.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This filter's own property (nested filters give theirs through getNests). */
    public String[] getProperties() {
        return new String[] {property};
    }

    /** The nested filters; deep also lists the nests of the nested filters. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (deep) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(text(value));
        }
        sb.append(')');
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    /**
     * Evaluates the filter; the resolver gives the values of a property path (several for a path through
     * entry rows: the condition holds when one of them matches).
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = false;
        boolean group = self(resolver);
        for (QFilterNest n : nests) {
            if ("OR".equals(n.getOp())) {
                result |= group;
                group = n.getFilter().test(resolver);
            } else {
                group = group && n.getFilter().test(resolver);
            }
        }
        return result || group;
    }

    private boolean self(Function<String, List<Object>> resolver) {
        List<Object> lefts = property.matches("-?\\d+") ? Collections.singletonList(property)
                : resolver.apply(property);
        for (Object left : lefts) {
            if (match(left)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object left) {
        boolean blank = left == null || "".equals(left);
        switch (cp) {
            case "is null":
                return blank;
            case "is not null":
                return !blank;
            case "in":
            case "not in":
                if (left == null) {
                    return false;
                }
                boolean found = values().stream().anyMatch(v -> Integer.valueOf(0).equals(ConvertUtils.compare(left, v)));
                return found == "in".equals(cp);
            case "like":
            case "not like":
                if (left == null || value == null) {
                    return false;
                }
                // Only % is a wildcard here, and it may match any run of characters, line breaks
                // included. Every other character, _ too, must match itself. The platform hands
                // like to SQL, where _ also stands for any single character.
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote)
                        .collect(Collectors.joining(".*"));
                return Pattern.compile(regex, Pattern.DOTALL).matcher(ConvertUtils.toStr(left)).matches()
                        == "like".equals(cp);
            default:
                Integer c = ConvertUtils.compare(left, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare operator " + cp);
                }
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static String text(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
            return c.stream().map(QFilter::text).collect(Collectors.joining(",", "(", ")"));
        }
        if (v instanceof DynamicObject) {
            return text(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }

    /** A nested filter with its joining operator (AND / OR). */
    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
