// Stand-in for the JSON4J class OrderedJSONObject (not served by any registry): a JSONObject that keeps its members in insertion order.
package com.ibm.json.java;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keys are kept in the order they were first put, as in a LinkedHashMap: putting an existing key
 * again keeps its place. Iteration over keySet, entrySet and values, and the serialized text,
 * follow that order.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrderedJSONObject extends JSONObject {
    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<Object> order = new LinkedHashSet<Object>();

    @Override
    public Object put(Object key, Object value) {
        Object previous = super.put(key, value);
        order.add(key);
        return previous;
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        Object previous = get(key);
        if (previous == null) {
            put(key, value);
        }
        return previous;
    }

    @Override
    public void putAll(Map map) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public Set keySet() {
        return new AbstractSet<Object>() {
            public Iterator<Object> iterator() {
                return new OrderIterator<Object>() {
                    Object value(Object key) {
                        return key;
                    }
                };
            }

            public int size() {
                return order.size();
            }
        };
    }

    @Override
    public Set entrySet() {
        return new AbstractSet<Map.Entry<Object, Object>>() {
            public Iterator<Map.Entry<Object, Object>> iterator() {
                return new OrderIterator<Map.Entry<Object, Object>>() {
                    Map.Entry<Object, Object> value(Object key) {
                        return new Entry(key);
                    }
                };
            }

            public int size() {
                return order.size();
            }
        };
    }

    @Override
    public Collection values() {
        return new AbstractCollection<Object>() {
            public Iterator<Object> iterator() {
                return new OrderIterator<Object>() {
                    Object value(Object key) {
                        return get(key);
                    }
                };
            }

            public int size() {
                return order.size();
            }
        };
    }

    /** Walks the keys in order; remove() takes the member out of the object. */
    private abstract class OrderIterator<T> implements Iterator<T> {
        private final Iterator<Object> keys = order.iterator();
        private Object current;

        abstract T value(Object key);

        public boolean hasNext() {
            return keys.hasNext();
        }

        public T next() {
            current = keys.next();
            return value(current);
        }

        public void remove() {
            keys.remove();
            OrderedJSONObject.super.remove(current);
        }
    }

    /** A member whose setValue writes through to the object. */
    private class Entry implements Map.Entry<Object, Object> {
        private final Object key;

        Entry(Object key) {
            this.key = key;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return get(key);
        }

        public Object setValue(Object value) {
            return put(key, value);
        }

        public boolean equals(Object other) {
            if (!(other instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) other;
            return (key == null ? entry.getKey() == null : key.equals(entry.getKey()))
                    && (getValue() == null ? entry.getValue() == null : getValue().equals(entry.getValue()));
        }

        public int hashCode() {
            return (key == null ? 0 : key.hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode());
        }
    }
}
