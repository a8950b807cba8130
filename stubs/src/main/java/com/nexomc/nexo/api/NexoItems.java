// Stand-in for Nexo: custom items registered by id, reached only while Nexo is enabled on the stand-in host.
package com.nexomc.nexo.api;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;

import com.nexomc.nexo.items.ItemBuilder;

import standin.StandInServer;

public final class NexoItems {
    private NexoItems() {
    }

    private static Map<String, Material> registry() {
        return StandInServer.get().service(NexoItems.class, HashMap::new);
    }

    /** Setup call for a run: makes a custom item known under an id. */
    public static void register(String id, Material material) {
        registry().put(id, material);
    }

    /** The builder of a known id, or null; without Nexo enabled it throws, as its absent classes would. */
    public static ItemBuilder itemFromId(String id) {
        if (!Bukkit.getPluginManager().isPluginEnabled("Nexo")) {
            throw new IllegalStateException("Nexo is not enabled");
        }
        Material m = registry().get(id);
        return m == null ? null : new ItemBuilder(id, m);
    }
}
