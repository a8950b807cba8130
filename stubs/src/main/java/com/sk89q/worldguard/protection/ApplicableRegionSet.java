// Stand-in for WorldGuard: the regions at one position; queryState lets any DENY win, else ALLOW, else the flag's default.
package com.sk89q.worldguard.protection;

import java.util.Iterator;
import java.util.List;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    public ApplicableRegionSet(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }

    /**
     * Ignores the subject and region priorities, both of which WorldGuard weighs.
     */
    public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) {
        StateFlag.State result = null;
        for (StateFlag flag : flags) {
            for (ProtectedRegion r : regions) {
                StateFlag.State v = r.getFlag(flag);
                if (v == StateFlag.State.DENY) {
                    return v;
                }
                if (v != null) {
                    result = v;
                }
            }
            if (result == null) {
                result = flag.getDefault();
            }
        }
        return result;
    }
}
