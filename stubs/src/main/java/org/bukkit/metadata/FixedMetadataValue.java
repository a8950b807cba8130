// Stand-in for the game server's API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue extends MetadataValue {
    public FixedMetadataValue(Plugin owner, Object value) {
        super(owner, value);
    }
}
