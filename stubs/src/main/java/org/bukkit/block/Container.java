// Stand-in for the game server's API.
package org.bukkit.block;

public interface Container extends BlockState {
}
