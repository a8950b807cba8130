/*
 * Checks the WorldGuard flags the plug-in registers and how denying them in a region changes its
 * effects. beforeLoad registers a "space-gravity" flag before the plug-in loads, so one of its
 * flag names is already taken. region builds 11x11 cuboids in "world", and joinAt puts a player on
 * a block centre inside or outside them.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import standin.StandInPlayer;

class RegionTest extends PluginTest {

    /**
     * Kept as a field so the flag test can use assertSame to show the plug-in adopted this very
     * instance rather than its own.
     */
    final StateFlag taken = new StateFlag("space-gravity", true);

    @Override
    void beforeLoad() {
        WorldGuard.getInstance().getFlagRegistry().register(taken);
    }

    /** Adds an 11x11 region around x,z in "world", with the flag denied. */
    void region(String id, int x, int z, StateFlag denied) {
        // The corners x-5..x+5 and z-5..z+5 are inclusive, giving 11 blocks each way. For example,
        // shelter at 100 covers x 95 to 105, so a player at x 50 is in neither it nor base (x -5
        // to 5).
        ProtectedCuboidRegion r = new ProtectedCuboidRegion(id, BlockVector3.at(x - 5, 0, z - 5), BlockVector3.at(x + 5, 255, z + 5));
        if (denied != null) {
            r.setFlag(denied, StateFlag.State.DENY);
        }
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(server.getWorld("world"))).addRegion(r);
    }

    StandInPlayer joinAt(String name, int x, int z) {
        StandInPlayer p = join(name, "world");
        p.teleport(new Location(server.getWorld("world"), x + 0.5, 64, z + 0.5));
        return p;
    }

    @Test
    void flagsRegisteredAtLoadTakingTakenNames() {
        for (String name : new String[] {"space-oxygen-consume", "space-suit-punish", "space-gravity", "space-jetpack-flight"}) {
            StateFlag flag = (StateFlag) WorldGuard.getInstance().getFlagRegistry().get(name);
            assertEquals(StateFlag.State.ALLOW, flag.getDefault(), name);
        }
        assertSame(taken, WGUtils.SPACE_GRAVITY);
        assertSame(WorldGuard.getInstance().getFlagRegistry().get("space-jetpack-flight"), WGUtils.SPACE_JETPACK_FLIGHT);
    }

    @Test
    void spaceRegionPunishesUnsuitedUnlessSuitPunishDenied() throws Exception {
        edit("config.yml", "space_regions: []", "space_regions: [base, shelter]");
        region("base", 0, 0, null);
        region("shelter", 100, 0, WGUtils.SPACE_SUIT_PUNISH);
        StandInPlayer steve = joinAt("Steve", 50, 0);
        StandInPlayer alex = joinAt("Alex", 100, 0);
        // Steve is outside both space regions, so after 25 ticks he is still alive and has no
        // messages.
        server.tick(25);
        assertFalse(steve.isDead());
        assertTrue(steve.messages.isEmpty());

        steve.teleport(new Location(server.getWorld("world"), 0.5, 64, 0.5));
        server.tick(25);
        assertTrue(steve.isDead());
        assertEquals(plugin.getMessagesConfig().getString("death_no_suit").replace('&', '§'), steve.messages.get(0));
        // Alex also stands unsuited, inside the shelter, yet survives because that region denies
        // the suit-punish flag.
        assertFalse(alex.isDead());
        assertTrue(alex.messages.isEmpty());
    }

    @Test
    void oxygenConsumeDenyKeepsAirAndOxygen() throws Exception {
        edit("config.yml", "space_regions: []", "space_regions: [station]");
        region("station", 0, 0, WGUtils.SPACE_OXYGEN_CONSUME);
        StandInPlayer empty = joinAt("Empty", 0, 0);
        wearSuit(empty);
        tankWithOxygen(empty, 0);
        StandInPlayer full = joinAt("Full", 0, 0);
        wearSuit(full);
        var tank = tankWithOxygen(full, 2);
        // Runs 130 ticks, past the 100 after which SpaceSurvivalTest sees one tank item used.
        server.tick(5 * 20 + 30);
        assertFalse(empty.isDead());
        // Air is only one below the maximum and the tank keeps its 2 items, so the denied flag
        // stops both air drain and oxygen use.
        assertEquals(empty.getMaximumAir() - 1, empty.getRemainingAir());
        assertEquals(2, plugin.getTankManager().getTotalOxygen(tank));
    }
}
