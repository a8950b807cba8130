/*
 * Optional WorldGuard support: four custom state flags are registered once and then queried at a
 * player's location, and region ids can be listed or matched against a given list. The methods
 * that call WorldGuard directly catch NoClassDefFoundError as well as Exception. When a WorldGuard
 * call fails, the flag getters answer ALLOW and the region methods return null, an empty list or
 * false. The static flag fields stay null until registration succeeds, and the getters treat a
 * null flag as ALLOW.
 */
package rendazo.ultraspace;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WGUtils {

    /**
     * Null until registerFlags sets it; shared by the matching getter below.
     */
    public static StateFlag SPACE_OXYGEN_CONSUME;
    public static StateFlag SPACE_SUIT_PUNISH;
    public static StateFlag SPACE_GRAVITY;
    public static StateFlag SPACE_JETPACK_FLIGHT;

    public static void registerFlags() {
        try {
            // The registry lookup sits inside the outer try, so if it fails, all four fields stay
            // null.
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();

            // 1. Consumo de oxígeno
            try {
                // The default of true makes the flag read as ALLOW wherever no region sets it.
                StateFlag oxygenFlag = new StateFlag("space-oxygen-consume", true);
                registry.register(oxygenFlag);
                SPACE_OXYGEN_CONSUME = oxygenFlag;
            } catch (FlagConflictException e) {
                Flag<?> existing = registry.get("space-oxygen-consume");
                if (existing instanceof StateFlag) {
                    SPACE_OXYGEN_CONSUME = (StateFlag) existing;
                }
            }

            // 2. Castigo de traje
            try {
                StateFlag suitFlag = new StateFlag("space-suit-punish", true);
                registry.register(suitFlag);
                SPACE_SUIT_PUNISH = suitFlag;
            } catch (FlagConflictException e) {
                Flag<?> existing = registry.get("space-suit-punish");
                if (existing instanceof StateFlag) {
                    SPACE_SUIT_PUNISH = (StateFlag) existing;
                }
            }
            
            // 3. Gravedad
            try {
                StateFlag gravityFlag = new StateFlag("space-gravity", true);
                registry.register(gravityFlag);
                SPACE_GRAVITY = gravityFlag;
            } catch (FlagConflictException e) {
                Flag<?> existing = registry.get("space-gravity");
                if (existing instanceof StateFlag) {
                    SPACE_GRAVITY = (StateFlag) existing;
                }
            }

            // 4. Vuelo de Jetpack
            try {
                StateFlag jetpackFlag = new StateFlag("space-jetpack-flight", true);
                registry.register(jetpackFlag);
                SPACE_JETPACK_FLIGHT = jetpackFlag;
            } catch (FlagConflictException e) {
                Flag<?> existing = registry.get("space-jetpack-flight");
                if (existing instanceof StateFlag) {
                    SPACE_JETPACK_FLIGHT = (StateFlag) existing;
                }
            }

        } catch (NoClassDefFoundError | Exception e) {
            // WorldGuard no está instalado, por lo que los flags no se registran (nosotros evaluaremos 'true' por defecto)
        }
    }

    /**
     * Returns null for a missing location or world, or when the WorldGuard query fails; the
     * methods in this class treat null as having no region data.
     */
    public static ApplicableRegionSet getApplicableRegions(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            // A RegionQuery is created on each call and asked for the regions covering the
            // location.
            RegionQuery query = container.createQuery();
            return query.getApplicableRegions(BukkitAdapter.adapt(loc));
        } catch (NoClassDefFoundError | Exception e) {
            return null; // WorldGuard no encontrado o error
        }
    }

    public static StateFlag.State getOxygenConsumeFlag(Player player) {
        ApplicableRegionSet set = getApplicableRegions(player.getLocation());
        if (set != null && SPACE_OXYGEN_CONSUME != null) {
            // A null associable is passed, so the player's membership in the regions is not
            // considered.
            return set.queryState(null, SPACE_OXYGEN_CONSUME);
        }
        // With no region data or no registered flag, the answer is ALLOW, the same as the flag's
        // default.
        return StateFlag.State.ALLOW;
    }

    public static StateFlag.State getSuitPunishFlag(Player player) {
        ApplicableRegionSet set = getApplicableRegions(player.getLocation());
        if (set != null && SPACE_SUIT_PUNISH != null) {
            return set.queryState(null, SPACE_SUIT_PUNISH);
        }
        return StateFlag.State.ALLOW;
    }

    public static StateFlag.State getGravityFlag(Player player) {
        ApplicableRegionSet set = getApplicableRegions(player.getLocation());
        if (set != null && SPACE_GRAVITY != null) {
            return set.queryState(null, SPACE_GRAVITY);
        }
        return StateFlag.State.ALLOW;
    }

    public static StateFlag.State getJetpackFlightFlag(Player player) {
        ApplicableRegionSet set = getApplicableRegions(player.getLocation());
        if (set != null && SPACE_JETPACK_FLIGHT != null) {
            return set.queryState(null, SPACE_JETPACK_FLIGHT);
        }
        return StateFlag.State.ALLOW;
    }

    /**
     * Ids are lower-cased. The list is empty when no region applies or the query fails.
     */
    public static List<String> getRegionsPlayerIsIn(Player player) {
        List<String> regions = new ArrayList<>();
        ApplicableRegionSet set = getApplicableRegions(player.getLocation());
        if (set != null) {
            for (ProtectedRegion r : set) {
                regions.add(r.getId().toLowerCase());
            }
        }
        return regions;
    }

    /**
     * Membership is tested against the region manager of the location's world. Entries in regions
     * must be lower-case, because each region id is lower-cased and List.contains is
     * case-sensitive: a list holding "Base" never matches a region named base.
     */
    public static boolean isInAnyRegion(Location loc, List<String> regions) {
        if (regions == null || regions.isEmpty() || loc == null || loc.getWorld() == null) return false;
        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionManager regionManager = container.get(BukkitAdapter.adapt(loc.getWorld()));
            if (regionManager == null) return false;

            // Regions are looked up at the block that contains the location.
            BlockVector3 loc3 = BukkitAdapter.asBlockVector(loc);
            ApplicableRegionSet set = regionManager.getApplicableRegions(loc3);

            for (ProtectedRegion r : set) {
                if (regions.contains(r.getId().toLowerCase())) {
                    return true;
                }
            }
            return false;
        } catch (NoClassDefFoundError | Exception e) {
            return false; // WorldGuard missing or other errors
        }
    }

    /**
     * Overload that uses the player's current location.
     */
    public static boolean isInAnyRegion(Player player, List<String> regions) {
        return isInAnyRegion(player.getLocation(), regions);
    }
}
