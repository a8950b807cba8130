// Stand-in for the game server's API: the particles that the plug-in and its default files name. Nothing renders; the host prints them.
package org.bukkit;

public enum Particle {
    EXPLOSION_LARGE, FLAME, CLOUD
}
