package rendazo.ultraspace;

import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Repeating task that drives jetpack flight for all online players.
 * 
 * Tracks per-player flight, sound, particle and durability counters and applies thrust while a player
 * sneaks with a jetpack equipped.
 */
public class JetpackTask extends BukkitRunnable {

    private final UltraSpacePlugin plugin;
    
    // Ticks since the last fuel consumption per player; -1 means flight is locked out.
    private final Map<UUID, Integer> flightTicks = new HashMap<>();
    
    // Sound interval counters per player.
    private final Map<UUID, Integer> soundTicks = new HashMap<>();
    
    // Particle interval counters per player.
    private final Map<UUID, Integer> particleTicks = new HashMap<>();
    
    // Durability loss interval counters per player.
    private final Map<UUID, Integer> durabilityTicks = new HashMap<>();

    /**
     * Creates the jetpack task.
     * 
     * @param plugin The plugin instance.
     */
    public JetpackTask(UltraSpacePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks every online player for an active jetpack and either processes flight or resets their counters.
     */
    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getGameMode() == GameMode.SPECTATOR || player.isDead()) continue;

            // Flight is only active while sneaking.
            if (player.isSneaking()) {
                ItemStack[] armors = player.getInventory().getArmorContents();
                ItemStack activeJetpack = null;
                
                // Uses the first armor piece that is a jetpack.
                for (int i = 0; i < armors.length; i++) {
                    if (plugin.getJetpackManager().isJetpack(armors[i])) {
                        activeJetpack = armors[i];
                        break;
                    }
                }

                if (activeJetpack != null) {
                    processJetpackFlight(player, activeJetpack, armors);
                } else {
                    // Sneaking without a jetpack: reset flight counters but keep durability progress.
                    flightTicks.remove(player.getUniqueId());
                    soundTicks.remove(player.getUniqueId());
                    particleTicks.remove(player.getUniqueId());
                    // The anticheat bypass is granted during every flight tick and must be revoked
                    // whenever flight stops, or the player would keep it.
                    plugin.getAnticheatManager().removeBypass(player);
                }
            } else {
                // Not sneaking: reset all counters.
                flightTicks.remove(player.getUniqueId());
                soundTicks.remove(player.getUniqueId());
                particleTicks.remove(player.getUniqueId());
                // Durability progress is cleared only when sneaking stops, so swapping jetpacks
                // mid-sneak carries the counter over.
                durabilityTicks.remove(player.getUniqueId());
                plugin.getAnticheatManager().removeBypass(player);
            }
        }
    }

    /**
     * Applies one tick of jetpack flight: world/region checks, fuel consumption, thrust, durability loss,
     * particles and sound.
     * 
     * @param player  The flying player.
     * @param jetpack The equipped jetpack item.
     * @param armors  The player's armor contents, written back after the jetpack changes.
     */
    private void processJetpackFlight(Player player, ItemStack jetpack, ItemStack[] armors) {
        // Ultra jetpacks skip fuel, config and region handling.
        if (plugin.getJetpackManager().isUltraJetpack(jetpack)) {
            // Ultra jetpacks never touch the counters, so a player switching from one leaves no
            // stale state.
            plugin.getAnticheatManager().addBypass(player);
            player.setFallDistance(0);
            return;
        }

        String jetpackId = plugin.getJetpackManager().getJetpackId(jetpack);
        if (jetpackId == null) return; 

        ConfigurationSection config = plugin.getJetpacksConfig().getConfigurationSection("jetpacks." + jetpackId);
        if (config == null) return;

        int consumeInterval = config.getInt("consume_interval_ticks", 5);
        double thrustUp = config.getDouble("thrust_up", 0.6);
        double thrustForward = config.getDouble("thrust_forward", 0.5);

        // A jetpack kept at its broken state cannot fly.
        if (config.getBoolean("durability.enabled", false) && jetpack.getItemMeta() instanceof Damageable damageable) {
            // A max damage set on the item meta takes precedence over the material's vanilla
            // durability.
            int maxDur = damageable.hasMaxDamage() ? damageable.getMaxDamage() : jetpack.getType().getMaxDurability();
            if (maxDur > 0 && config.getBoolean("durability.stay_broken", false)) {
                // A maxDur of 0 means the item has no durability, so this check only runs when a
                // maximum exists; damage at maxDur - 1 is the clamp value set by the durability
                // step below.
                if (damageable.getDamage() >= maxDur - 1) {
                    // Sent once per press, like the world lockout, which also ends the bypass.
                    if (flightTicks.getOrDefault(player.getUniqueId(), 0) != -1)
                        player.sendMessage(ItemUtils.formatColor(plugin.getMessagesConfig().getString("jetpack_broken", "&cYour jetpack is broken and needs repair!")));
                    flightTicks.put(player.getUniqueId(), -1);
                    plugin.getAnticheatManager().removeBypass(player);
                    return;
                }
            }
        }

        UUID uuid = player.getUniqueId();
        int currentTicks = flightTicks.getOrDefault(uuid, 0);

        // World and region are checked only on the first tick of a flight; afterwards only the
        // region is rechecked, and a player who flies out of a space world keeps flying.
        if (currentTicks == 0) {
            // Start of flight: check world and region before any fuel is used.
            if (!plugin.getConfig().getStringList("space_worlds").contains(player.getWorld().getName())) {
                String msg = plugin.getMessagesConfig().getString("jetpack_disabled_world", "&cYou cannot use jetpacks in this world!");
                player.sendMessage(ItemUtils.formatColor(msg));
                // The lockout keeps the message from repeating every tick while the player keeps
                // sneaking.
                flightTicks.put(uuid, -1); // Applies a lockout state.
                return;
            }

            if (WGUtils.getJetpackFlightFlag(player) == StateFlag.State.DENY) {
                String msg = plugin.getMessagesConfig().getString("jetpack_disabled_region", "&cJetpack flight is disabled in this region!");
                player.sendMessage(ItemUtils.formatColor(msg));
                flightTicks.put(uuid, -1); // Applies a lockout state.
                return;
            }
        } else if (currentTicks > 0) {
            // During flight: stop when entering a region that denies jetpack flight.
            if (WGUtils.getJetpackFlightFlag(player) == StateFlag.State.DENY) {
                // No message is sent here, unlike the start-of-flight denial.
                flightTicks.put(uuid, -1);
                plugin.getAnticheatManager().removeBypass(player);
                return;
            }
        }

        // Consumes fuel once every consumeInterval ticks; in between only checks that fuel remains.
        if (currentTicks != 0 && currentTicks < consumeInterval) {
            // A locked-out player (-1) still sneaking stays locked here every tick; only releasing
            // sneak or removing the jetpack clears the entry and allows a fresh start check.
            if (currentTicks == -1) return;

            if (!plugin.getJetpackManager().hasFuelInJetpack(jetpack)) {
                flightTicks.put(uuid, -1);
                plugin.getAnticheatManager().removeBypass(player);
                return;
            }
            flightTicks.put(uuid, currentTicks + 1);
        } else {
            if (!plugin.getJetpackManager().consumeFuel(jetpack)) {
                flightTicks.put(uuid, -1);
                plugin.getAnticheatManager().removeBypass(player);
                return;
            }
            
            // Writes the updated jetpack back to the player's armor.
            player.getInventory().setArmorContents(armors);

            flightTicks.put(uuid, 1);
        }

        // Looking straight up or down leaves a zero horizontal vector, and normalizing it yields
        // NaN components, which the next line replaces with no forward thrust.
        Vector dir = player.getLocation().getDirection().setY(0).normalize();
        if (Double.isNaN(dir.getX()) || Double.isNaN(dir.getZ())) dir = new Vector(0, 0, 0);

        Vector velocity = player.getVelocity();
        velocity.setX(dir.getX() * thrustForward);
        velocity.setZ(dir.getZ() * thrustForward);

        // Adds upward thrust, capped at thrustUp.
        velocity.setY(Math.min(velocity.getY() + thrustUp, thrustUp));

        player.setVelocity(velocity);
        player.setFallDistance(0);

        // Applies durability loss every durInterval ticks.
        if (config.getBoolean("durability.enabled", false)) {
            int durInterval = config.getInt("durability.interval_ticks", 20);
            // Defaulting the counter to durInterval makes the first tick of a flight apply loss
            // immediately; the counter then restarts at 1.
            int curDurTicks = durabilityTicks.getOrDefault(uuid, durInterval);

            if (curDurTicks >= durInterval) {
                int loss = config.getInt("durability.loss_amount", 1);

                if (jetpack.getItemMeta() instanceof Damageable damageable) {
                    int currentDamage = damageable.getDamage();
                    int maxDur = damageable.hasMaxDamage() ? damageable.getMaxDamage() : jetpack.getType().getMaxDurability();
                    boolean stayBroken = config.getBoolean("durability.stay_broken", false);

                    int newDamage = currentDamage + loss;
                    // With stay_broken the damage stops one short of maxDur, so the item is never
                    // destroyed and the broken check before flight blocks further use. Without it,
                    // damage may pass maxDur.
                    if (stayBroken && newDamage >= maxDur - 1) {
                        newDamage = maxDur - 1;
                    }

                    damageable.setDamage(newDamage);
                    jetpack.setItemMeta(damageable);

                    player.getInventory().setArmorContents(armors);
                }

                durabilityTicks.put(uuid, 1);
            } else {
                durabilityTicks.put(uuid, curDurTicks + 1);
            }
        }

        plugin.getAnticheatManager().addBypass(player);

        // Spawns the configured particles behind the player.
        int particleInterval = config.getInt("particles_interval_ticks", 1);
        // Defaulting to the interval spawns particles on the first flight tick; the same pattern
        // applies to the sound counter.
        int curParticleTick = particleTicks.getOrDefault(uuid, particleInterval);

        if (curParticleTick >= particleInterval) {
            List<String> particles = config.getStringList("particles");
            for (String pStr : particles) {
                try {
                    String[] split = pStr.split(",");
                    Particle type = Particle.valueOf(split[0].trim().toUpperCase());
                    int count = split.length > 1 ? Integer.parseInt(split[1].trim()) : 1;
                    // The look direction is scaled before flattening, so looking steeply up or
                    // down puts the particles almost directly at the player.
                    Vector behind = player.getLocation().getDirection().multiply(-0.5).setY(0);

                    // Particles spawn one block above the feet, roughly at body height.
                    player.getWorld().spawnParticle(type, player.getLocation().add(behind).add(0, 1.0, 0), count, 0.2, 0.2, 0.2, 0.02);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error spawning particle in jetpack: " + pStr + " - " + e.getMessage());
                }
            }
            particleTicks.put(uuid, 1);
        } else {
            particleTicks.put(uuid, curParticleTick + 1);
        }

        // Plays the configured jetpack sound at the player's location.
        if (config.getBoolean("sound.enabled", false)) {
            int soundInterval = config.getInt("sound.interval_ticks", 10);
            int curSoundTick = soundTicks.getOrDefault(uuid, soundInterval);

            if (curSoundTick >= soundInterval) {
                try {
                    Sound soundType = Sound.valueOf(config.getString("sound.name", "ENTITY_GHAST_SHOOT").toUpperCase());
                    float vol = (float) config.getDouble("sound.volume", 0.3);
                    float pitch = (float) config.getDouble("sound.pitch", 0.5);

                    player.getWorld().playSound(player.getLocation(), soundType, vol, pitch);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error playing sound in jetpack: " + config.getString("sound.name") + " - " + e.getMessage());
                }

                soundTicks.put(uuid, 1);
            } else {
                soundTicks.put(uuid, curSoundTick + 1);
            }
        }
    }
}
