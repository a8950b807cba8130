// Stand-in for the game server's API: values keyed by NamespacedKey, kept inside the item's meta.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final LinkedHashMap<String, Object> values;

    /** A container holding a copy of the given values. */
    public PersistentDataContainer(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.toString());
        // A stored value of another type gives null here; Bukkit throws.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }

    public Map<String, Object> values() {
        return values;
    }
}
