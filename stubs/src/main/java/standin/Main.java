// Stand-in server's start: loads one plug-in jar, enables it, ticks 20 times a second and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.java.JavaPlugin;

import com.nexomc.nexo.api.NexoItems;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import dev.lone.itemsadder.api.CustomStack;

/**
 * Usage: java -jar standin-server.jar PLUGIN_JAR PLUGINS_FOLDER [OTHER_PLUGIN ...], where each OTHER_PLUGIN
 * (WorldGuard, ItemsAdder, Nexo, Vulcan) is marked enabled before the plug-in loads.
 */
public final class Main {
    private static final String HELP = "Console lines: any command; join NAME [WORLD]; op NAME; as NAME LINE; "
            + "tp NAME WORLD [X Y Z]; portal NAME WORLD; sneak NAME true|false; hold NAME SLOT; "
            + "use NAME right|left [off] [block MATERIAL]; cursor NAME SLOT|none; "
            + "click NAME RAWSLOT SLOTTYPE CLICK ACTION [HOTBAR]; put NAME SLOT; move NAME FROM TO; close NAME; inv NAME; status NAME; "
            + "respawn NAME; region WORLD ID X1 Y1 Z1 X2 Y2 Z2 [FLAG=allow|deny ...]; "
            + "item itemsadder|nexo ID MATERIAL; place NAME; drop NAME SLOT; pickup NAME; entity NAME; "
            + "perm NAME PERMISSION true|false; itemdamage NAME SLOT N; fall NAME N; drag NAME RAWSLOT [RAWSLOT ...]; "
            + "tab NAME LINE; stop";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        for (int i = 2; i < args.length; i++) {
            server.addEnabledPlugin(args[i]);
        }
        JavaPlugin plugin = server.loadPlugin(new File(args[0]), new File(args.length > 1 ? args[1] : "plugins"));
        server.enablePlugin(plugin);
        StandInServer.print(HELP);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line; (line = lines.poll()) != null;) {
                if (line.trim().equals("stop")) {
                    server.disablePlugin(plugin);
                    server.getOnlinePlayers().forEach(p -> handle(server, plugin, new String[] {"inv", p.getName()}, ""));
                    System.exit(0);
                }
                try {
                    handle(server, plugin, line.trim().split("\\s+"), line.stripLeading());
                } catch (RuntimeException e) {
                    StandInServer.print("Bad line '" + line + "': " + e);
                }
            }
            server.tick();
            TimeUnit.MILLISECONDS.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private static void handle(StandInServer server, JavaPlugin plugin, String[] a, String line) {
        StandInPlayer p = a.length > 1 ? server.getPlayer(a[1]) : null;
        switch (a[0]) {
            case "" -> { }
            case "join" -> server.join(a[1], a.length > 2 ? a[2] : "world");
            case "op" -> server.op(a[1]);
            case "as" -> p.chat(line.split("\\s+", 3)[2]);
            case "tp", "portal" -> {
                Location to = new Location(server.getWorld(a[2]), a.length > 5 ? Double.parseDouble(a[3]) : 0.5,
                        a.length > 5 ? Double.parseDouble(a[4]) : 64, a.length > 5 ? Double.parseDouble(a[5]) : 0.5);
                if (a[0].equals("tp")) {
                    p.teleport(to);
                } else {
                    p.portal(to);
                }
            }
            case "sneak" -> p.setSneaking(Boolean.parseBoolean(a[2]));
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "entity" -> { // the client sends the item use right after the entity click
                // The clicked entity is null in both events; on the real server they always name
                // the entity that was clicked.
                server.call(new PlayerInteractEntityEvent(p, null, EquipmentSlot.HAND));
                server.call(new PlayerInteractAtEntityEvent(p, null, EquipmentSlot.HAND));
                StandInServer.print("entity clicked");
                handle(server, plugin, new String[] {"use", a[1], "right"}, "use " + a[1] + " right");
            }
            case "use" -> {
                boolean off = line.contains(" off");
                int b = java.util.Arrays.asList(a).indexOf("block");
                Block block = b > 0 ? new Block(Material.valueOf(a[b + 1])) : null;
                Action action = Action.valueOf((a[2].equals("right") ? "RIGHT" : "LEFT") + "_CLICK_" + (block == null ? "AIR" : "BLOCK"));
                ItemStack item = off ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
                PlayerInteractEvent e = server.call(new PlayerInteractEvent(p, action, item.getType().isAir() ? null : item,
                        block, off ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                StandInServer.print("interact " + (e.isCancelled() ? "cancelled" : "went through"));
            }
            case "cursor" -> {
                if (a[2].equals("none")) {
                    p.setItemOnCursor(null);
                } else {
                    int slot = Integer.parseInt(a[2]);
                    p.setItemOnCursor(p.getInventory().getItem(slot));
                    p.getInventory().setItem(slot, null);
                }
            }
            case "click" -> {
                InventoryClickEvent e = server.call(new InventoryClickEvent(p.getOpenInventory(),
                        InventoryType.SlotType.valueOf(a[3]), Integer.parseInt(a[2]), ClickType.valueOf(a[4]),
                        InventoryAction.valueOf(a[5]), a.length > 6 ? Integer.parseInt(a[6]) : -1));
                StandInServer.print("click " + (e.isCancelled() ? "cancelled" : "went through"));
            }
            case "put" -> {
                p.getOpenInventory().getTopInventory().setItem(Integer.parseInt(a[2]), p.getItemOnCursor());
                p.setItemOnCursor(null);
            }
            case "move" -> { // two slots of the player's inventory trade stacks, as a vanilla click does (39 helmet .. 36 boots)
                ItemStack from = p.getInventory().getItem(Integer.parseInt(a[2]));
                p.getInventory().setItem(Integer.parseInt(a[2]), p.getInventory().getItem(Integer.parseInt(a[3])));
                p.getInventory().setItem(Integer.parseInt(a[3]), from);
            }
            case "place" -> {
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (result("place", new BlockPlaceEvent(p, hand), server)) {
                    hand.setAmount(hand.getAmount() - 1);
                    p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
                }
            }
            case "drop" -> {
                int slot = Integer.parseInt(a[2]);
                if (result("drop", new PlayerDropItemEvent(p, new Item(p.getInventory().getItem(slot))), server)) {
                    p.getInventory().setItem(slot, null);
                }
            }
            case "pickup" -> {
                if (result("pickup", new EntityPickupItemEvent(p, new Item(p.getItemOnCursor()), 0), server)) {
                    p.getInventory().addItem(p.getItemOnCursor());
                    p.setItemOnCursor(null);
                }
            }
            case "perm" -> p.addAttachment(plugin).setPermission(a[2], Boolean.parseBoolean(a[3]));
            case "itemdamage" -> {
                ItemStack item = p.getInventory().getItem(Integer.parseInt(a[2]));
                if (result("item damage", new PlayerItemDamageEvent(p, item, Integer.parseInt(a[3])), server)) {
                    Damageable meta = (Damageable) item.getItemMeta();
                    // The damage added is the number from the console line, so whatever a handler
                    // sets on the event is not applied, unlike the real server, which uses the
                    // event's damage.
                    meta.setDamage(meta.getDamage() + Integer.parseInt(a[3]));
                    item.setItemMeta(meta);
                }
            }
            case "fall" -> p.setFallDistance(Float.parseFloat(a[2]));
            case "drag" -> {
                Map<Integer, ItemStack> slots = new HashMap<>();
                for (int i = 2; i < a.length; i++) {
                    slots.put(Integer.parseInt(a[i]), p.getItemOnCursor());
                }
                result("drag", new InventoryDragEvent(p.getOpenInventory(), null, p.getItemOnCursor(), false, slots), server);
            }
            case "tab" -> StandInServer.print("suggestions " + server.tabComplete(p, line.split("\\s+", 3)[2]));
            case "close" -> p.closeInventory();
            case "inv" -> {
                print(p.getInventory(), "inventory");
                if (p.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING) {
                    print(p.getOpenInventory().getTopInventory(), "open \"" + p.getOpenInventory().getTitle() + "\"");
                }
                StandInServer.print("  cursor: " + p.getItemOnCursor());
            }
            case "status" -> StandInServer.print(p.getName() + ": " + p.getLocation() + " health " + p.getHealth()
                    + (p.isDead() ? " (dead)" : "") + " air " + p.getRemainingAir() + " velocity " + p.getVelocity()
                    + " fall " + p.getFallDistance() + " effects " + effects(p));
            case "respawn" -> p.respawn();
            case "region" -> {
                ProtectedCuboidRegion r = new ProtectedCuboidRegion(a[2], vec(a, 3), vec(a, 6));
                for (int i = 9; i < a.length; i++) {
                    String[] kv = a[i].split("=");
                    r.setFlag((StateFlag) WorldGuard.getInstance().getFlagRegistry().get(kv[0]),
                            StateFlag.State.valueOf(kv[1].toUpperCase()));
                }
                WorldGuard.getInstance().getPlatform().getRegionContainer()
                        .get(BukkitAdapter.adapt(server.getWorld(a[1]))).addRegion(r);
                StandInServer.print("Region " + r.getId() + " added in " + a[1]);
            }
            case "item" -> {
                if (a[1].equals("itemsadder")) {
                    CustomStack.register(a[2], Material.valueOf(a[3]));
                } else {
                    NexoItems.register(a[2], Material.valueOf(a[3]));
                }
                StandInServer.print(a[1] + " item " + a[2] + " registered");
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    /** Fires the event, prints whether it was cancelled and tells whether it went through. */
    private static boolean result(String what, Event event, StandInServer server) {
        boolean cancelled = ((Cancellable) server.call(event)).isCancelled();
        StandInServer.print(what + (cancelled ? " cancelled" : " went through"));
        return !cancelled;
    }

    private static BlockVector3 vec(String[] a, int i) {
        return BlockVector3.at(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static String effects(StandInPlayer p) {
        HashMap<String, Integer> map = new HashMap<>();
        for (String n : new String[] {"BLINDNESS", "JUMP_BOOST", "SLOW_FALLING", "SLOWNESS"}) {
            var e = p.getPotionEffect(org.bukkit.potion.PotionEffectType.getByName(n));
            if (e != null) {
                map.put(n, e.getAmplifier() + 1);
            }
        }
        return map.toString();
    }

    private static void print(Inventory inv, String what) {
        StandInServer.print("  " + what + ":");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) {
                StandInServer.print("    " + i + ": " + inv.getItem(i));
            }
        }
    }
}
