// Stand-in for the game server's API.
package org.bukkit;

public enum GameMode {
    /**
     * Two of Bukkit's four modes.
     */
    SURVIVAL, SPECTATOR
}
