// Stand-in for the host server (not the real one): a hash map whose values are unique as well as its keys.
package egr.generic;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HashBiMap<K, V> extends AbstractMap<K, V>
{
    private final Map<K, V> forward = new HashMap<>();
    private final Map<V, K> inverse = new HashMap<>();

    @Override
    public V get(final Object key) { return forward.get(key); }

    /** A value mapped under another key before loses that key. */
    @Override
    public V put(final K key, final V value)
    {
        final K oldKey = inverse.remove(value);
        if (oldKey != null)
            forward.remove(oldKey);
        final V oldValue = forward.put(key, value);
        if (oldValue != null)
            inverse.remove(oldValue);
        inverse.put(value, key);
        return oldValue;
    }

    @Override
    public V remove(final Object key)
    {
        final V value = forward.remove(key);
        if (value != null)
            inverse.remove(value);
        return value;
    }

    @Override
    public void clear()
    {
        forward.clear();
        inverse.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        return Collections.unmodifiableMap(forward).entrySet();
    }
}
