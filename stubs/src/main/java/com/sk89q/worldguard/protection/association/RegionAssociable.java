// Stand-in for WorldGuard: who a flag query is about (the plug-in passes null).
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
}
