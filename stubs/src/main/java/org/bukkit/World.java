// Stand-in for the game server's API: a world is a name; sounds and particles are printed, since nothing renders here.
package org.bukkit;

import standin.StandInServer;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        StandInServer.print("[sound] " + sound + " at " + location + " volume " + volume + " pitch " + pitch);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        StandInServer.print("[particle] " + count + " x " + particle + " at " + location);
    }
}
