// Stand-in for Vulcan's API: records the bypasses it is asked to grant.
package me.frep.vulcan.api;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import standin.StandInServer;

public class VulcanAPI {
    /** "addBypass <player>" and "setBypassTime <player> <ms>", in the order asked. */
    public final List<String> bypasses = new ArrayList<>();

    public static VulcanAPI getApi() {
        return StandInServer.get().service(VulcanAPI.class, VulcanAPI::new);
    }

    public void addBypass(Player player) {
        record("addBypass " + player.getName());
    }

    public void setBypassTime(Player player, long ms) {
        record("setBypassTime " + player.getName() + " " + ms);
    }

    private void record(String entry) {
        bypasses.add(entry);
        StandInServer.print("[Vulcan] " + entry);
    }
}
