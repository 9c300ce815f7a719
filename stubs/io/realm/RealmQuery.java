// Stand-in for Realm (whose native library runs on Android only, not on the JVM): a query over the
// stored objects of one class, matching public fields by name.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();
    private String sortField;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        // Setting the same field twice keeps only the last value here, whereas Realm requires both
        // conditions, so differing values match nothing.
        conditions.put(field, value);
        return this;
    }

    /** Ascending order of the field. */
    public RealmQuery<E> sort(String field) {
        sortField = field;
        return this;
    }

    public List<E> findAll() {
        // A plain snapshot list, unlike Realm's live RealmResults, which follow later writes.
        List<E> result = new ArrayList<>();
        for (RealmObject object : Realm.objects(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                matches &= Objects.equals(read(object, condition.getKey()), condition.getValue());
            }
            if (matches) result.add(clazz.cast(object));
        }
        if (sortField != null) {
            result.sort((a, b) -> ((Comparable) read(a, sortField)).compareTo(read(b, sortField)));
        }
        return result;
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private static Object read(Object object, String field) {
        try {
            return object.getClass().getField(field).get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + field + " in " + object.getClass().getSimpleName(), e);
        }
    }
}
