// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * joinMessage is dropped, unlike Bukkit, which keeps it for getJoinMessage.
     */
    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player);
    }
}
