/*
 * Keeps a java.util.Properties whose keys come back in first-insertion order. A LinkedHashSet
 * mirrors the table's keys, and put, remove and clear update both together. keys, propertyNames,
 * keySet and entrySet each build a fresh ordered copy from that set, so anything that walks these
 * views to write the properties out sees that order.
 */
package alnenex.common.utils;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 按插入顺序保存与写出键的Properties，值为null时不保存该键
 */
public class OrderedProperties extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    private final Set<Object> orderedKeys = new LinkedHashSet<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // A null value removes the key instead of storing it, since Hashtable rejects null values;
        // for example, put("a", null) returns a's old value and drops "a" from the order.
        if (value == null) {
            return remove(key);
        }
        // Re-putting an existing key keeps it at its first position, because LinkedHashSet.add
        // ignores duplicates.
        orderedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        orderedKeys.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        orderedKeys.clear();
        super.clear();
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new LinkedHashSet<>(orderedKeys));
    }

    @Override
    public Enumeration<?> propertyNames() {
        return keys();
    }

    @Override
    public synchronized Set<Object> keySet() {
        return new LinkedHashSet<>(orderedKeys);
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
        for (Object key : orderedKeys) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, get(key)));
        }
        return entries;
    }
}
