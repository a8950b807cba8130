/*
 * Runs a space-survival loop for online players with two repeating scheduler tasks that share four
 * UUID-keyed maps. A once-per-second task decides, from configured world names and WorldGuard
 * region names, whether each player is in space. For those players it applies gravity potion
 * effects, checks their armor against configured suits, counts seconds toward tank consumption and
 * applies low-oxygen effects and punishments. An every-tick task reads the in-space and has-oxygen
 * results that the slower task caches, and drives a separate air counter that it pushes to the
 * player's air bar. Both tasks run on the main server thread, so the maps are never touched
 * concurrently.
 */
package rendazo.ultraspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpaceManager {

    private final UltraSpacePlugin plugin;
    /**
     * Seconds counted since the player's last successful tank consumption. It rises by one per
     * second-task run while oxygen is present, and is reset to 0 after a consumption or while the
     * player has no oxygen.
     */
    private final Map<UUID, Integer> oxygenTimers = new HashMap<>();
    /**
     * Result of the last per-second oxygen check, read by the per-tick task. It is removed when
     * the player leaves space or is killed for a bad suit, and a missing entry counts as having
     * oxygen.
     */
    private final Map<UUID, Boolean> hasOxygenCache = new HashMap<>();
    
    // Custom artificial air tracking, pushed to the player every tick
    // Drains down to a floor of -20 while the player has no oxygen
    private final Map<UUID, Integer> artificialAir = new HashMap<>();
    /**
     * Set to true only after the per-second task finds the player in a space world or region. The
     * per-tick task treats a player with no entry as outside space.
     */
    private final Map<UUID, Boolean> inSpaceCache = new HashMap<>();

    /**
     * Scheduling starts as soon as the manager is built, so each instance runs its own pair of
     * tasks with its own maps.
     */
    public SpaceManager(UltraSpacePlugin plugin) {
        this.plugin = plugin;
        startTask();
    }

    private void startTask() {
        // Run every 1 tick to ensure smooth bubbles overlay
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("ultraspace.bypass") || player.isDead()) continue;
                UUID uuid = player.getUniqueId();

                // Only apply artificial drain and maintenance if they are in space/hypoxic regions
                if (!inSpaceCache.getOrDefault(uuid, false)) {
                    // On leaving space the bar is refilled to maximum once and the entry is
                    // dropped, so later ticks skip this branch and the bar is not left at a
                    // drained value.
                    if (artificialAir.containsKey(uuid)) {
                        artificialAir.remove(uuid);
                        player.setRemainingAir(player.getMaximumAir());
                    }
                    continue;
                }

                boolean hasOx = hasOxygenCache.getOrDefault(uuid, true); // Default true so they don't suffocate before the first check
                
                // Apply WorldGuard 'oxygen-consume' flag override to stop drain & restore air
                try {
                    // A DENY on the oxygen-consume flag counts the player as supplied, even with
                    // empty tanks. Catching NoClassDefFoundError lets the tick continue when the
                    // WorldGuard classes cannot be loaded.
                    if (WGUtils.getOxygenConsumeFlag(player) == com.sk89q.worldguard.protection.flags.StateFlag.State.DENY) {
                        hasOx = true;
                    }
                } catch (NoClassDefFoundError ignored) {}

                // The first tick in space starts from maximum air. For example, with a maximum of
                // 300 and no oxygen, the value falls one per tick and reaches -20 after 320 ticks,
                // about 16 seconds at 20 ticks per second. Starting from 299 after a supplied
                // period, it takes 319 ticks.
                int currentArtAir = artificialAir.getOrDefault(uuid, player.getMaximumAir());

                if (hasOx) {
                    // Player HAS oxygen, keep their air just below the maximum
                    currentArtAir = player.getMaximumAir() - 1; 
                } else {
                    // Player is out of oxygen. Drain them every tick
                    currentArtAir--;
                    // The floor keeps the value from sinking without limit while the per-second
                    // task keeps applying punishment, and it matches the -20 test there.
                    if (currentArtAir < -20) {
                        currentArtAir = -20; // Death floor point
                    }
                }

                // The value is stored even when it is near full, so the in-space branch above
                // knows to restore the bar after the player leaves space.
                artificialAir.put(uuid, currentArtAir);
                
                // Push this custom drain value to the player client
                if (player.getRemainingAir() != currentArtAir) {
                    // The value is written only when it differs from what the player already has,
                    // which avoids a redundant update on every tick.
                    player.setRemainingAir(currentArtAir);
                }
            }
        }, 1L, 1L);

        // Run every 20 ticks (1 sec) to check space environments, suits, regions, oxygen items
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Both lists are read from config on each run, so changes to the in-memory config take
            // effect within a second.
            List<String> spaceWorlds = plugin.getConfig().getStringList("space_worlds");
            List<String> spaceRegions = plugin.getConfig().getStringList("space_regions");

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("ultraspace.bypass") || player.isDead()) continue;
                UUID uuid = player.getUniqueId();

                boolean inSpaceWorld = spaceWorlds.contains(player.getWorld().getName());
                // An empty region list short-circuits, so no region lookup is made for this test.
                boolean inSpaceRegion = !spaceRegions.isEmpty() && WGUtils.isInAnyRegion(player, spaceRegions);

                // Outside space the consumption counter is kept. A player who returns to space
                // therefore continues counting from the earlier value.
                if (!inSpaceWorld && !inSpaceRegion) {
                    inSpaceCache.put(uuid, false);
                    hasOxygenCache.remove(uuid);
                    
                    // Remove gravity effects when outside space
                    removeGravity(player);
                    continue;
                }

                inSpaceCache.put(uuid, true);
                // The world name is passed only when the world itself is listed. A player who is
                // in space only through a region gets null, so only region gravity entries can
                // apply.
                applyGravity(player, inSpaceWorld ? player.getWorld().getName() : null, spaceRegions);

                // 1. Check Suit
                SuitState suitState = getSuitStateForLocation(player, inSpaceWorld ? player.getWorld().getName() : null, WGUtils.getRegionsPlayerIsIn(player));
                // Any state other than VALID kills the player unless the suit-punish flag is DENY.
                // With DENY the player continues on to the oxygen checks in spite of the bad suit.
                if (suitState != SuitState.VALID) {
                    boolean punish = true;
                    try {
                        if (WGUtils.getSuitPunishFlag(player) == com.sk89q.worldguard.protection.flags.StateFlag.State.DENY) {
                            punish = false;
                        }
                    } catch (NoClassDefFoundError ignored) {}

                    if (punish) {
                        if (suitState == SuitState.INVALID_MIXING) {
                            punishInstant(player, formatMsg("death_suit_mixing_disabled", "&cYou died because wearing mixed space suits is disabled or incompatible!"));
                        } else {
                            punishInstant(player, formatMsg("death_no_suit", "&cYou died because you removed your space suit!"));
                        }
                        // Clearing the maps means that after respawn the player starts with oxygen
                        // assumed, a zero counter and full air.
                        hasOxygenCache.remove(uuid);
                        oxygenTimers.remove(uuid);
                        artificialAir.remove(uuid);
                        continue;
                    }
                }

                // 2. Check Oxygen Tank consumption (every 5 seconds by default)
                int interval = 5; // default
                ItemStack activeTank = getActiveTank(player);
                if (activeTank != null) {
                    String tankId = plugin.getTankManager().getTankId(activeTank);
                    interval = plugin.getTanksConfig().getInt("tanks." + tankId + ".consume_interval_seconds", 5);
                }

                boolean hasOxInventory = hasOxygen(player);

                // Apply WorldGuard 'oxygen-consume' flag override
                boolean consumeOxygenEnabled = true;
                try {
                    if (WGUtils.getOxygenConsumeFlag(player) == com.sk89q.worldguard.protection.flags.StateFlag.State.DENY) {
                        // The DENY override marks the player as supplied but also disables
                        // consumption, so tanks are not drained in such regions.
                        hasOxInventory = true;
                        consumeOxygenEnabled = false;
                    }
                } catch (NoClassDefFoundError ignored) {}

                // The cache is written after the flag override, so the per-tick task sees the same
                // decision.
                hasOxygenCache.put(uuid, hasOxInventory);

                if (hasOxInventory) {
                    int ticks = oxygenTimers.getOrDefault(uuid, 0);
                    ticks++;
                    // Example with an interval of 5: four runs raise the counter to 4, and the
                    // fifth reaches 5 and consumes one item, which resets it to 0. If
                    // consumeOxygen returns false, the counter stays at or above the interval and
                    // a new attempt is made every second.
                    if (ticks >= interval) {
                        if (consumeOxygenEnabled) {
                            if (consumeOxygen(player)) {
                                ticks = 0; // reset
                                // Success consume alert
                                player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, 
                                    new net.md_5.bungee.api.chat.TextComponent(formatMsg("actionbar_oxygen_consumed", "&aOxygen consumed. Bubbles restored.")));

                                // Play consume sound if enabled
                                if (plugin.getConfig().getBoolean("oxygen_settings.sound_on_consume", true)) {
                                    String soundName = plugin.getConfig().getString("oxygen_settings.sound_name", "BLOCK_BUBBLE_COLUMN_BUBBLE_POP");
                                    try {
                                        // An unknown sound name raises IllegalArgumentException,
                                        // which is ignored, so the consumption still counts and
                                        // only the sound is skipped.
                                        org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName.toUpperCase());
                                        float volume = (float) plugin.getConfig().getDouble("oxygen_settings.sound_volume", 1.0);
                                        float pitch = (float) plugin.getConfig().getDouble("oxygen_settings.sound_pitch", 1.0);
                                        player.playSound(player.getLocation(), sound, volume, pitch);
                                    } catch (IllegalArgumentException ignored) {}
                                }
                            }
                        } else {
                            // Oxygen consume denied, so no need to run down the bar or consume
                            ticks = 0;
                        }
                    }
                    oxygenTimers.put(uuid, ticks);
                } else {
                    // Resetting here means that when oxygen returns, a full interval passes before
                    // the first item is taken.
                    oxygenTimers.put(uuid, 0);
                    
                    // LOW OXYGEN / DONT HAVE OXYGEN WARNING
                    // The custom air value drains every tick down to the -20 floor
                    // We check our custom drain value to manage effects & final punishment
                    int currentArtAir = artificialAir.getOrDefault(uuid, 300);
                    // At the floor the punishment repeats every second for as long as the air
                    // stays at -20.
                    if (currentArtAir <= -20) {
                        // Air has reached the floor. Apply the configured punishment
                        handleOxygenDepletedPunishment(player);
                    } else if (currentArtAir > -20 && currentArtAir < player.getMaximumAir()) {
                        player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, 
                            new net.md_5.bungee.api.chat.TextComponent(formatMsg("actionbar_oxygen_low", "&cWARNING: Oxygen is running low!")));
                        
                        // Configurable low oxygen effects
                        if (plugin.getConfig().getBoolean("oxygen_settings.low_oxygen_effects.enabled", true)) {
                            List<String> effects = plugin.getConfig().getStringList("oxygen_settings.low_oxygen_effects.effects");
                            if (effects.isEmpty()) {
                                // With no effects configured, blindness is used. Its 40-tick
                                // duration outlasts the 20-tick repeat, so the effect stays on
                                // without a gap while oxygen is low.
                                player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS, 40, 0, true, false, true));
                            } else {
                                for (String ef : effects) {
                                    // Entries take the form NAME,level with a 1-based level. For
                                    // example, "SLOWNESS,2" gives amplifier 1, and a bare
                                    // "SLOWNESS" gives amplifier 0. Levels of 0 or below are
                                    // raised to amplifier 0. An unknown name is skipped, and an
                                    // unparseable level throws and drops that entry only.
                                    String[] split = ef.split(",");
                                    if (split.length > 0) {
                                        try {
                                            org.bukkit.potion.PotionEffectType type = org.bukkit.potion.PotionEffectType.getByName(split[0].trim().toUpperCase());
                                            if (type != null) {
                                                int amplifier = split.length > 1 ? Integer.parseInt(split[1].trim()) - 1 : 0;
                                                player.addPotionEffect(new org.bukkit.potion.PotionEffect(type, 40, Math.max(0, amplifier), true, false, true));
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, 20L, 20L);
    }

    /**
     * Chooses gravity effects for a player in space. The gravity flag turns them off on DENY, and
     * ALLOW or no flag leaves them on. A region entry wins over a world entry, and among regions
     * the first one returned that has an entry wins, even if its values are 0. Levels are 1-based:
     * jump_boost 2 gives amplifier 1, and 0 removes that effect. Effects last 60 ticks and are
     * refreshed every 20 ticks by the caller.
     */
    private void applyGravity(Player player, String worldName, List<String> configuredSpaceRegions) {
        // Check gravity flag before applying: if denied, skip / remove
        boolean gravityEnabled = true; // Default true
        try {
            com.sk89q.worldguard.protection.flags.StateFlag.State flagState = WGUtils.getGravityFlag(player);
            if (flagState == com.sk89q.worldguard.protection.flags.StateFlag.State.DENY) {
                gravityEnabled = false;
            } else if (flagState == com.sk89q.worldguard.protection.flags.StateFlag.State.ALLOW) {
                gravityEnabled = true;
            }
        } catch (NoClassDefFoundError ignored) {}

        if (!gravityEnabled) {
            removeGravity(player);
            return;
        }

        int jumpLevel = -1;
        int fallingLevel = -1;

        List<String> playerRegions = new java.util.ArrayList<>();
        try {
            playerRegions = WGUtils.getRegionsPlayerIsIn(player);
        } catch (NoClassDefFoundError ignored) {}

        // 1. Regions take priority
        for (String r : playerRegions) {
            if (plugin.getGravitiesConfig().contains("regions_gravities." + r)) {
                jumpLevel = plugin.getGravitiesConfig().getInt("regions_gravities." + r + ".jump_boost", 0);
                fallingLevel = plugin.getGravitiesConfig().getInt("regions_gravities." + r + ".slow_falling", 0);
                break;
            }
        }

        // 2. Worlds take secondary
        if (jumpLevel == -1 && worldName != null && plugin.getGravitiesConfig().contains("worlds_gravities." + worldName)) {
            jumpLevel = plugin.getGravitiesConfig().getInt("worlds_gravities." + worldName + ".jump_boost", 0);
            fallingLevel = plugin.getGravitiesConfig().getInt("worlds_gravities." + worldName + ".slow_falling", 0);
        }

        // Both levels still at -1 means no config entry matched, so any gravity effects are
        // removed.
        if (jumpLevel > -1 || fallingLevel > -1) {
            int jL = Math.max(0, jumpLevel);
            int fL = Math.max(0, fallingLevel);
            
            // The jump effect is looked up first as JUMP_BOOST and then as JUMP, so whichever name
            // is registered is used.
            org.bukkit.potion.PotionEffectType jumpType = org.bukkit.potion.PotionEffectType.getByName("JUMP_BOOST") != null 
                    ? org.bukkit.potion.PotionEffectType.getByName("JUMP_BOOST") 
                    : org.bukkit.potion.PotionEffectType.getByName("JUMP");
            org.bukkit.potion.PotionEffectType sfType = org.bukkit.potion.PotionEffectType.getByName("SLOW_FALLING");

            if (jL > 0 && jumpType != null) {
                player.addPotionEffect(new org.bukkit.potion.PotionEffect(jumpType, 60, jL - 1, true, false, false));
            } else if (jumpType != null && player.hasPotionEffect(jumpType)) {
                player.removePotionEffect(jumpType);
            }

            if (fL > 0 && sfType != null) {
                player.addPotionEffect(new org.bukkit.potion.PotionEffect(sfType, 60, fL - 1, true, false, false));
            } else if (sfType != null && player.hasPotionEffect(sfType)) {
                player.removePotionEffect(sfType);
            }
        } else {
            removeGravity(player);
        }
    }

    /**
     * Removes jump boost and slow falling whatever their source, so effects from ordinary potions
     * are also cleared when this runs.
     */
    private void removeGravity(Player player) {
        org.bukkit.potion.PotionEffectType jumpType = org.bukkit.potion.PotionEffectType.getByName("JUMP_BOOST") != null 
                ? org.bukkit.potion.PotionEffectType.getByName("JUMP_BOOST") 
                : org.bukkit.potion.PotionEffectType.getByName("JUMP");
        org.bukkit.potion.PotionEffectType sfType = org.bukkit.potion.PotionEffectType.getByName("SLOW_FALLING");

        if (jumpType != null && player.hasPotionEffect(jumpType)) {
            player.removePotionEffect(jumpType);
        }
        if (sfType != null && player.hasPotionEffect(sfType)) {
            player.removePotionEffect(sfType);
        }
    }

    /**
     * Chooses the out-of-oxygen punishment from config without regard to case. INSTANT_DEATH and
     * SPAWN are matched by name, and any other value, including the default DEATH, falls through
     * to damage. The first two reset the air counter to maximum, so the player gets a full drain
     * period again before the next punishment.
     */
    private void handleOxygenDepletedPunishment(Player player) {
        String pun = plugin.getConfig().getString("punishment", "DEATH").toUpperCase();
        if (pun.equals("INSTANT_DEATH")) {
            if (player.getHealth() > 0) {
                punishInstant(player, formatMsg("death_no_oxygen", "&cYou ran out of oxygen and suffocated instantly!"));
                artificialAir.put(player.getUniqueId(), player.getMaximumAir());
            }
        } else if (pun.equals("SPAWN")) {
            player.sendMessage(formatMsg("action_spawn", "&cYou were teleported to spawn because you ran out of oxygen!"));
            // The command runs as console and depends on a spawn command being registered. If the
            // teleport takes the player out of space, the next per-second run marks them outside
            // and the tick task restores their bar.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "spawn " + player.getName());
            artificialAir.put(player.getUniqueId(), player.getMaximumAir());
        } else {
            // Default full heart damage every second
            player.damage(2.0);
            // If they die, handle cleanly
            if (player.getHealth() <= 0) {
                artificialAir.remove(player.getUniqueId());
            }
        }
    }

    /**
     * Sends the message, then optionally plays a world sound that nearby players also hear, and
     * spawns particles one block above the feet. Unknown sound or particle names are ignored.
     * Health is then set to 0 whether or not effects are enabled.
     */
    private void punishInstant(Player player, String message) {
        player.sendMessage(message);
        if (plugin.getConfig().getBoolean("death_effects.enabled", false)) {
            String sound = plugin.getConfig().getString("death_effects.sound", "ENTITY_GENERIC_EXPLODE");
            float volume = (float) plugin.getConfig().getDouble("death_effects.volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble("death_effects.pitch", 1.0);
            try {
                player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.valueOf(sound.toUpperCase()), volume, pitch);
            } catch (Exception ignored) {}

            String particleName = plugin.getConfig().getString("death_effects.particle", "EXPLOSION_LARGE");
            int count = plugin.getConfig().getInt("death_effects.particle_count", 5);
            try {
                org.bukkit.Particle particle = org.bukkit.Particle.valueOf(particleName.toUpperCase());
                player.getWorld().spawnParticle(particle, player.getLocation().add(0, 1, 0), count, 0.5, 0.5, 0.5, 0.05);
            } catch (Exception ignored) {}
        }
        player.setHealth(0);
    }

    /**
     * Reads the text from the messages config at the given path, falls back to the default text,
     * and applies color formatting through ItemUtils.
     */
    private String formatMsg(String path, String def) {
        String msg = plugin.getMessagesConfig().getString(path, def);
        return ItemUtils.formatColor(msg);
    }

    /**
     * Returns the tank in the lowest inventory slot, or null if there is none. hasOxygen and
     * consumeOxygen search the same way but may settle on a different tank.
     */
    private ItemStack getActiveTank(Player player) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (plugin.getTankManager().isTank(item)) {
                return item;
            }
        }
        return null;
    }

    public enum SuitState {
        VALID, INVALID_MIXING, NO_SUIT
    }

    /**
     * Returns VALID as soon as any suit permitted here has each of its listed parts filled either
     * by that suit or by an allowed mix. A suit is permitted when the world is listed, any current
     * region is listed, or both lists are empty. Slots are first identified from the items
     * themselves, then marked as JETPACK, then matched in config order against each permitted
     * suit's parts. INVALID_MIXING means some worn but unaccepted part blocked a suit, and NO_SUIT
     * covers everything else, including a missing suits section.
     */
    public SuitState getSuitStateForLocation(Player player, String worldName, List<String> currentRegions) {
        ConfigurationSection suits = plugin.getArmorsConfig().getConfigurationSection("suits");
        if (suits == null) return SuitState.NO_SUIT;

        boolean allowMixing = plugin.getConfig().getBoolean("allow_suit_mixing", false);
        boolean allowJetpackMixing = plugin.getConfig().getBoolean("allow_jetpack_mixing", true);

        // Track assigned parts
        String helmSuitId = null;
        String chestSuitId = null;
        String legsSuitId = null;
        String bootsSuitId = null;

        ItemStack helm = player.getInventory().getHelmet();
        ItemStack chest = player.getInventory().getChestplate();
        ItemStack legs = player.getInventory().getLeggings();
        ItemStack boots = player.getInventory().getBoots();

        // First pass: check exact matches
        helmSuitId = ItemUtils.getSuitIdFromItem(helm);
        chestSuitId = ItemUtils.getSuitIdFromItem(chest);
        legsSuitId = ItemUtils.getSuitIdFromItem(legs);
        bootsSuitId = ItemUtils.getSuitIdFromItem(boots);

        // A jetpack only fills a slot when no suit ID was found on the item, and only when jetpack
        // mixing is allowed.
        if (allowJetpackMixing) {
            if (helmSuitId == null && plugin.getJetpackManager().isJetpack(helm)) helmSuitId = "JETPACK";
            if (chestSuitId == null && plugin.getJetpackManager().isJetpack(chest)) chestSuitId = "JETPACK";
            if (legsSuitId == null && plugin.getJetpackManager().isJetpack(legs)) legsSuitId = "JETPACK";
            if (bootsSuitId == null && plugin.getJetpackManager().isJetpack(boots)) bootsSuitId = "JETPACK";
        }

        // Second pass: check parts configurations for specific matches
        for (String suitId : suits.getKeys(false)) {
            ConfigurationSection suitConfig = suits.getConfigurationSection(suitId);
            if (suitConfig == null) continue;

            // Check location restricts
            List<String> allowedWorlds = suitConfig.getStringList("allowed_worlds");
            List<String> allowedRegions = suitConfig.getStringList("allowed_regions");

            boolean isPermitted = false;
            if (worldName != null && !allowedWorlds.isEmpty() && allowedWorlds.contains(worldName)) {
                isPermitted = true;
            }
            if (!isPermitted && currentRegions != null && !allowedRegions.isEmpty()) {
                for (String r : currentRegions) {
                    if (allowedRegions.contains(r)) {
                        isPermitted = true;
                        break;
                    }
                }
            }
            if (allowedWorlds.isEmpty() && allowedRegions.isEmpty()) {
                isPermitted = true; // Default permit global
            }
            if (!isPermitted) continue;

            // A suit without a parts section, or with none of the four part keys, can never make
            // the result VALID.
            ConfigurationSection parts = suitConfig.getConfigurationSection("parts");
            if (parts == null) continue;

            if (helmSuitId == null && ItemUtils.isMatchArmor(helm, parts.getConfigurationSection("helmet"), suitId, "helmet")) {
                helmSuitId = suitId;
            }
            if (chestSuitId == null && ItemUtils.isMatchArmor(chest, parts.getConfigurationSection("chestplate"), suitId, "chestplate")) {
                chestSuitId = suitId;
            }
            if (legsSuitId == null && ItemUtils.isMatchArmor(legs, parts.getConfigurationSection("leggings"), suitId, "leggings")) {
                legsSuitId = suitId;
            }
            if (bootsSuitId == null && ItemUtils.isMatchArmor(boots, parts.getConfigurationSection("boots"), suitId, "boots")) {
                bootsSuitId = suitId;
            }
        }

        // Validation of mixing
        boolean anyInvalidMixing = false;
        for (String suitId : suits.getKeys(false)) {
            ConfigurationSection suitConfig = suits.getConfigurationSection(suitId);
            if (suitConfig == null) continue;

            // Check location restricts again for this suit
            List<String> allowedWorlds = suitConfig.getStringList("allowed_worlds");
            List<String> allowedRegions = suitConfig.getStringList("allowed_regions");

            boolean isPermitted = false;
            if (worldName != null && !allowedWorlds.isEmpty() && allowedWorlds.contains(worldName)) isPermitted = true;
            if (!isPermitted && currentRegions != null && !allowedRegions.isEmpty()) {
                for (String r : currentRegions) {
                    if (allowedRegions.contains(r)) { isPermitted = true; break; }
                }
            }
            if (allowedWorlds.isEmpty() && allowedRegions.isEmpty()) isPermitted = true;
            if (!isPermitted) continue;

            ConfigurationSection parts = suitConfig.getConfigurationSection("parts");
            if (parts == null) continue;

            boolean reqHelm = parts.contains("helmet");
            boolean reqChest = parts.contains("chestplate");
            boolean reqLegs = parts.contains("leggings");
            boolean reqBoots = parts.contains("boots");

            // A suit is complete if all its required parts are matching THIS specific suit ID.
            // OR if it's mixing, and mixing is allowed.
            // Let's check if the combination forms a CLEAN suit, or a MIXED suit.
            if (!reqHelm && !reqChest && !reqLegs && !reqBoots) continue;

            // A slot counts as a mix when it holds a different ID and either that ID is JETPACK or
            // global mixing is on and neither suit sets allow_mixing to false, which defaults to
            // true. Because && binds tighter than ||, JETPACK alone is enough. Example: suit A
            // needs a helmet and chest, and the player wears an A helmet with a B chest. With
            // mixing off, cMix is false and chestOk fails.
            boolean hMix = reqHelm && helmSuitId != null && !helmSuitId.equals(suitId) && (helmSuitId.equals("JETPACK") || allowMixing && suits.getBoolean(helmSuitId + ".allow_mixing", true) && suits.getBoolean(suitId + ".allow_mixing", true));
            boolean cMix = reqChest && chestSuitId != null && !chestSuitId.equals(suitId) && (chestSuitId.equals("JETPACK") || allowMixing && suits.getBoolean(chestSuitId + ".allow_mixing", true) && suits.getBoolean(suitId + ".allow_mixing", true));
            boolean lMix = reqLegs && legsSuitId != null && !legsSuitId.equals(suitId) && (legsSuitId.equals("JETPACK") || allowMixing && suits.getBoolean(legsSuitId + ".allow_mixing", true) && suits.getBoolean(suitId + ".allow_mixing", true));
            boolean bMix = reqBoots && bootsSuitId != null && !bootsSuitId.equals(suitId) && (bootsSuitId.equals("JETPACK") || allowMixing && suits.getBoolean(bootsSuitId + ".allow_mixing", true) && suits.getBoolean(suitId + ".allow_mixing", true));

            boolean helmOk = !reqHelm || (helmSuitId != null && (helmSuitId.equals(suitId) || hMix));
            boolean chestOk = !reqChest || (chestSuitId != null && (chestSuitId.equals(suitId) || cMix));
            boolean legsOk = !reqLegs || (legsSuitId != null && (legsSuitId.equals(suitId) || lMix));
            boolean bootsOk = !reqBoots || (bootsSuitId != null && (bootsSuitId.equals(suitId) || bMix));

            if (helmOk && chestOk && legsOk && bootsOk) {
                return SuitState.VALID;
            }

            // If at least one part matched something but fails, track if it's a mixing validation break
            if (reqHelm && helmSuitId != null && !helmOk) anyInvalidMixing = true;
            if (reqChest && chestSuitId != null && !chestOk) anyInvalidMixing = true;
            if (reqLegs && legsSuitId != null && !legsOk) anyInvalidMixing = true;
            if (reqBoots && bootsSuitId != null && !bootsOk) anyInvalidMixing = true;
        }

        if (anyInvalidMixing) return SuitState.INVALID_MIXING;
        return SuitState.NO_SUIT;
    }

    /**
     * True when any tank with an accepted_oxygen type holds a stack that matches that type's item
     * and has a positive amount. Tanks without accepted_oxygen are skipped.
     */
    public boolean hasOxygen(Player player) {
        // Iterate over tanks in the player inventory
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (plugin.getTankManager().isTank(item)) {
                String tankId = plugin.getTankManager().getTankId(item);
                String acceptedOxygen = plugin.getTanksConfig().getString("tanks." + tankId + ".accepted_oxygen");
                if (acceptedOxygen == null) continue;
                
                String oxItemStr = plugin.getOxygenConfig().getString("oxygen_types." + acceptedOxygen + ".item");
                // Check contents of tank
                ItemStack[] tankInv = plugin.getTankManager().getTankInventory(item);
                if (tankInv != null) {
                    for (ItemStack content : tankInv) {
                        if (content != null && ItemUtils.isMatch(content, oxItemStr)) {
                            if (content.getAmount() > 0) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes one matching item from the first tank, in slot order, that holds one. A stack that
     * reaches zero is cleared to null. The changed contents are then passed to setTankInventory to
     * store them on the tank item, and true is returned. It returns false when no tank held a
     * match.
     */
    private boolean consumeOxygen(Player player) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (plugin.getTankManager().isTank(item)) {
                String tankId = plugin.getTankManager().getTankId(item);
                String acceptedOxygen = plugin.getTanksConfig().getString("tanks." + tankId + ".accepted_oxygen");
                if (acceptedOxygen == null) continue;

                String oxItemStr = plugin.getOxygenConfig().getString("oxygen_types." + acceptedOxygen + ".item");
                ItemStack[] tankInv = plugin.getTankManager().getTankInventory(item);
                if (tankInv != null) {
                    boolean consumed = false;
                    for (int j = 0; j < tankInv.length; j++) {
                        ItemStack content = tankInv[j];
                        if (content != null && ItemUtils.isMatch(content, oxItemStr)) {
                            // Take 1 oxygen item!
                            content.setAmount(content.getAmount() - 1);
                            if (content.getAmount() <= 0) {
                                tankInv[j] = null;
                            }
                            consumed = true;
                            break;
                        }
                    }
                    if (consumed) {
                        plugin.getTankManager().setTankInventory(item, tankInv);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
