// Stand-in for the game server's API.
package org.bukkit.profile;

import java.io.Serializable;
import java.util.UUID;

public class PlayerProfile implements Serializable {
    private PlayerTextures textures = new PlayerTextures();

    /**
     * The id is dropped here; the real profile keeps it.
     */
    public PlayerProfile(UUID id) {
    }

    public PlayerTextures getTextures() {
        PlayerTextures copy = new PlayerTextures();
        copy.setSkin(textures.getSkin());
        return copy;
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }
}
