/* Stand-in for Realm (not runnable here: native code + bytecode transformer): a query on one
 * entity class. Conditions name the class's fields (read by reflection); conditions follow one
 * another with an implicit AND, or() joins with OR (AND binds tighter, as in Realm), and
 * beginGroup/endGroup bracket. Results keep the stored objects themselves, in insertion order
 * unless sorted (nulls and false first in ascending order). */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E> {

    /**
     * One condition on the value of a field.
     */
    interface Condition {
        boolean test(Object value);
    }

    private static final Object OR = new Object();
    private static final Object AND = new Object();
    private static final Object BEGIN_GROUP = new Object();
    private static final Object END_GROUP = new Object();

    private static final class Predicate {
        final Field field;
        final Condition condition;

        Predicate(Field field, Condition condition) {
            this.field = field;
            this.condition = condition;
        }
    }

    /**
     * A parsed query: a condition, or an AND/OR of two.
     */
    private interface Node {
        boolean matches(Object object);
    }

    final Realm realm;
    final Class<E> clazz;
    final RealmStore.Table table;
    private final List<Object> tokens;
    final List<String> sortFields;
    final List<Sort> sortOrders;

    RealmQuery(Realm realm, Class<E> clazz) {
        this(realm, clazz, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    private RealmQuery(Realm realm, Class<E> clazz, List<Object> tokens, List<String> sortFields, List<Sort> sortOrders) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.store().table(clazz);
        this.tokens = tokens;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    /**
     * The same conditions, with these sort fields put before the ones already set.
     */
    RealmQuery<E> withSortFirst(String[] fieldNames, Sort[] orders) {
        List<String> fields = new ArrayList<>(Arrays.asList(fieldNames));
        List<Sort> sorts = new ArrayList<>(Arrays.asList(orders));
        fields.addAll(sortFields);
        sorts.addAll(sortOrders);
        return new RealmQuery<>(realm, clazz, new ArrayList<>(tokens), fields, sorts);
    }

    private RealmQuery<E> add(String fieldName, Object argument, Condition condition) {
        Field field = table.field(fieldName);
        checkType(field, argument);
        tokens.add(new Predicate(field, condition));
        return this;
    }

    private static boolean isNumeric(Class<?> type) {
        return type == int.class || type == long.class || type == short.class || type == byte.class
                || type == float.class || type == double.class || Number.class.isAssignableFrom(type);
    }

    private static String typeName(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        }
        if (type == String.class) {
            return "STRING";
        }
        if (type == float.class || type == Float.class) {
            return "FLOAT";
        }
        if (type == double.class || type == Double.class) {
            return "DOUBLE";
        }
        if (isNumeric(type)) {
            return "INTEGER";
        }
        return type.getSimpleName().toUpperCase(Locale.ROOT);
    }

    private static void checkType(Field field, Object argument) {
        Class<?> type = field.getType();
        if (argument == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' is not nullable.");
            }
            return;
        }
        boolean ok;
        if (argument instanceof Number) {
            ok = isNumeric(type);
        } else if (argument instanceof Boolean) {
            ok = type == boolean.class || type == Boolean.class;
        } else {
            ok = type.isInstance(argument);
        }
        if (!ok) {
            throw new IllegalArgumentException("Field '" + field.getName() + "': type mismatch. Was "
                    + typeName(argument.getClass()) + ", expected " + typeName(type) + ".");
        }
    }

    static boolean valueEquals(Object value, Object argument) {
        if (value == null || argument == null) {
            return value == argument;
        }
        if (value instanceof Number && argument instanceof Number) {
            if (value instanceof Float || value instanceof Double || argument instanceof Float || argument instanceof Double) {
                return ((Number) value).doubleValue() == ((Number) argument).doubleValue();
            }
            return ((Number) value).longValue() == ((Number) argument).longValue();
        }
        return value.equals(argument);
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value, v -> valueEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, value, v -> valueEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, value, v -> valueEquals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value, v -> valueEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, value, v -> !valueEquals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, value, v -> !valueEquals(v, value));
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        if (values == null || values.length == 0) {
            // An empty list matches nothing, as in Realm.
            tokens.add(new Predicate(table.field(fieldName), v -> false));
            return this;
        }
        for (Long value : values) {
            checkType(table.field(fieldName), value);
        }
        final Long[] copy = values.clone();
        tokens.add(new Predicate(table.field(fieldName), v -> {
            for (Long value : copy) {
                if (valueEquals(v, value)) {
                    return true;
                }
            }
            return false;
        }));
        return this;
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, null, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, null, v -> v != null);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        Field field = table.field(fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was STRING, expected "
                    + typeName(field.getType()) + ".");
        }
        if (value == null) {
            tokens.add(new Predicate(field, v -> false));
            return this;
        }
        final boolean insensitive = casing == Case.INSENSITIVE;
        // This stub lower-cases every Unicode letter, while Realm matches without regard to case
        // only for Latin-1 letters.
        final String needle = insensitive ? value.toLowerCase(Locale.ROOT) : value;
        tokens.add(new Predicate(field, v -> v != null
                && (insensitive ? ((String) v).toLowerCase(Locale.ROOT) : (String) v).contains(needle)));
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN_GROUP);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END_GROUP);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> and() {
        tokens.add(AND);
        return this;
    }

    // ---- sorting ----

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /**
     * A later sort comes before the ones already set, which then only break ties.
     */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] orders) {
        if (fieldNames == null || orders == null || fieldNames.length == 0 || fieldNames.length != orders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String name : fieldNames) {
            table.field(name);
        }
        sortFields.addAll(0, Arrays.asList(fieldNames));
        sortOrders.addAll(0, Arrays.asList(orders));
        return this;
    }

    // ---- running ----

    public RealmResults<E> findAll() {
        checkValid();
        parse();
        return new RealmResults<>(realm, new RealmQuery<>(realm, clazz, new ArrayList<>(tokens),
                new ArrayList<>(sortFields), new ArrayList<>(sortOrders)));
    }

    /**
     * Runs at once here, so the results are already loaded.
     */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        checkValid();
        List<E> list = evaluate();
        return list.isEmpty() ? null : list.get(0);
    }

    public long count() {
        checkValid();
        Node node = parse();
        long count = 0;
        for (RealmObject object : realm.store().rows(table)) {
            if (node.matches(object)) {
                count++;
            }
        }
        return count;
    }

    private void checkValid() {
        if (realm.isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /**
     * The matching stored objects now, sorted.
     */
    List<E> evaluate() {
        Node node = parse();
        List<E> list = new ArrayList<>();
        for (RealmObject object : realm.store().rows(table)) {
            if (node.matches(object)) {
                list.add(clazz.cast(object));
            }
        }
        if (!sortFields.isEmpty()) {
            list.sort(comparator());
        }
        return list;
    }

    private Comparator<Object> comparator() {
        final Field[] fields = new Field[sortFields.size()];
        final boolean[] descending = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = table.field(sortFields.get(i));
            descending[i] = sortOrders.get(i) == Sort.DESCENDING;
        }
        return (a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                int c = compareValues(RealmStore.get(fields[i], a), RealmStore.get(fields[i], b));
                if (c != 0) {
                    return descending[i] ? -c : c;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return 0;
    }

    // ---- parsing: expression := term (OR term)*, term := factor (AND? factor)*, factor := condition | group ----

    private Node parse() {
        if (tokens.isEmpty()) {
            return object -> true;
        }
        Parser parser = new Parser(tokens);
        Node node = parser.parseOr();
        if (parser.peek() != null) {
            throw new UnsupportedOperationException("Missing beginGroup() before endGroup()");
        }
        return node;
    }

    private static final class Parser {
        private final List<Object> tokens;
        private int position;

        Parser(List<Object> tokens) {
            this.tokens = tokens;
        }

        Object peek() {
            return position < tokens.size() ? tokens.get(position) : null;
        }

        Node parseOr() {
            Node left = parseAnd();
            while (peek() == OR) {
                position++;
                final Node l = left;
                final Node r = parseAnd();
                left = object -> l.matches(object) || r.matches(object);
            }
            return left;
        }

        Node parseAnd() {
            Node left = parseFactor();
            while (peek() != null && peek() != OR && peek() != END_GROUP) {
                if (peek() == AND) {
                    position++;
                    if (peek() == null || peek() == OR || peek() == END_GROUP) {
                        break;
                    }
                }
                final Node l = left;
                final Node r = parseFactor();
                left = object -> l.matches(object) && r.matches(object);
            }
            return left;
        }

        Node parseFactor() {
            Object token = peek();
            if (token == null || token == OR || token == AND || token == END_GROUP) {
                throw new UnsupportedOperationException("Missing condition in query");
            }
            position++;
            if (token == BEGIN_GROUP) {
                if (peek() == END_GROUP) {
                    position++;
                    return object -> true;
                }
                Node inner = parseOr();
                if (peek() != END_GROUP) {
                    throw new UnsupportedOperationException("Missing endGroup() after beginGroup()");
                }
                position++;
                return inner;
            }
            final Predicate predicate = (Predicate) token;
            return object -> predicate.condition.test(RealmStore.get(predicate.field, object));
        }
    }
}
