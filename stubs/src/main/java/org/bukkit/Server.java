// Stand-in for the game server's API: what a plug-in reaches through getServer().
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
