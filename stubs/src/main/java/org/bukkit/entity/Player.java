// Stand-in for the game server's API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity {
    boolean isSneaking();

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    Spigot spigot();

    /**
     * Abstract in this stub. The server's Player.Spigot is a concrete class whose methods throw
     * unless overridden.
     */
    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
