/*
 * Stands in for Realm's io.realm.RealmQuery (Realm's Android library can't run here): conditions on Java field names
 * over the in-memory store. Conditions are ANDed; or() starts a new group, and a row matches when any group matches.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Nothing runs until find(), which scans every stored row of the type and tests it against the
 * groups by reading fields through reflection. Numbers are compared by their long value, so an
 * Integer condition matches a Long field, and a stored 2.5 equals a wanted 2.
 */
public class RealmQuery<E> {

    private static final class Condition {
        final Field field;
        final Object[] values;
        final boolean negate;

        Condition(Field field, Object[] values, boolean negate) {
            this.field = field;
            this.values = values;
            this.negate = negate;
        }

        boolean matches(Object row) {
            Object value = Realm.read(field, row);
            for (Object wanted : values) {
                if (same(value, wanted)) return !negate;
            }
            return negate;
        }
    }

    private final Class<E> type;
    private final List<List<Condition>> groups = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> type) {
        this.type = type;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, new Object[]{value}, false);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, new Object[]{value}, false);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, new Object[]{value}, false);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(field, new Object[]{value}, true);
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return add(field, new Object[]{value}, true);
    }

    public RealmQuery<E> in(String field, String[] values) {
        return add(field, values, false);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = Realm.field(type, field);
        sortOrder = order;
        return this;
    }

    public E findFirst() {
        List<E> rows = find();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** Loads at once, like findAll; the results' listeners still report later changes. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this);
    }

    private RealmQuery<E> add(String field, Object[] values, boolean negate) {
        groups.get(groups.size() - 1).add(new Condition(Realm.field(type, field), values, negate));
        return this;
    }

    /** Runs the query now: the matching stored rows, sorted if asked (stable, nulls first when ascending). */
    List<E> find() {
        List<E> rows = new ArrayList<>();
        for (RealmObject row : Realm.rows(type)) {
            if (matches(row)) rows.add(type.cast(row));
        }
        if (sortField != null) {
            Collections.sort(rows, new Comparator<E>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(E a, E b) {
                    Comparable<Object> x = (Comparable<Object>) Realm.read(sortField, a);
                    Object y = Realm.read(sortField, b);
                    int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.DESCENDING ? -result : result;
                }
            });
        }
        return rows;
    }

    private boolean matches(Object row) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.matches(row)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return a == null ? b == null : a.equals(b);
    }
}
