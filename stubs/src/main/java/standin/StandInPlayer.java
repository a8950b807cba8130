// Stand-in for the game server's player: state that the plug-in reads and sets, with what it receives kept and printed.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView;
    private InventoryView openView;
    private ItemStack cursor;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private float fallDistance;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private boolean dead;
    private int air = 300;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    /** Chat lines and action-bar lines received, colour codes kept. */
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();

    public StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.ownView = new InventoryView(new Inventory(null, 5, "Crafting", InventoryType.CRAFTING), inventory, this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        StandInServer.print("[" + name + " chat] " + message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                if (position != ChatMessageType.ACTION_BAR) {
                    StandInPlayer.this.sendMessage(text);
                    return;
                }
                actionBar.add(text);
                StandInServer.print("[" + name + " action bar] " + text);
            }
        };
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        StandInServer.print("[sound to " + name + "] " + sound + " volume " + volume + " pitch " + pitch);
    }

    /** A line the player types: a command goes through PlayerCommandPreprocessEvent first. */
    public void chat(String line) {
        if (!line.startsWith("/")) {
            StandInServer.print("<" + name + "> " + line);
        } else if (!server.call(new PlayerCommandPreprocessEvent(this, line)).isCancelled()) {
            server.dispatchCommand(this, line.substring(1));
        }
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        String perm = permission.toLowerCase();
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean v = attachments.get(i).getPermissions().get(perm);
            if (v != null) {
                return v;
            }
        }
        String def = server.permissionDefault(perm);
        if (def == null || def.equalsIgnoreCase("op")) {
            return isOp();
        }
        // Only op, true and notop (spaces ignored) are read as defaults, so a form such as !op or
        // isop gives false here, though Bukkit accepts those spellings too.
        return def.equalsIgnoreCase("true") || (def.replace(" ", "").equalsIgnoreCase("notop") && !isOp());
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin);
        attachments.add(a);
        return a;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !getMetadata(key).isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owner) {
        metadata.getOrDefault(key, new ArrayList<>()).removeIf(v -> v.getOwningPlugin() == owner);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Fires PlayerTeleportEvent and moves only when it is not cancelled. */
    @Override
    public boolean teleport(Location to) {
        return move(new PlayerTeleportEvent(this, getLocation(), to));
    }

    /** Going through a portal: fires PlayerPortalEvent and moves only when it is not cancelled. */
    public boolean portal(Location to) {
        return move(new PlayerPortalEvent(this, getLocation(), to));
    }

    private boolean move(PlayerTeleportEvent event) {
        if (server.call(event).isCancelled()) {
            StandInServer.print(name + " was not moved to " + event.getTo());
            return false;
        }
        location = event.getTo().clone();
        StandInServer.print(name + " moved to " + location);
        return true;
    }

    @Override
    public Vector getVelocity() {
        return new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    @Override
    public void setVelocity(Vector v) {
        velocity = new Vector(v.getX(), v.getY(), v.getZ());
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double value) {
        // Any value is stored, unlike Bukkit, which throws IllegalArgumentException for health
        // below 0 or above the maximum.
        health = value;
        if (value <= 0 && !dead) {
            dead = true;
            StandInServer.print(name + " died");
        }
    }

    @Override
    public void damage(double amount) {
        // Health drops by the full amount with no EntityDamageEvent fired and no armour or game
        // mode taken into account, unlike the server.
        setHealth(Math.max(0, health - amount));
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /** Back to life with full health and air, where the player stands. */
    public void respawn() {
        dead = false;
        health = 20;
        air = 300;
    }

    @Override
    public int getRemainingAir() {
        return air;
    }

    @Override
    public void setRemainingAir(int ticks) {
        air = ticks;
    }

    @Override
    public int getMaximumAir() {
        return 300;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Each effect replaces the one of its type outright and true is always returned, unlike
        // the server, which keeps a stronger existing effect over a weaker new one.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** Counts the potion effects down by one tick; expired ones are removed. */
    void tick() {
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() <= 1) {
                effects.remove(e.getType());
            } else {
                // The counted-down effect is rebuilt with ambient, particles and icon all true,
                // whatever the original had, unlike the server, which keeps an effect's flags as
                // it ticks.
                effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), true, true, true));
            }
        }
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    /** Opening over another view closes that first. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        // No InventoryOpenEvent is fired, so no listener can cancel the opening, unlike Bukkit.
        openView = new InventoryView(inv, inventory, this);
        StandInServer.print(name + " opened \"" + inv.getTitle() + "\" (" + inv.getSize() + " slots)");
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            InventoryView closing = openView;
            server.call(new InventoryCloseEvent(closing));
            openView = null;
            StandInServer.print(name + " closed \"" + closing.getTitle() + "\"");
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    /**
     * Empty here, while the server resends the inventory contents to the client.
     */
    @Override
    public void updateInventory() {
    }
}
