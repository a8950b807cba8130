// Stand-in for the game server's API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class MetadataValue {
    private final Plugin owner;
    private final Object value;

    public MetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    public Plugin getOwningPlugin() {
        return owner;
    }

    public long asLong() {
        // A value that is not a Number throws here; the real adapter parses its text instead and
        // gives 0 when that fails.
        return ((Number) value).longValue();
    }
}
