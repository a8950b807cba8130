// Stand-in for WorldEdit: a position in a world.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

/**
 * Has no yaw or pitch, unlike WorldEdit's.
 */
public class Location {
    private final World extent;
    private final BlockVector3 block;

    public Location(World extent, BlockVector3 block) {
        this.extent = extent;
        this.block = block;
    }

    public World getExtent() {
        return extent;
    }

    public BlockVector3 toBlockPoint() {
        return block;
    }
}
