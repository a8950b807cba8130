/*
 * Handles the /ultraspace admin command and its tab completion. A sender needs the
 * ultraspace.admin permission for anything here. With no arguments the command prints help, and
 * reload re-reads every YAML file through the plugin. The give subcommand builds an item and puts
 * it in an online player's inventory. Tanks and jetpacks are built one at a time by the plugin's
 * managers, while oxygen, fuel and suit items are built by ItemUtils from sections of the matching
 * config file. Replies other than the help and usage lines are looked up in the messages config at
 * send time, with an inline default, and then have their {placeholders} replaced.
 */
package rendazo.ultraspace;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class UltraSpaceCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of the managers and configs; its getters are called on every command, so config
     * objects swapped in by a reload are seen.
     */
    private final UltraSpacePlugin plugin;

    public UltraSpaceCommand(UltraSpacePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the text at path from the messages config on each call, using def when the key is
     * absent, and runs it through ItemUtils.formatColor. Because the config is fetched through the
     * plugin every time, edits picked up by reload apply to the next message without rebuilding
     * this executor.
     */
    private String formatMsg(String path, String def) {
        String msg = plugin.getMessagesConfig().getString(path, def);
        return ItemUtils.formatColor(msg);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes first, so a non-admin does not even see the help listing.
        if (!sender.hasPermission("ultraspace.admin")) {
            sender.sendMessage(formatMsg("no_permission", "&cNo tienes permisos para este comando."));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "--- UltraSpace Commands ---");
            sender.sendMessage(ChatColor.YELLOW + "/ultraspace give tank <player> <tank_id>");
            sender.sendMessage(ChatColor.YELLOW + "/ultraspace give oxygen <player> <oxygen_id> <amount>");
            sender.sendMessage(ChatColor.YELLOW + "/ultraspace give jetpack <player> <jetpack_id>");
            sender.sendMessage(ChatColor.YELLOW + "/ultraspace give fuel <player> <fuel_id> <amount>");
            sender.sendMessage(ChatColor.YELLOW + "/ultraspace reload");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Re-reads all YAML files into new config objects; the managers and listeners created
            // in onEnable are not rebuilt by this call.
            plugin.reloadAllConfigs();
            sender.sendMessage(formatMsg("reload_success", "&aTodos los archivos de UltraSpace han sido recargados."));
            return true;
        }

        if (args[0].equalsIgnoreCase("give")) {
            // Needs at least the type, player and id in args[1] to args[3]. An amount, when given,
            // is args[4], and the suit branch ignores it.
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + "Uso: /ultraspace give <tank|oxygen> <jugador> <id> [cantidad]");
                return true;
            }

            // The type is lower-cased, so GIVE TANK works too. A type that matches none of the
            // branches below sends nothing and still returns true.
            String type = args[1].toLowerCase();
            // Bukkit.getPlayer searches only online players, so an offline name yields null and
            // the player_not_found reply.
            Player target = Bukkit.getPlayer(args[2]);

            if (target == null) {
                sender.sendMessage(formatMsg("player_not_found", "&cPlayer not found."));
                return true;
            }

            if (type.equals("tank")) {
                // Ids are lower-cased before lookup, so config keys written with capitals are
                // never matched by this command.
                String tankId = args[3].toLowerCase();
                // Defaults to one. A non-numeric amount is swallowed by the empty catch and the
                // default stays, so 'give tank <player> <id> x' gives one tank.
                int amount = 1;
                if (args.length >= 5) {
                    try { amount = Integer.parseInt(args[4]); } catch (NumberFormatException e) {}
                }

                boolean success = false;
                // Each tank comes from its own createTank call and is added separately, so amount
                // 3 means three calls and three addItem calls. A null result stops the loop. If
                // the first call is null, success stays false and the id is reported as invalid.
                // With an amount of zero or less the loop never runs, and the same invalid-id
                // reply is sent.
                for (int i = 0; i < amount; i++) {
                    org.bukkit.inventory.ItemStack tank = plugin.getTankManager().createTank(tankId);
                    if (tank != null) {
                        target.getInventory().addItem(tank);
                        success = true;
                    } else {
                        break;
                    }
                }

                if (success) {
                    // The display name comes from tanks.<id>.name, falling back to the raw id, and
                    // is colour-formatted before substitution.
                    String tankName = plugin.getTanksConfig().getString("tanks." + tankId + ".name", tankId);
                    // {amount}, {tank_name} and {player} are replaced in turn on the template
                    // after it has already been colour-formatted.
                    String msg = formatMsg("given_tank", "&aHas entregado {amount} {tank_name} a {player}")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{tank_name}", ItemUtils.formatColor(tankName))
                            .replace("{player}", target.getName());
                    sender.sendMessage(msg);
                } else {
                    sender.sendMessage(formatMsg("invalid_tank", "&cInvalid tank ID: {id}").replace("{id}", tankId));
                }

            } else if (type.equals("suit")) {
                // Suits are looked up under suits.<id> in the armors config, and exactly one set
                // is given per command.
                String suitId = args[3].toLowerCase();
                ConfigurationSection suitSection = plugin.getArmorsConfig().getConfigurationSection("suits." + suitId);
                if (suitSection != null) {
                    // Without a parts subsection, nothing is given and no reply is sent at all.
                    ConfigurationSection parts = suitSection.getConfigurationSection("parts");
                    if (parts != null) {
                        // Each piece is built from its own subsection of parts. Any piece that
                        // comes back null is skipped below, while the others are still given and
                        // the success reply is still sent.
                        org.bukkit.inventory.ItemStack helm = ItemUtils.createArmorPart(parts.getConfigurationSection("helmet"), suitId, "helmet");
                        org.bukkit.inventory.ItemStack chest = ItemUtils.createArmorPart(parts.getConfigurationSection("chestplate"), suitId, "chestplate");
                        org.bukkit.inventory.ItemStack legs = ItemUtils.createArmorPart(parts.getConfigurationSection("leggings"), suitId, "leggings");
                        org.bukkit.inventory.ItemStack boots = ItemUtils.createArmorPart(parts.getConfigurationSection("boots"), suitId, "boots");

                        if (helm != null) target.getInventory().addItem(helm);
                        if (chest != null) target.getInventory().addItem(chest);
                        if (legs != null) target.getInventory().addItem(legs);
                        if (boots != null) target.getInventory().addItem(boots);

                        String suitName = suitSection.getString("name", suitId);
                        String msg = formatMsg("given_suit", "&aHas entregado el traje espacial {suit_name} a {player}")
                                .replace("{suit_name}", ItemUtils.formatColor(suitName))
                                .replace("{player}", target.getName());
                        sender.sendMessage(msg);
                    }
                } else {
                    sender.sendMessage(formatMsg("invalid_suit", "&cInvalid suit ID: {id}").replace("{id}", suitId));
                }

            } else if (type.equals("oxygen")) {
                String oxygenId = args[3].toLowerCase();
                int amount = 1;
                if (args.length >= 5) {
                    try { amount = Integer.parseInt(args[4]); } catch (NumberFormatException e) {}
                }

                // A missing oxygen_types.<id> section gets the invalid-ID reply, while a section
                // whose item cannot be built gets the invalid-config one. Both use the
                // invalid_oxygen key, so once that key is set in messages.yml the two cases show
                // the same text.
                ConfigurationSection oxSection = plugin.getOxygenConfig().getConfigurationSection("oxygen_types." + oxygenId);
                if (oxSection != null) {
                    String oxItemStr = oxSection.getString("item");
                    String oxName = oxSection.getString("name");
                    List<String> oxLore = oxSection.getStringList("lore");

                    // The item key names what to build, and name and lore are applied to it;
                    // getStringList gives an empty lore list when the key is absent.
                    org.bukkit.inventory.ItemStack ox = ItemUtils.getItemFromName(oxItemStr, oxName, oxLore);
                    if (ox != null) {
                        // Unlike tanks, oxygen is given as a single stack whose size is set to
                        // amount, not as separate items.
                        ox.setAmount(amount);
                        target.getInventory().addItem(ox);
                        String msg = formatMsg("given_oxygen", "&aHas entregado {amount} {oxygen_name} a {player}")
                                .replace("{amount}", String.valueOf(amount))
                                .replace("{oxygen_name}", oxName != null ? ItemUtils.formatColor(oxName) : oxygenId)
                                .replace("{player}", target.getName());
                        sender.sendMessage(msg);
                    } else {
                        sender.sendMessage(formatMsg("invalid_oxygen", "&cInvalid oxygen config for: {id}").replace("{id}", oxygenId));
                    }
                } else {
                    sender.sendMessage(formatMsg("invalid_oxygen", "&cInvalid oxygen ID: {id}").replace("{id}", oxygenId));
                }

            } else if (type.equals("jetpack")) {
                // Jetpacks follow the tank pattern: one createJetpack call and one addItem per
                // unit, stopping at the first null, with an invalid-id reply when none was made.
                String jetpackId = args[3].toLowerCase();
                int amount = 1;
                if (args.length >= 5) {
                    try { amount = Integer.parseInt(args[4]); } catch (NumberFormatException e) {}
                }

                boolean success = false;
                for (int i = 0; i < amount; i++) {
                    org.bukkit.inventory.ItemStack jetpack = plugin.getJetpackManager().createJetpack(jetpackId);
                    if (jetpack != null) {
                        target.getInventory().addItem(jetpack);
                        success = true;
                    } else {
                        break;
                    }
                }

                if (success) {
                    // The name comes from jetpacks.<id>.name in the jetpacks config and falls back
                    // to the id.
                    String jetpackName = plugin.getJetpacksConfig().getString("jetpacks." + jetpackId + ".name", jetpackId);
                    String msg = formatMsg("given_jetpack", "&aHas entregado {amount} {jetpack_name} a {player}")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{jetpack_name}", ItemUtils.formatColor(jetpackName))
                            .replace("{player}", target.getName());
                    sender.sendMessage(msg);
                } else {
                    sender.sendMessage(formatMsg("invalid_jetpack", "&cInvalid jetpack ID: {id}").replace("{id}", jetpackId));
                }

            } else if (type.equals("fuel")) {
                String fuelId = args[3].toLowerCase();
                int amount = 1;
                if (args.length >= 5) {
                    try { amount = Integer.parseInt(args[4]); } catch (NumberFormatException e) {}
                }

                // Fuels mirror the oxygen branch. They read fuels.<id> from the fuels config and
                // give a single stack sized to amount, and both failure cases share the
                // invalid_fuel key.
                ConfigurationSection fuelSection = plugin.getFuelsConfig().getConfigurationSection("fuels." + fuelId);
                if (fuelSection != null) {
                    String fuelItemStr = fuelSection.getString("item");
                    String fuelName = fuelSection.getString("name");
                    List<String> fuelLore = fuelSection.getStringList("lore");

                    org.bukkit.inventory.ItemStack fuel = ItemUtils.getItemFromName(fuelItemStr, fuelName, fuelLore);
                    if (fuel != null) {
                        fuel.setAmount(amount);
                        target.getInventory().addItem(fuel);
                        String msg = formatMsg("given_fuel", "&aHas entregado {amount} {fuel_name} a {player}")
                                .replace("{amount}", String.valueOf(amount))
                                .replace("{fuel_name}", fuelName != null ? ItemUtils.formatColor(fuelName) : fuelId)
                                .replace("{player}", target.getName());
                        sender.sendMessage(msg);
                    } else {
                        sender.sendMessage(formatMsg("invalid_fuel", "&cInvalid fuel config for: {id}").replace("{id}", fuelId));
                    }
                } else {
                    sender.sendMessage(formatMsg("invalid_fuel", "&cInvalid fuel ID: {id}").replace("{id}", fuelId));
                }
            }
            // Returning true for every give outcome means Bukkit never prints the command's usage
            // text; errors are reported only through the messages above.
            return true;
        }

        // An unrecognised first argument is also accepted, with no reply.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null is returned when nothing applies, so Bukkit does not fall
        // back to suggesting player names.
        List<String> completions = new ArrayList<>();
        if (!sender.hasPermission("ultraspace.admin")) return completions;

        // args.length includes the word being typed, so 1 is the first word, 2 the item type, 3
        // the player and 4 the id. Later positions get no suggestions.
        if (args.length == 1) {
            completions.add("give");
            completions.add("reload");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            completions.add("tank");
            completions.add("oxygen");
            completions.add("suit");
            completions.add("jetpack");
            completions.add("fuel");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            // Offers every online player's name; the prefix filter at the end narrows the list.
            for (Player p : Bukkit.getOnlinePlayers()) {
                completions.add(p.getName());
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
            if (args[1].equalsIgnoreCase("tank")) {
                // getKeys(false) gives only the top-level ids under tanks, the same level the give
                // branch looks up.
                ConfigurationSection tanks = plugin.getTanksConfig().getConfigurationSection("tanks");
                if (tanks != null) completions.addAll(tanks.getKeys(false));
            } else if (args[1].equalsIgnoreCase("oxygen")) {
                ConfigurationSection oxs = plugin.getOxygenConfig().getConfigurationSection("oxygen_types");
                if (oxs != null) completions.addAll(oxs.getKeys(false));
            } else if (args[1].equalsIgnoreCase("suit")) {
                ConfigurationSection suits = plugin.getArmorsConfig().getConfigurationSection("suits");
                if (suits != null) completions.addAll(suits.getKeys(false));
            } else if (args[1].equalsIgnoreCase("jetpack")) {
                ConfigurationSection jetpacks = plugin.getJetpacksConfig().getConfigurationSection("jetpacks");
                if (jetpacks != null) completions.addAll(jetpacks.getKeys(false));
            } else if (args[1].equalsIgnoreCase("fuel")) {
                ConfigurationSection fuels = plugin.getFuelsConfig().getConfigurationSection("fuels");
                if (fuels != null) completions.addAll(fuels.getKeys(false));
            }
        }
        
        // Keeps only the suggestions that start with the partly typed last word, ignoring case.
        // For the words give and ta, only tank survives; for give and j, only jetpack survives.
        if (!completions.isEmpty()) {
            String current = args[args.length - 1].toLowerCase();
            completions.removeIf(s -> !s.toLowerCase().startsWith(current));
        }
        
        return completions;
    }
}
