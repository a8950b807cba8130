/*
 * Checks what happens to players in space: death without a valid suit or in mixed suits, oxygen
 * use at intervals, air drain and damage once oxygen runs out, gravity effects from regions and
 * worlds, the suit-state rules and the out-of-oxygen punishments. Most tests first change YAML
 * through edit, which reloads every config, then give items by console command and run ticks. suit
 * and wear move armour between slots 0-3 and the armour slots, state asks SpaceManager directly,
 * and printed captures what the server prints while ticking.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rendazo.ultraspace.SpaceManager.SuitState.INVALID_MIXING;
import static rendazo.ultraspace.SpaceManager.SuitState.NO_SUIT;
import static rendazo.ultraspace.SpaceManager.SuitState.VALID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import standin.StandInPlayer;

class SpaceSurvivalTest extends PluginTest {

    /** A second suit, put before "basic" in armors.yml. */
    static final String OTHER = "suits:\n  other:\n    allowed_worlds: [space]\n    parts:\n"
            + "      helmet: {item: IRON_HELMET}\n      chestplate: {item: IRON_CHESTPLATE}\n"
            + "      leggings: {item: IRON_LEGGINGS}\n      boots: {item: IRON_BOOTS}\n";

    /** Gives a suit and takes its parts (helmet to boots) back out of slots 0-3. */
    ItemStack[] suit(StandInPlayer player, String id) {
        // The given parts land in slots 0-3 only when those are empty; clearing them lets a second
        // call, as for Bob, fill the same slots again.
        console("ultraspace give suit " + player.getName() + " " + id);
        ItemStack[] parts = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            parts[i] = player.getInventory().getItem(i);
            player.getInventory().setItem(i, null);
        }
        return parts;
    }

    static void wear(StandInPlayer player, ItemStack... armor) {
        for (int i = 0; i < 4; i++) {
            // Slot 39 is the helmet and 36 the boots, so armor[0] goes on the head; a null entry
            // empties that armour slot.
            player.getInventory().setItem(39 - i, armor[i]);
        }
    }

    SpaceManager.SuitState state(StandInPlayer player, String world, ItemStack... armor) {
        wear(player, armor);
        return plugin.getSpaceManager().getSuitStateForLocation(player, world, List.of());
    }

    /** Runs ticks and returns what the server printed meanwhile. */
    String printed(int ticks) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer. The finally block restores the real stream
        // even if a tick throws, so later output is not lost.
        System.setOut(new PrintStream(buffer, true));
        try {
            server.tick(ticks);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    ProtectedCuboidRegion region(String world, String id, int x) {
        // Spans x to x+10, y 0 to 100 and z 0 to 10, which holds the y 64, z 5 points made by at.
        ProtectedCuboidRegion r = new ProtectedCuboidRegion(id, BlockVector3.at(x, 0, 0), BlockVector3.at(x + 10, 100, 10));
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(server.getWorld(world))).addRegion(r);
        return r;
    }

    Location at(String world, int x) {
        return new Location(server.getWorld(world), x + 0.5, 64, 5);
    }

    static String last(StandInPlayer player) {
        return player.messages.get(player.messages.size() - 1);
    }

    @Test
    void spaceKillsPlayersWithoutAValidSuit() throws IOException {
        // OTHER itself begins with "suits:\n", so the other suit is inserted ahead of basic.
        edit("armors.yml", "suits:\n", OTHER);
        // String.replace turns every "enabled: false" in config.yml into true.
        edit("config.yml", "enabled: false", "enabled: true");
        StandInPlayer steve = join("Steve", "space"), alex = join("Alex", "space"), bob = join("Bob", "space");
        wearSuit(alex);
        ItemStack[] mixed = suit(bob, "basic");
        mixed[0] = suit(bob, "other")[0];
        wear(bob, mixed);

        String log = printed(20);
        assertTrue(steve.isDead());
        assertEquals("§cYou died because you removed your space suit!", last(steve));
        assertTrue(bob.isDead());
        assertEquals("§cYou died because wearing mixed space suits is disabled or incompatible!", last(bob));
        assertFalse(alex.isDead());
        int sound = log.indexOf("[sound] ENTITY_GENERIC_EXPLODE"), particle = log.indexOf("[particle] 5 x EXPLOSION_LARGE");
        // Requiring sound >= 0 and sound < particle < the death line checks that all three were
        // printed, in that order, since a missing one gives -1.
        assertTrue(sound >= 0 && sound < particle && particle < log.indexOf("Steve died"), log);
    }

    @Test
    void oxygenItemIsUsedEveryIntervalWhileAirStaysUp() {
        StandInPlayer steve = join("Steve", "space");
        wearSuit(steve);
        ItemStack tank = tankWithOxygen(steve, 3);
        // 99 ticks use none of the 3 items; the 100th, below, uses one and sends the action-bar
        // text and the sound.
        server.tick(99);
        assertEquals(3, plugin.getTankManager().getTotalOxygen(tank));
        assertTrue(steve.actionBar.isEmpty());

        String log = printed(1);
        assertEquals(2, plugin.getTankManager().getTotalOxygen(tank));
        assertEquals(List.of("§f§aOxygen consumed. Bubbles restored."), steve.actionBar);
        assertTrue(log.contains("[sound to Steve] BLOCK_BUBBLE_COLUMN_BUBBLE_POP"), log);
        assertEquals(299, steve.getRemainingAir());
    }

    @Test
    void withoutOxygenAirDrainsThenHurtsUntilSpaceIsLeft() {
        StandInPlayer steve = join("Steve", "space");
        wearSuit(steve);
        server.tick(40);
        // Air starts at 300 and is 280 after 40 ticks without oxygen, with the low-oxygen warning
        // shown and blindness applied.
        assertEquals(280, steve.getRemainingAir());
        assertEquals("§f§cWARNING: Oxygen is running low!", steve.actionBar.get(0));
        assertTrue(steve.hasPotionEffect(PotionEffectType.BLINDNESS));

        server.tick(300);
        // After 300 more ticks air is at -20 and health has fallen from 20 to 18; 20 further ticks
        // take two more.
        assertEquals(-20, steve.getRemainingAir());
        assertEquals(18, steve.getHealth());
        server.tick(20);
        assertEquals(16, steve.getHealth());

        steve.teleport(at("world", 0));
        server.tick(21);
        // Back in the ordinary world, air is at 300 again within 21 ticks while health stays at
        // 16.
        assertEquals(300, steve.getRemainingAir());
        assertEquals(16, steve.getHealth());
    }

    @Test
    void gravityComesFromRegionThenWorldAndGoesOutsideSpace() throws IOException {
        edit("gravities.yml", "regions_gravities: {}", "regions_gravities:\n  base:\n    jump_boost: 4\n    slow_falling: 0\n");
        region("space", "base", 0);
        // calm covers x 20 to 30 and denies the gravity flag.
        region("space", "calm", 20).setFlag(WGUtils.SPACE_GRAVITY, StateFlag.State.DENY);
        StandInPlayer steve = join("Steve", "space"), alex = join("Alex", "space");
        wearSuit(steve);
        wearSuit(alex);
        // At x 50 Alex is in neither region, so his effects do not come from a region.
        alex.teleport(at("space", 50));
        server.tick(20);
        // A configured jump_boost of 4 shows up as amplifier 3, and slow_falling 0 gives no effect
        // at all.
        assertEquals(3, steve.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        assertEquals(1, alex.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        assertEquals(0, alex.getPotionEffect(PotionEffectType.SLOW_FALLING).getAmplifier());

        // Steve moves into calm and Alex leaves space, and both lose both effects.
        steve.teleport(at("space", 25));
        alex.teleport(at("world", 0));
        server.tick(20);
        for (StandInPlayer p : List.of(steve, alex)) {
            assertFalse(p.hasPotionEffect(PotionEffectType.JUMP_BOOST), p.getName());
            assertFalse(p.hasPotionEffect(PotionEffectType.SLOW_FALLING), p.getName());
        }
    }

    @Test
    void suitStateRules() throws IOException {
        StandInPlayer steve = join("Steve", "world");
        ItemStack[] b = suit(steve, "basic");
        ItemStack jetpack = give(steve, "jetpack", "basic_jetpack", 0);
        steve.getInventory().setItem(0, null);
        assertEquals(VALID, state(steve, "space", b));
        assertEquals(NO_SUIT, state(steve, "space", b[0], b[1], b[2], null));
        // A jetpack in place of the chestplate counts as valid while allow_jetpack_mixing is true,
        // and as no suit once it is false.
        assertEquals(VALID, state(steve, "space", b[0], jetpack, b[2], b[3]));
        edit("config.yml", "allow_jetpack_mixing: true", "allow_jetpack_mixing: false");
        assertEquals(NO_SUIT, state(steve, "space", b[0], jetpack, b[2], b[3]));

        edit("armors.yml", "suits:\n", OTHER);
        ItemStack[] o = suit(steve, "other");
        // The other helmet with basic parts is INVALID_MIXING until allow_suit_mixing is true. The
        // suit's own allow_mixing: false then makes it invalid again despite the global setting.
        assertEquals(INVALID_MIXING, state(steve, "space", o[0], b[1], b[2], b[3]));
        edit("config.yml", "allow_suit_mixing: false", "allow_suit_mixing: true");
        assertEquals(VALID, state(steve, "space", o[0], b[1], b[2], b[3]));
        edit("armors.yml", "  other:\n", "  other:\n    allow_mixing: false\n");
        assertEquals(INVALID_MIXING, state(steve, "space", o[0], b[1], b[2], b[3]));

        edit("armors.yml", "[space]", "[moon]");
        // With its allowed world changed to moon, the full other suit is valid on moon and not in
        // space.
        assertEquals(VALID, state(steve, "moon", o));
        assertNotEquals(VALID, state(steve, "space", o));
    }

    @Test
    void regionBoundSuitPassesOnlyInItsOwnSpaceRegion() throws IOException {
        // Binds the other suit to the base region instead of a world.
        edit("armors.yml", "suits:\n", OTHER.replace("allowed_worlds: [space]", "allowed_regions: [base]"));
        edit("config.yml", "space_regions: []", "space_regions: [base, yard]");
        region("world", "base", 0);
        region("world", "yard", 20);
        StandInPlayer steve = join("Steve", "world"), alex = join("Alex", "world");
        // Alex stands at x 25 in yard, a space region the suit is not bound to, so he dies while
        // Steve lives.
        alex.teleport(at("world", 25));
        wear(steve, suit(steve, "other"));
        wear(alex, suit(alex, "other"));
        server.tick(20);
        assertFalse(steve.isDead());
        assertTrue(alex.isDead());
    }

    @Test
    void outOfOxygenPunishmentsAndConfiguredEffects() throws IOException {
        // With SLOWNESS,2 configured, the amplifier is 1 and the blindness seen in the air-drain
        // test is absent.
        edit("config.yml", "effects: []", "effects: [\"SLOWNESS,2\"]");
        // The out-of-oxygen punishment changes from DEATH to INSTANT_DEATH here, and later to
        // SPAWN.
        edit("config.yml", "\"DEATH\"", "\"INSTANT_DEATH\"");
        StandInPlayer steve = join("Steve", "space");
        wearSuit(steve);
        server.tick(40);
        assertEquals(1, steve.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertFalse(steve.hasPotionEffect(PotionEffectType.BLINDNESS));
        server.tick(300);
        assertTrue(steve.isDead());
        assertEquals("§cYou ran out of oxygen and suffocated instantly!", last(steve));

        edit("config.yml", "\"INSTANT_DEATH\"", "\"SPAWN\"");
        StandInPlayer alex = join("Alex", "space");
        wearSuit(alex);
        // 340 ticks match Steve's 40 plus 300 before his death.
        String log = printed(340);
        assertEquals("§cYou were teleported to spawn because you ran out of oxygen!", last(alex));
        // SPAWN sends "spawn Alex" as a console command, which this server does not know, and
        // leaves health at 20; air is 299 one tick later.
        assertTrue(log.contains("[console] Unknown command: spawn Alex"), log);
        assertEquals(20, alex.getHealth());
        server.tick(1);
        assertEquals(299, alex.getRemainingAir());
    }
}
