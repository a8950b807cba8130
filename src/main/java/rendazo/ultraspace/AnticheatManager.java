/*
 * Exempts a player from Vulcan's flight checks and later lifts the exemption. The constructor
 * looks up Vulcan once and resolves its API object and two bypass methods by reflection, so the
 * plugin has no compile-time dependency on Vulcan. addBypass calls whichever of those methods were
 * found, sets two metadata flags owned by this plugin, and grants flight-bypass permissions
 * through one PermissionAttachment per player. The attachments map keeps that attachment until
 * removeBypass clears the flags and removes it.
 */
package rendazo.ultraspace;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class AnticheatManager {

    private final UltraSpacePlugin plugin;
    /**
     * Becomes true only when getApi returns a non-null object; it stays false if Vulcan is absent
     * or disabled, or if any reflective step throws.
     */
    private boolean vulcanEnabled = false;

    private Object vulcanApi = null;
    /**
     * Each handle is looked up on its own and may be null even when the API was found.
     */
    private Method setBypassTimeMethod = null;
    private Method addBypassMethod = null;

    /**
     * Holds at most one attachment per player UUID, from the first addBypass until removeBypass.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();

    public AnticheatManager(UltraSpacePlugin plugin) {
        this.plugin = plugin;
        // Runs only once, so a Vulcan that is enabled after this object is built is not detected.
        setupVulcan();
    }

    private void setupVulcan() {
        Plugin vulcan = Bukkit.getPluginManager().getPlugin("Vulcan");
        if (vulcan == null || !vulcan.isEnabled())
            return;

        try {
            Class<?> apiClass = Class.forName("me.frep.vulcan.api.VulcanAPI");
            Method getApiMethod = apiClass.getDeclaredMethod("getApi");
            vulcanApi = getApiMethod.invoke(null);

            if (vulcanApi != null) {
                try {
                    // getDeclaredMethod searches only the API object's exact runtime class, not
                    // inherited methods; a failed lookup leaves the handle null.
                    setBypassTimeMethod = vulcanApi.getClass().getDeclaredMethod("setBypassTime", Player.class,
                            long.class);
                } catch (Exception ignored) {
                }
                try {
                    addBypassMethod = vulcanApi.getClass().getDeclaredMethod("addBypass", Player.class);
                } catch (Exception ignored) {
                }

                // Counts as hooked even when neither method was found; addBypass then only applies
                // the metadata and permissions.
                vulcanEnabled = true;
                plugin.getLogger().info("Successfully hooked into Vulcan API via Reflection.");
                if (setBypassTimeMethod != null)
                    plugin.getLogger().info("- Found setBypassTime method.");
                if (addBypassMethod != null)
                    plugin.getLogger().info("- Found addBypass method.");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not hook into Vulcan API: " + e.getMessage());
        }
    }

    public void addBypass(Player player) {
        if (vulcanEnabled && vulcanApi != null) {
            try {
                if (addBypassMethod != null) {
                    addBypassMethod.invoke(vulcanApi, player);
                }
                if (setBypassTimeMethod != null) {
                    // Any exception from either call is swallowed, so the metadata and permission
                    // steps below still run.
                    setBypassTimeMethod.invoke(vulcanApi, player, 10000L);
                }
            } catch (Exception ignored) {
            }
        }

        // Set whether or not Vulcan was hooked; removeBypass clears these by passing the same
        // plugin as owner.
        player.setMetadata("vulcan:bypass", new FixedMetadataValue(plugin, true));
        player.setMetadata("vulcan:exempt", new FixedMetadataValue(plugin, true));

        UUID uuid = player.getUniqueId();
        // The containsKey check means repeated addBypass calls do not stack extra attachments on
        // the player.
        if (!attachments.containsKey(uuid)) {
            PermissionAttachment attachment = player.addAttachment(plugin);
            attachment.setPermission("vulcan.bypass.flight", true);
            attachment.setPermission("vulcan.bypass.flightc", true);
            attachments.put(uuid, attachment);
        }
    }

    /**
     * Makes no reflective Vulcan call; it only undoes the metadata and the attachment.
     */
    public void removeBypass(Player player) {
        player.removeMetadata("vulcan:bypass", plugin);
        player.removeMetadata("vulcan:exempt", plugin);

        UUID uuid = player.getUniqueId();
        if (attachments.containsKey(uuid)) {
            player.removeAttachment(attachments.get(uuid));
            attachments.remove(uuid);
        }
    }

    /**
     * ms is not read here; the call delegates to addBypass, which passes a fixed 10000L.
     */
    public void setVulcanBypass(Player p, long ms) {
        addBypass(p);
    }

    public boolean isVulcanEnabled() {
        return vulcanEnabled;
    }
}
